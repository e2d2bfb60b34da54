import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Saving with '*', loading from the in-game menu, and continuing the saved game from the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    /**
     * All steps share this one game and its slot-1 save, and name order is play order.
     */
    static GameDriver d;
    static GameCanvas g;

    @BeforeClass
    public static void saveOneTileToTheRight() {
        d = GameDriver.newGame();
        g = d.game;
        // The save holds the position after the RIGHT step. LEFT then walks back, so finding
        // tileRow 9 after a load shows the save was read.
        d.press(GameDriver.RIGHT, GameDriver.STAR);
        assertEquals("1号位储存成功", g.noticeText);
        assertTrue("the farm's music waits for the notice's sound", g.soundPlayer.soundState[1] > 0);
        d.press(GameDriver.FIRE, GameDriver.LEFT);
    }

    @Test
    public void step1TheMenuLoadsTheSaveBack() {
        d.press(GameDriver.SOFT_LEFT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT);
        d.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE); // the system tab's second row: load
        d.press(GameDriver.FIRE, GameDriver.FIRE); // slot 1, then "yes" to losing what is not saved
        d.waitForState(5);
        assertEquals("读取完毕", g.noticeText);
        assertEquals(9, g.player.tileRow);
        d.press(GameDriver.FIRE);
    }

    @Test
    public void step2TheTitleContinuesTheSavedGame() {
        d.press(GameDriver.LEFT);
        d.press(GameDriver.SOFT_LEFT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT);
        // Five DOWNs reach the system tab's last row.
        d.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN);
        d.press(GameDriver.FIRE); // the last row: back to the title
        d.waitForState(1);
        // Lets the title run 20 frames before FIRE is sent.
        d.frames(20);
        d.press(GameDriver.FIRE);
        d.waitForState(2);
        d.press(GameDriver.FIRE, GameDriver.FIRE, GameDriver.FIRE); // slot menu, slot 1, "continue"
        d.waitForState(5);
        assertEquals(9, g.player.tileRow);
        // The save was made on map 1, where the new game starts.
        assertEquals(1, g.currentMap);
        d.press(GameDriver.FIRE);
    }

    @Test
    public void step3AChangedSaveIsRefused() throws Exception {
        // Slot 1 lives in record store "TF2_Save0", record 1.
        RecordStore save = RecordStore.openRecordStore("TF2_Save0", false);
        byte[] record = save.getRecord(1);
        record[55]++; // the low byte of the money, which the save's check codes cover
        save.setRecord(1, record, 0, record.length);
        save.closeRecordStore();
        d.press(GameDriver.SOFT_LEFT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT);
        d.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        d.press(GameDriver.FIRE, GameDriver.FIRE);
        d.waitForState(5);
        // A save whose bytes no longer match its check codes is reported instead of loaded.
        assertEquals("储存文件错误.", g.noticeText);
    }
}
