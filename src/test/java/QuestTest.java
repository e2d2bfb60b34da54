import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The main quest and a villager's request in one new game: the first morning brings the quest
 * letter, menu tab 3 shows the quest and its letter, the named villager's thanks complete the
 * step; a villager asks for goods, the request shows in tab 3, and its delivery is paid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest {
    /**
     * All steps share this one game, and name order is play order. Step 4 relies on the counter
     * set in step 1.
     */
    static GameDriver d;
    static GameCanvas g;

    @BeforeClass
    public static void startANewGame() {
        d = GameDriver.newGame();
        g = d.game;
    }

    /** Opens the menu on tab 3 and enters its rows. */
    static void openTab3() {
        d.press(GameDriver.SOFT_LEFT);
        assertEquals(10, g.state);
        d.press(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.DOWN);
        assertEquals(3, g.cursorState[0]);
        assertEquals(1, g.cursorState[1]);
    }

    /** Steps below the requesting villager in town (map 51) and faces him. */
    static void toTheRequester() {
        assertEquals("in town", 51, g.currentMap);
        // eventFlags[32] holds the requesting villager's NPC id. His cell is looked up among the
        // active NPCs.
        int npc = g.eventFlags[32];
        for (int i = 0; i < g.npcManager.activeCount; i++) {
            if (g.npcManager.activeNpcs[i][0] == npc) {
                // activeNpcs[i][4] and [5] give his cell. Standing one cell past him means UP
                // turns the farmer to face him.
                d.travelTo(51, g.npcManager.activeNpcs[i][4], g.npcManager.activeNpcs[i][5] + 1);
            }
        }
        d.press(GameDriver.UP);
        // The hint shows his name only while he is faced.
        assertEquals(g.npcManager.npcNames[npc], g.player.hintText);
    }

    @Test
    public void step1TheQuestLetterComesOnTheFirstMorning() {
        // eventFlags[31] counts the days 0..4 to the next villager request (one every five days);
        // set to the day before, the game rolls a request on this waking (checked in step 4).
        g.eventFlags[31] = 3;
        d.travelTo(60, 12, 11);
        d.press(GameDriver.UP);
        assertEquals("睡觉", g.player.hintText);
        d.press(GameDriver.FIRE);
        d.waitFor("the letter on the next morning", new GameDriver.Condition() {
            public boolean holds() {
                return g.modes[2] == 2 && g.state == 6;
            }
        });
        boolean letter = false;
        // The letter may appear on any page, so every page is checked. The 20-press cap makes a
        // stuck dialog fail instead of hang.
        for (int i = 0; i < 20 && g.state != 5; i++) {
            letter |= g.npcManager.dialogText != null && g.npcManager.dialogText.contains("请到草莓镇来找");
            d.press(GameDriver.FIRE);
        }
        assertTrue("the letter is read", letter);
        // questProgress[0] is the quest step and questProgress[1] its state.
        assertEquals("quest step 0 under way", 0, g.player.questProgress[1]);
        // coins[5] holds which letter text goes with the quest: 0 for the first one.
        assertEquals("its letter text", 0, g.coins[5]);
    }

    @Test
    public void step2MenuTab3ShowsTheQuestAndItsLetter() {
        openTab3();
        assertEquals("拜访牛老板", g.gameMap.questName);
        d.press(GameDriver.FIRE);
        assertTrue("the letter panel", g.letterPanelReady);
        assertEquals("13请到草莓镇来找我。", g.gameMap.questText);
        d.press(GameDriver.SOFT_RIGHT, GameDriver.SOFT_RIGHT);
        assertEquals(5, g.state);
    }

    @Test
    public void step3TheNamedVillagersThanksCompleteTheStep() {
        d.travelTo(51, 2, 8);
        d.press(GameDriver.UP);
        assertEquals("牛老板", g.player.hintText);
        // The thanks run over several pages. Press until the step number moves, at most 20 times.
        for (int i = 0; i < 20 && g.player.questProgress[0] == 0; i++) {
            d.press(GameDriver.FIRE);
        }
        assertEquals("next step", 1, g.player.questProgress[0]);
        assertEquals("任务完成", g.noticeText);
        d.fireUntil(5);
    }

    @Test
    public void step4AVillagerAsksAndTheRequestIsAcceptedAndListed() {
        // Step 1 left the counter at 3, and waking moved it to 4 with a request rolled.
        assertEquals("a request was made this morning", 4, g.eventFlags[31]);
        toTheRequester();
        d.fireUntil(9);
        assertTrue(g.npcManager.dialogText, g.npcManager.dialogText.contains("需要"));
        d.press(GameDriver.FIRE);
        // -1 marks the request as accepted.
        assertEquals("accepted", -1, g.eventFlags[31]);
        d.fireUntil(5);
        openTab3();
        d.press(GameDriver.DOWN, GameDriver.FIRE);
        assertEquals("give up / cancel", 9, g.state);
        // SOFT_RIGHT cancels the popup, so the request must stay accepted.
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(5, g.state);
        assertEquals("still accepted", -1, g.eventFlags[31]);
    }

    @Test
    public void step5TheDeliveryIsPaid() {
        // The farmer has gathered the goods: kind by request type (crop, fish, milk, eggs, wool).
        int type = g.eventFlags[33];
        // Type 0 gives crop kind eventFlags[34]. Type 1 gives 60 + eventFlags[34]. Types 2..4 give
        // 100, 101 and 102, the milk, eggs and wool kinds from the livestock test.
        int kind = type == 0 ? g.eventFlags[34] : type == 1 ? 60 + g.eventFlags[34] : 100 + type - 2;
        // eventFlags[35] is the amount asked, one bag slot per piece, each at level 10.
        for (int i = 0; i < g.eventFlags[35]; i++) {
            g.inventory[i][0] = (byte) kind;
            g.inventory[i][1] = 10;
        }
        int money = g.coins[0];
        toTheRequester();
        d.press(GameDriver.FIRE);
        d.waitForState(6);
        // On delivery the counter restarts at 0, and coins[3] counts completed requests.
        assertEquals("done", 0, g.eventFlags[31]);
        assertEquals("one request completed", 1, g.coins[3]);
        assertEquals("the goods are handed over", -1, g.inventory[0][0]);
        assertTrue(g.noticeText, g.noticeText.startsWith("获得"));
        assertTrue("paid in gold, a seed or a petal", g.coins[0] >= money);
        d.fireUntil(5);
    }
}
