import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/**
 * The Strawberry tavern (map 63), in one new game: the slot reels (NPC 14, popup 17, page 17) and
 * the paid rest (NPC 5, popup 48, page 48). The test sets the money where a step needs a sum.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TavernTest {
    /**
     * The steps run in name order on this one shared game, so step 2 starts wherever step 1 left
     * the game.
     */
    static GameDriver d;
    static GameCanvas g;

    @BeforeClass
    public static void startANewGame() {
        d = GameDriver.newGame();
        g = d.game;
    }

    /** Stands beside the NPC at (row, col - 1), talks to it and waits for its popup. */
    static void talkTo(int row, int col) {
        d.travelTo(63, row, col);
        d.press(GameDriver.UP, GameDriver.FIRE);
        d.waitForState(9);
    }

    @Test
    public void step1TheSlotReelsTakeThreeHundredAndPayThreeEqual() {
        // A stake of 300 out of 1000 leaves the 700 checked once the reels start.
        g.coins[0] = 1000;
        talkTo(2, 7);
        d.press(GameDriver.FIRE);
        assertEquals("the slot reels", 11, g.state);
        assertEquals(700, g.coins[0]);
        // F starts the reels, then stops them one by one.
        d.press(GameDriver.FIRE, GameDriver.FIRE, GameDriver.FIRE, GameDriver.FIRE);
        // A one-slot array lets the anonymous condition hand out the snapshot it takes.
        final byte[][] reels = new byte[1][];
        d.waitFor("the outcome", new GameDriver.Condition() {
            public boolean holds() {
                byte[] game = g.miniGameState;
                if (game != null && game[0] == 3) {
                    // The copy keeps the outcome even if the game later changes or drops
                    // miniGameState.
                    reels[0] = game.clone();
                }
                return reels[0] != null;
            }
        });
        d.waitForState(5);
        // A win needs entries 2, 3 and 4 to be equal, and pays 3000: 700 + 3000 = 3700.
        boolean won = reels[0][2] == reels[0][3] && reels[0][2] == reels[0][4];
        assertEquals(won ? 3700 : 700, g.coins[0]);
        if (won) {
            assertEquals("获得3000金!", g.noticeText);
            // The win notice must be dismissed so that step 2 starts from plain play.
            d.press(GameDriver.FIRE);
        }
    }

    @Test
    public void step2TheInnkeeperRefusesShortOfFiveHundredAndRestsForIt() {
        // 400 is short of the 500 fee, so the innkeeper refuses.
        g.coins[0] = 400;
        talkTo(6, 13);
        d.press(GameDriver.FIRE);
        assertEquals("钱不够啊。", g.npcManager.dialogText);
        d.closeDialog();
        g.coins[0] = 600;
        // This starts below 3500 so that the rest's raise can be seen.
        g.player.vitals[1] = 1000;
        talkTo(6, 13);
        d.press(GameDriver.FIRE);
        assertEquals("好好休息吧。", g.npcManager.dialogText);
        // The fee is 500: 600 - 500 = 100.
        assertEquals(100, g.coins[0]);
        assertEquals(3500, g.player.vitals[1]);
        d.closeDialog();
    }
}
