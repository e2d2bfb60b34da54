/*
 * Drives the title menu's dialogs through one driver shared by all tests: setup reaches the title,
 * presses fire and waits for state 2. Each test then picks an entry with select, checks that the
 * dialog's flag is set, acts on it and checks that it has closed again. The settings test also
 * reads the saved record store to confirm the change was stored.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The title menu's help, settings and about dialogs: each opens, acts and closes. */
public class TitleMenuTest {
    static GameDriver d;

    @BeforeClass
    public static void toTitleMenu() {
        d = GameDriver.toTitle();
        d.press(GameDriver.FIRE);
        d.waitForState(2);
    }

    /** Moves the menu ring to the entry, counted from the start entry. */
    static void select(int entry) {
        // Steps by the ring index itself, so it starts from whatever entry the last test left; an
        // entry the ring never reaches would loop forever.
        while (d.game.titleMenu[0] != entry) {
            d.press(GameDriver.DOWN);
        }
        d.press(GameDriver.FIRE);
    }

    @Test
    public void helpTurnsPagesAndCloses() {
        select(1);
        assertTrue(d.game.helpShown);
        d.press(GameDriver.RIGHT);
        assertEquals(1, d.game.cursorState[2]);
        d.press(GameDriver.LEFT, GameDriver.LEFT);
        // From page 1, the first LEFT reaches page 0 and the second wraps to the last page,
        // cursorState[4] - 1.
        assertEquals("pages wrap", d.game.cursorState[4] - 1, d.game.cursorState[2]);
        d.press(GameDriver.FIRE);
        assertFalse(d.game.helpShown);
    }

    @Test
    public void settingsLowerTheMusicAndSaveIt() throws Exception {
        select(2);
        assertTrue(d.game.optionsOpen);
        int music = d.game.options[0];
        d.press(GameDriver.LEFT);
        d.press(GameDriver.SOFT_RIGHT);
        assertFalse(d.game.optionsOpen);
        assertEquals(music - 1, d.game.options[0]);
        // Opening with false creates no store, so this throws if the settings were never saved;
        // byte 0 of record 1 holds the music level.
        RecordStore options = RecordStore.openRecordStore("TF2_Option", false);
        assertEquals(music - 1, options.getRecord(1)[0]);
        options.closeRecordStore();
    }

    @Test
    public void aboutOpensAndCloses() {
        select(3);
        assertTrue(d.game.aboutShown);
        d.press(GameDriver.SOFT_RIGHT);
        assertFalse(d.game.aboutShown);
    }
}
