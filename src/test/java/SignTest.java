import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/**
 * The notices in town (map 51), in one new game: a sign, and the debt board whose sum the debt
 * collector takes when the season changes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignTest {
    /**
     * All steps share this one game, and name order is play order.
     */
    static GameDriver d;
    static GameCanvas g;

    @BeforeClass
    public static void startANewGame() {
        d = GameDriver.newGame();
        g = d.game;
    }

    @Test
    public void step1ASignShowsItsText() {
        // The "PE99001" sign stands at (8,4): it shows talk 1 of speaker 99 under the tag 告示板.
        d.travelTo(51, 8, 6);
        d.press(GameDriver.UP);
        assertEquals("告示板", g.player.hintText);
        d.press(GameDriver.FIRE);
        assertEquals(6, g.state);
        // dialogState[7] is the speaker and dialogState[8] the talk number.
        assertEquals(99, g.npcManager.dialogState[7]);
        assertEquals(1, g.npcManager.dialogState[8]);
        d.closeDialog();
        assertEquals(5, g.state);
    }

    @Test
    public void step2TheBoardShowsTheDebtThatTheNewSeasonTakes() {
        // The "BO" board at (11,4): 5000 + (year * 4 + season) * 1000, so 5000 in the first spring.
        d.travelTo(51, 11, 6);
        d.press(GameDriver.UP);
        assertEquals("确认金额", g.player.hintText);
        d.press(GameDriver.FIRE);
        assertEquals(6, g.state);
        assertEquals("这次要还/C15000金/C0..", g.npcManager.dialogText);
        d.closeDialog();
        // Sleep on the last day of spring: on waking, events 50 and 51 collect the sum.
        g.coins[0] = 100000;
        // Waking after day 30 starts summer, and modes[1] becomes 1.
        g.modes[2] = 30;
        d.travelTo(60, 12, 12);
        d.press(GameDriver.UP, GameDriver.FIRE);
        d.waitFor("the debt collector's talk", new GameDriver.Condition() {
            public boolean holds() {
                // Waits for speaker 19, the debt collector, and not just any dialog.
                return g.state == 6 && g.npcManager.dialogState[7] == 19;
            }
        });
        assertEquals("summer", 1, g.modes[1]);
        d.closeDialog();
        assertEquals("talk 348: paid", 348, g.npcManager.dialogState[8]);
        // Exactly the board's sum is taken: 100000 - 5000 = 95000.
        assertEquals(100000 - 5000, g.coins[0]);
    }
}
