import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The phone pauses the MIDlet (a call comes in): the game shows its pause screen until fire. */
public class PauseTest {
    @Test
    public void pauseShowsThePromptAndFireResumes() {
        GameDriver d = GameDriver.newGame();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Calls pauseApp the way the phone does when it interrupts the MIDlet.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue(d.game.pausePromptShown);
        d.press(GameDriver.FIRE);
        assertFalse(d.game.pausePromptShown);
        // FIRE must resume play (state 5) directly, not open the in-game menu (state 10).
        assertEquals("back in play, not in the menu", 5, d.game.state);
        d.assertNoException();
    }
}
