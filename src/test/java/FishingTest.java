import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Fishing at the paid pond (map 10) in one new game: the pond keeper hands over a rod and sells
 * the day pass, a crop from the rare-crop shop (map 80) serves as bait, and the farmer hooks a
 * fish and keeps the float inside the box until it is landed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FishingTest {
    /**
     * The steps run in name order on one game: the rod and pass from step1 and the bait from step2
     * are used in step3.
     */
    static GameDriver d;
    static GameCanvas g;

    @BeforeClass
    public static void startANewGame() {
        d = GameDriver.newGame();
        g = d.game;
    }

    @Test
    public void step1ThePondKeeperGivesARodAndSellsThePass() {
        g.coins[0] = 100000;
        d.travelTo(10, 6, 5);
        d.press(GameDriver.UP);
        assertEquals("渔场主", g.player.hintText);
        // Pages the keeper's talk until his sale offer (state 9); the rod is given on the way.
        d.fireUntil(9);
        assertEquals("a rod", 1, g.player.skillLevels[9]);
        d.press(GameDriver.FIRE);
        // The day pass costs 500 and lasts 24 hours (eventFlags[14]).
        assertEquals(100000 - 500, g.coins[0]);
        assertEquals("a pass for 24 hours", 24, g.eventFlags[14]);
        assertEquals(5, g.state);
    }

    @Test
    public void step2ACropFromTheShopServesAsBait() {
        d.travelTo(80, 4, 8);
        d.press(GameDriver.UP);
        d.fireUntil(10);
        d.press(GameDriver.FIRE, GameDriver.SOFT_RIGHT);
        assertEquals(5, g.state);
        assertTrue("a crop", g.inventory[0][0] >= 0 && g.inventory[0][0] < 60);
    }

    @Test
    public void step3AFishIsHookedAndLanded() {
        d.travelTo(10, 7, 6);
        // DOWN starts the step to the water's edge, which takes several frames.
        d.press(GameDriver.DOWN);
        d.waitFor("the step to the water", new GameDriver.Condition() {
            public boolean holds() {
                return g.player.tileCol == 7 && g.player.state == 0;
            }
        });
        // Lets the hint catch up with the new cell before it is checked.
        d.frames(2);
        assertEquals("钓鱼", g.player.hintText);
        d.press(GameDriver.FIRE);
        // cursorState[0] is 7 on the bait screen; FIRE takes the first bag slot as bait.
        assertEquals("bait screen", 7, g.cursorState[0]);
        d.press(GameDriver.FIRE);
        assertEquals("the line is out", 4, g.player.state);
        assertEquals("the bait is used", -1, g.inventory[0][0]);
        d.waitFor("a bite", new GameDriver.Condition() {
            public boolean holds() {
                return g.player.animFrame[0] == 1;
            }
        });
        // tap instead of press: press would add five frames, and the hook has to be set at once.
        d.tap(GameDriver.FIRE);
        d.frames(1);
        assertEquals("hooked", 2, g.player.animFrame[0]);
        // Keep the float (stats[0] across, stats[1] down) near the middle of the 48-pixel box.
        long end = System.currentTimeMillis() + 40000;
        // Runs until the farmer leaves the fishing state 4, by landing the fish or losing it, or
        // until 40 seconds pass.
        while (g.player.state == 4 && System.currentTimeMillis() < end) {
            int[] stats = g.player.fishingData;
            if (stats == null) {
                d.frames(1);
            } else if (stats[1] > 24) {
                d.tap(GameDriver.UP);
            } else if (stats[0] > 28) {
                d.tap(GameDriver.LEFT);
            } else if (stats[0] < 20) {
                d.tap(GameDriver.RIGHT);
            } else {
                d.frames(1);
            }
        }
        // State 5 is play going on; an escaped fish would leave it.
        assertEquals("not escaped", 5, g.state);
        d.waitFor("the catch is lifted", new GameDriver.Condition() {
            public boolean holds() {
                return g.player.state == 0;
            }
        });
        assertNotNull(g.noticeText);
        assertTrue(g.noticeText, g.noticeText.startsWith("获得"));
        // A rare roll lands a special catch (gold, a petal or a seed) instead of a fish.
        int kind = g.inventory[0][0];
        // Bag ids 60 to 74 are fish. A special catch is shown by currentTask[0] = 11 instead.
        assertTrue("a fish or a special catch: " + kind + " " + g.noticeText,
                kind >= 60 && kind < 75 || g.player.currentTask[0] == 11);
    }
}
