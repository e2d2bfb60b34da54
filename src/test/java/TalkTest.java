import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Talking in town (map 51), in one new game: a villager's talk in the dialog banner, and a talk
 * that asks a question in a popup and answers the chosen option.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkTest {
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

    /** Waits until the typewriter has filled the page: dialogState[1] 0 = more pages, 1 = the end. */
    static int pageDone() {
        // dialogState[1] stays negative while the typewriter is still writing the page.
        d.waitFor("the page to be written", new GameDriver.Condition() {
            public boolean holds() {
                return g.npcManager.dialogState[1] >= 0;
            }
        });
        return g.npcManager.dialogState[1];
    }

    @Test
    public void step1AVillagersTalkOpensInTheBannerPagesOnAndCloses() {
        // 阿明 (NPC 6) stands at (6,13) by the map data; the farmer faces him from (6,12).
        d.travelTo(51, 6, 12);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertEquals("dialog", 6, g.state);
        // dialogState[7] reads 7 for NPC 6.
        assertEquals("the speaker is NPC 6", 7, g.npcManager.dialogState[7]);
        assertNotNull("banner frame", g.npcManager.bannerImage);
        assertNotNull("speaker tag", g.npcManager.nameTagImage);
        // Read while the dialog is open, because closing releases the banner images (bannerImage
        // turns null).
        boolean portrait = g.npcManager.portraitImage != null;
        int pages = 1;
        while (pageDone() == 0) {
            // dialogState[2] is where the page starts in the talk. Each FIRE must move it forward,
            // or the loop would repeat one page.
            int start = g.npcManager.dialogState[2];
            d.press(GameDriver.FIRE);
            pages++;
            pageDone();
            assertTrue("the next page starts further on", g.npcManager.dialogState[2] > start);
        }
        // On the last page FIRE closes the dialog instead of paging.
        d.press(GameDriver.FIRE);
        assertEquals("closed", 5, g.state);
        assertNull(g.npcManager.bannerImage);
        assertTrue("portrait", portrait);
        assertTrue("F pages on", pages > 1);
    }

    @Test
    public void step2APopupFromTalkShowsItsOptionsAndActsOnTheChosenOne() {
        // 阿强 (NPC 10) at (8,16) asks "你喜欢草莓镇吗?/P10": popup 10 offers pages 2 and 3.
        d.travelTo(51, 8, 15);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        d.waitForState(9);
        assertEquals(2, g.gameMap.optionCount);
        assertEquals("喜欢", g.gameMap.optionLabels[0]);
        assertEquals("不喜欢", g.gameMap.optionLabels[1]);
        assertNotNull(g.gameMap.popupImage);
        // The selection starts on option 0, so one DOWN picks the second option.
        d.press(GameDriver.DOWN);
        assertEquals(1, g.gameMap.selectedIndex);
        d.press(GameDriver.FIRE);
        assertEquals("page 3 answers with his talk 15", 6, g.state);
        assertEquals("是吗?真可惜。", g.npcManager.dialogText);
        d.closeDialog();
        assertEquals(5, g.state);
    }
}
