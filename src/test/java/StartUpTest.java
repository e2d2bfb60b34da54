/*
 * Passes once FIRE on the title screen brings the game to state 2.
 */
import org.junit.Test;


public class StartUpTest {
    @Test
    public void splashAndLogosLeadToTheTitleAndItsMenu() {
        GameDriver d = GameDriver.toTitle();
        d.press(GameDriver.FIRE);
        d.waitForState(2);
    }
}
