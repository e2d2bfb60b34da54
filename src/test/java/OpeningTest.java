import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** A new game plays its opening (animation 117 behind the curtain); '#' skips it to the next morning. */
public class OpeningTest {
    @Test
    public void poundSkipsTheOpening() {
        final GameDriver d = GameDriver.toTitle();
        final GameCanvas g = d.game;
        d.press(GameDriver.FIRE);
        d.waitForState(2);
        d.press(GameDriver.FIRE, GameDriver.FIRE);
        d.waitFor("the opening", new GameDriver.Condition() {
            public boolean holds() {
                // eventFlags[2] is 1 while the opening plays, and '#' resets it to 0.
                return g.state == 7 && g.eventFlags[2] == 1;
            }
        });
        d.press(GameDriver.POUND);
        assertEquals("skipped", 0, g.eventFlags[2]);
        d.closeDialog();
        assertEquals(5, g.state);
        // Skipping lands on day 2 at hour 6.
        assertEquals("the next morning", 6, g.hour);
        assertEquals(2, g.modes[2]);
    }
}
