/*
 * Plays the game centre in one new game whose steps run in name order and share its coins and bag.
 * Each game host goes through playAt, which pays the 500 fee and waits for the mini-game (state
 * 11). buy goes through the clerk's popup and purchase panel. Step3 fills the first six bag slots
 * with tickets, and step4 draws the one in the first slot. save reads the first record of the save
 * store; the emulator keeps it in memory, so step3 can tell that a purchase wrote it.
 */
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The game centre (map 63): the reaction game (NPC 32), the pet race (NPC 46) and the ticket clerk
 * (NPC 58), who sells lucky tickets (bag item 75) that are drawn from the bag.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameCentreTest {
    static GameDriver d;
    static GameCanvas g;

    @BeforeClass
    public static void startANewGame() {
        d = GameDriver.newGame();
        g = d.game;
        // 10000 covers both 500 fees and leaves room to see winnings.
        g.coins[0] = 10000;
    }

    /** Talks to the host standing two cells left of (row, 8) and says yes to the game, for 500. */
    static void playAt(int row) {
        d.travelTo(63, row, 8);
        d.press(GameDriver.UP, GameDriver.FIRE);
        d.waitForState(9);
        // Read once the question shows and before the yes, so the drop is exactly the fee.
        int money = g.coins[0];
        d.press(GameDriver.FIRE);
        assertEquals(11, g.state);
        assertEquals("the fee", money - 500, g.coins[0]);
    }

    @Test
    public void step1TheReactionGamePaysFiftyForEachRightAnswer() {
        playAt(6);
        // Taken after the fee, so only the winnings show in the later difference.
        int money = g.coins[0];
        // A round answered as the cue says (1/3 raise, 7/9 lower, "不要…" nothing), then a wrong
        // answer ends the game.
        for (int round = 0; round < 2; round++) {
            d.waitFor("a cue", new GameDriver.Condition() {
                public boolean holds() {
                    byte[] game = g.miniGameState;
                    return g.state == 11 && game != null && game[0] == 2;
                }
            });
            // miniGameState[6] is the cue (0 raise, 1 lower, other "不要…") and [5] the side; round
            // 0 is answered right and round 1 wrong, ending the game. For example, cue 0 on side 0
            // in round 0 presses 49, the 1 key.
            int cue = g.miniGameState[6];
            boolean left = g.miniGameState[5] == 0;
            boolean right = round == 0;
            if (cue == 0) {
                d.press(right ? (left ? 49 : 51) : (left ? 55 : 57));
            } else if (cue == 1) {
                d.press(right ? (left ? 55 : 57) : (left ? 49 : 51));
            } else if (!right) {
                d.press(49);
            }
            // Waits until the cue phase ends, so the next round does not take this cue again.
            d.waitFor("the answer judged", new GameDriver.Condition() {
                public boolean holds() {
                    byte[] game = g.miniGameState;
                    return g.state != 11 || game == null || game[0] != 2;
                }
            });
        }
        d.waitForState(5);
        // One right answer out of the two rounds pays 50.
        assertEquals("50得到金币", g.noticeText);
        assertEquals(money + 50, g.coins[0]);
        d.press(GameDriver.FIRE);
    }

    @Test
    public void step2ThePetRacePaysTheWinnerOnly() {
        playAt(14);
        int money = g.coins[0];
        int wins = g.coins[4];
        d.press(GameDriver.DOWN, GameDriver.FIRE);
        assertEquals("the second lane is backed", 1, g.miniGameState[10]);
        d.waitFor("the finish", new GameDriver.Condition() {
            public boolean holds() {
                byte[] race = g.miniGameState;
                return race == null || race[0] >= 3;
            }
        });
        d.waitForState(5);
        // The race is not fixed, so rewards[1] == 1 tells a win, and the coins and the win count
        // (coins[4]) are checked for either outcome.
        boolean won = g.player.rewards[1] == 1;
        assertEquals(won ? money + 2000 : money, g.coins[0]);
        assertEquals(won ? wins + 1 : wins, g.coins[4]);
        if (won) {
            assertEquals("获得2000金", g.noticeText);
            d.press(GameDriver.FIRE);
        }
    }

    /** Talks to the clerk, picks a popup row and says 是 (cursor 0) on the purchase panel. */
    static void buy(int row, int price) {
        d.travelTo(63, 10, 8);
        d.press(GameDriver.UP, GameDriver.FIRE);
        d.waitForState(9);
        for (int i = 0; i < row; i++) {
            d.press(GameDriver.DOWN);
        }
        d.press(GameDriver.FIRE);
        assertTrue("the purchase panel", g.optionsOpen);
        assertEquals(price, g.confirmPrice);
        // RIGHT then LEFT moves the cursor off 是 and back, so FIRE confirms.
        d.press(GameDriver.RIGHT, GameDriver.LEFT, GameDriver.FIRE);
        assertFalse("closed", g.optionsOpen);
        assertEquals(5, g.state);
    }

    static byte[] save() throws Exception {
        RecordStore save = RecordStore.openRecordStore("TF2_Save0", true);
        // Record 1, or null if the store has no records yet.
        byte[] record = save.getNumRecords() > 0 ? save.getRecord(1) : null;
        save.closeRecordStore();
        return record;
    }

    @Test
    public void step3TheClerkSellsOneTicketForFiftyAndFiveForTwoHundred() throws Exception {
        // 300 buys one ticket (50) and five (200), leaving 50, too little for a second set of
        // five.
        g.coins[0] = 300;
        byte[] before = save();
        buy(0, 50);
        assertEquals(250, g.coins[0]);
        assertEquals("a lucky ticket", 75, g.inventory[0][0]);
        assertFalse("the save is written", Arrays.equals(before, save()));
        buy(1, 200);
        assertEquals(50, g.coins[0]);
        // One ticket and then five fill slots 0 to 5.
        for (int slot = 0; slot < 6; slot++) {
            assertEquals(75, g.inventory[slot][0]);
        }
        buy(1, 200);
        assertEquals("资金不足.", g.noticeText);
        assertEquals("refused", 50, g.coins[0]);
        // The refused set adds nothing, so slot 6 stays empty.
        assertEquals(-1, g.inventory[6][0]);
        d.press(GameDriver.FIRE);
        d.travelTo(63, 10, 8);
        d.press(GameDriver.UP, GameDriver.FIRE);
        d.waitForState(9);
        // FIRE on the first row opens the panel; SOFT_RIGHT closes it without buying.
        d.press(GameDriver.FIRE, GameDriver.SOFT_RIGHT);
        assertFalse("the right soft key closes", g.optionsOpen);
        assertEquals(50, g.coins[0]);
    }

    @Test
    public void step4ABoughtTicketIsDrawnFromTheBag() {
        // Refilled so that a money prize shows as a rise.
        g.coins[0] = 10000;
        int money = g.coins[0];
        int seeds = seeds();
        int pets = g.petManager.unitCount;
        // The bag tab, its first slot, and the ticket's eight reels stopped one by one.
        d.press(GameDriver.SOFT_LEFT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.FIRE);
        assertEquals("the lotto panel", 10, g.cursorState[0]);
        for (int reel = 0; reel < 8; reel++) {
            // cursorState[2] counts the stopped reels; the next FIRE waits for it, so no press
            // lands while a reel is stopping. It reaches 10 once the prize shows.
            final int next = reel + 1;
            d.press(GameDriver.FIRE);
            d.waitFor("reel " + reel, new GameDriver.Condition() {
                public boolean holds() {
                    return g.cursorState[2] >= next;
                }
            });
        }
        d.waitFor("the prize", new GameDriver.Condition() {
            public boolean holds() {
                return g.cursorState[2] == 10;
            }
        });
        assertNotNull(g.noticeText);
        assertTrue(g.noticeText, g.noticeText.startsWith("获得") || g.noticeText.endsWith("获得金币"));
        // The prize may be money, a seed or a pet, so any one of the three counts.
        assertTrue("money, a seed or a pet", g.coins[0] > money || seeds() > seeds || g.petManager.unitCount > pets);
        d.press(GameDriver.FIRE, GameDriver.FIRE);
        assertEquals("back in the bag", 2, g.cursorState[0]);
        assertEquals("the ticket is used", -1, g.inventory[0][0]);
    }

    static int seeds() {
        int seeds = 0;
        for (byte[] seed : g.seeds) {
            // A slot holds a seed when its first byte is 0 or more.
            seeds += seed[0] >= 0 ? 1 : 0;
        }
        return seeds;
    }
}
