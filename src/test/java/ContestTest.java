import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The four monthly contests, each entered by talking to its host on the morning of its day: the
 * fishing contest (day 15, map 51), the water relay (day 20, map 52), the direction cues (day 10,
 * map 53) and the crop show (day 25, map 54). The test sets the date before each step. Where a
 * contest runs until someone reaches its goal, the test gives the farmer a score one short of it
 * (player.rewards) instead of playing a whole contest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContestTest {
    /**
     * The steps share one game and run in name order.
     */
    static GameDriver d;
    static GameCanvas g;

    @BeforeClass
    public static void startANewGame() {
        d = GameDriver.newGame();
        g = d.game;
        // Money up front, so no purchase in the steps is refused for lack of it.
        g.coins[0] = 10000;
    }

    /** Morning of the given day; talk to the host above (row, col) and say yes. */
    static void enter(int date, int map, int row, int col) {
        // modes[2] is the day of the month; each host takes entries only on the morning of his
        // contest's day.
        g.modes[2] = (byte) date;
        g.hour = 8;
        d.travelTo(map, row, col);
        d.press(GameDriver.UP, GameDriver.FIRE);
        d.waitForState(9);
        // FIRE on the first row of the yes/no list says yes.
        d.press(GameDriver.FIRE);
        assertEquals("比赛开始!", g.npcManager.dialogText);
        d.nextLine();
    }

    /** Pages on through the talk (FIRE once a line is typed out) until the given line shows. */
    static void waitForText(String text) {
        long end = System.currentTimeMillis() + 60000;
        // Only a line that is typed out is paged with nextLine, because a FIRE before that is
        // dropped. Other states run a frame and look again.
        while (!(g.state == 6 && text.equals(g.npcManager.dialogText))) {
            assertTrue("waiting for " + text + ", at " + g.npcManager.dialogText, System.currentTimeMillis() < end);
            if (g.state == 6) {
                d.nextLine();
            } else {
                d.frames(1);
            }
        }
    }

    @Test
    public void step1TheFishingContestEndsAtSixWithItsResults() {
        // The pond keeper gives the rod the contest asks for.
        d.travelTo(10, 6, 5);
        // The keeper's first line is paged so that his offer of a rod shows.
        d.press(GameDriver.UP, GameDriver.FIRE);
        d.nextLine();
        assertEquals("你没有鱼竿?送你一根吧。", g.npcManager.dialogText);
        d.nextLine();
        // SOFT_RIGHT closes the talk; the rod is skillLevels[9] = 1.
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(1, g.player.skillLevels[9]);
        enter(15, 51, 13, 7);
        d.waitFor("the contest pond", new GameDriver.Condition() {
            public boolean holds() {
                // The contest takes the farmer to the pond (map 10), and eventFlags[15] is 3 while
                // it runs.
                return g.state == 5 && g.currentMap == 10 && g.eventFlags[15] == 3;
            }
        });
        // 17:45 puts the six o'clock end a few game minutes away instead of a whole day.
        g.hour = 17;
        g.minute = 45;
        waitForText("时间到,比赛结束!");
        d.nextLine();
        waitForText("比赛结果出来了。");
        d.nextLine();
        d.waitFor("the contest over", new GameDriver.Condition() {
            public boolean holds() {
                return g.state == 5 && g.eventFlags[15] == 0;
            }
        });
    }

    @Test
    public void step2TheFarmerWinsTheWaterRelayByPouring() {
        enter(20, 52, 6, 7);
        d.waitFor("the relay", new GameDriver.Condition() {
            public boolean holds() {
                return g.state == 5 && g.currentMap == 55 && g.eventFlags[26] == 4;
            }
        });
        // Three steps left reach the well at row 5, and FIRE draws water into modes[4].
        d.press(GameDriver.LEFT, GameDriver.LEFT, GameDriver.LEFT, GameDriver.FIRE);
        assertEquals("at the well", 5, g.player.tileRow);
        assertTrue("water drawn", g.modes[4] > 0);
        // The relay ends at 5000, so one pour from here finishes it.
        g.player.rewards[0] = 4990;
        // Six steps right lead back to where the water is poured.
        for (int i = 0; i < 6; i++) {
            d.press(GameDriver.RIGHT);
        }
        d.press(GameDriver.FIRE);
        waitForText("比赛结束!");
        assertTrue(g.player.rewards[0] >= 5000);
        d.nextLine();
        waitForText("比赛结果出来了。");
        d.nextLine();
        waitForText("我赢了!");
        // eventFlags[26] is 1 after the farmer has won.
        assertEquals(1, g.eventFlags[26]);
        d.nextLine();
    }

    @Test
    public void step3TheRightArrowForEachCueScores() {
        enter(10, 53, 6, 11);
        d.waitFor("the cue contest", new GameDriver.Condition() {
            public boolean holds() {
                return g.state == 5 && g.currentMap == 56 && g.eventFlags[28] == 4;
            }
        });
        // One short of the 50 cues that end the contest.
        g.player.rewards[1] = 49;
        int wins = g.coins[2];
        // The cue is up when rewards[4] reaches 0. A key pressed earlier would not score.
        d.waitFor("a cue", new GameDriver.Condition() {
            public boolean holds() {
                return g.player.rewards[4] == 0;
            }
        });
        // rewards[7] picks the cue: 0 up, 1 down, 2 right, 3 left.
        int[] arrows = {GameDriver.UP, GameDriver.DOWN, GameDriver.RIGHT, GameDriver.LEFT};
        d.press(arrows[g.player.rewards[7]]);
        waitForText("比赛结束!");
        assertEquals(50, g.player.rewards[1]);
        d.nextLine();
        waitForText("比赛结果出来了。");
        // coins[2] counts contest wins.
        assertEquals("one more win", wins + 1, g.coins[2]);
        d.nextLine();
        waitForText("我赢了!");
        assertEquals(1, g.eventFlags[28]);
        d.nextLine();
    }

    @Test
    public void step4ACropFromTheBagIsJudgedAtTheCropShow() {
        // A crop from the grocer (NPC 43) to show.
        d.travelTo(80, 4, 8);
        d.press(GameDriver.UP, GameDriver.FIRE);
        d.nextLine();
        d.waitForState(10);
        // The first crop in today's stock (shop 8's stock is shopStock[5]).
        for (int i = 0; i < g.shopStock[5].length && g.shopStock[5][g.cursorState[2]][0] < 0; i++) {
            d.press(GameDriver.RIGHT);
        }
        d.press(GameDriver.FIRE);
        d.press(GameDriver.SOFT_RIGHT);
        // Bag ids 0 to 59 are crops; -1 is an empty slot.
        assertTrue("a crop in the bag", g.inventory[0][0] >= 0 && g.inventory[0][0] < 60);
        g.modes[2] = 25;
        g.hour = 8;
        d.travelTo(54, 12, 10);
        d.press(GameDriver.UP, GameDriver.FIRE);
        d.waitForState(9);
        d.press(GameDriver.FIRE);
        assertEquals("请选一个作物。", g.npcManager.dialogText);
        d.nextLine();
        // cursorState[0] is 11 while the crop list shows; FIRE shows the crop in the first slot.
        assertEquals("the crop list", 11, g.cursorState[0]);
        d.press(GameDriver.FIRE);
        assertEquals("judged", 3, g.eventFlags[29]);
        assertEquals("the shown crop is gone", -1, g.inventory[0][0]);
        waitForText("作物展结果出来了。");
        d.nextLine();
        d.waitFor("the show over", new GameDriver.Condition() {
            public boolean holds() {
                return g.state == 5 && g.eventFlags[29] == 1;
            }
        });
    }
}
