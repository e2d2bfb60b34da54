import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Livestock in one new game: buy a cow, a hen and a sheep from their sellers in town (map 51),
 * buy crops to feed them (the rare-crop shop on map 80), feed them in their pens (cow map 0,
 * hen map 1, sheep map 2), sleep, and take the milk, the eggs and, after three fed days, the wool.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LivestockTest {
    /**
     * All steps share this one game, and each step starts where the previous one left off. Name
     * order of the step methods is the play order.
     */
    static GameDriver d;
    static GameCanvas g;

    @BeforeClass
    public static void startANewGame() {
        d = GameDriver.newGame();
        g = d.game;
    }

    /** Talks to the seller standing above (row, 8) on map 51 and answers his popup with "buy". */
    static void buy(int row, int kind, int price) {
        // Read before the trip, so the check covers only the purchase.
        int money = g.coins[0];
        d.travelTo(51, row, 8);
        d.press(GameDriver.UP);
        d.fireUntil(9);
        d.press(GameDriver.FIRE);
        assertEquals(money - price, g.coins[0]);
        // livestock[kind][0][0] is the first animal's state: 1 in the pen, 2 once a product is
        // ready (see step 4).
        assertEquals("in the pen", 1, g.petManager.livestock[kind][0][0]);
        d.fireUntil(5);
    }

    /** Walks down into the cell (row, col), which faces the first animal of the pen. */
    static void stepBeforeThePen(int map, final int row, final int col) {
        d.travelTo(map, row, col - 1);
        d.press(GameDriver.DOWN);
        d.waitFor("the step", new GameDriver.Condition() {
            public boolean holds() {
                return g.player.tileCol == col && g.player.state == 0;
            }
        });
        // Two more frames pass before the caller reads the hint text.
        d.frames(2);
    }

    /** Feeds the pen's first animal the crop in the bag slot. */
    static void feed(int map, int row, int col, int kind, int slot) {
        // Read first, because eating the crop empties the slot to -1.
        int crop = g.inventory[slot][0];
        stepBeforeThePen(map, row, col);
        assertEquals("喂食", g.player.hintText);
        d.press(GameDriver.FIRE);
        assertEquals("feed screen", 12, g.cursorState[0]);
        // The feed screen's cursor starts on slot 0, and each RIGHT moves one slot on.
        for (int i = 0; i < slot; i++) {
            d.press(GameDriver.RIGHT);
        }
        d.press(GameDriver.FIRE);
        assertEquals(5, g.state);
        assertEquals("fed", crop, g.petManager.livestock[kind][0][1]);
        assertEquals("crop eaten", -1, g.inventory[slot][0]);
    }

    /** Sleeps in the bed at home and wakes on the next day. */
    static void sleep() {
        // modes[2] is the day. Waking is detected by a change in it, not by a fixed value.
        final int day = g.modes[2];
        d.travelTo(60, 12, 11);
        d.press(GameDriver.UP);
        d.press(GameDriver.FIRE);
        d.waitFor("the next morning", new GameDriver.Condition() {
            public boolean holds() {
                return g.modes[2] != day && g.player.state == 0;
            }
        });
        d.fireUntil(5);
    }

    /** Faces the pen's first animal and takes its product, which goes into the bag. */
    static void collect(int map, int row, int col, String hint, int product) {
        stepBeforeThePen(map, row, col);
        assertEquals(hint, g.player.hintText);
        d.press(GameDriver.FIRE);
        d.waitFor("the product in the bag", new GameDriver.Condition() {
            public boolean holds() {
                return g.player.state == 0;
            }
        });
        boolean inBag = false;
        // The product may land in any free slot, so the whole bag is searched.
        for (byte[] slot : g.inventory) {
            inBag |= slot[0] == product;
        }
        assertTrue(hint, inBag);
    }

    @Test
    public void step1BuyACowAHenAndASheep() {
        // Enough for all three animals: 30000 + 40000 + 50000 = 120000.
        g.coins[0] = 2000000;
        buy(2, 0, 30000);
        buy(6, 1, 40000);
        buy(11, 2, 50000);
    }

    @Test
    public void step2BuyFiveCropsToFeedThem() {
        d.travelTo(80, 4, 8);
        d.press(GameDriver.UP);
        d.fireUntil(10);
        assertEquals("rare crops", 8, g.cursorState[4]);
        // Buys five crops into bag slots 0..4: slots 0..2 feed in step 3, and slots 3 and 4 feed
        // the sheep in step 5.
        for (int i = 0; i < 5; i++) {
            d.press(GameDriver.FIRE, GameDriver.RIGHT);
        }
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(5, g.state);
        for (int i = 0; i < 5; i++) {
            assertTrue("a crop in slot " + i, g.inventory[i][0] >= 0 && g.inventory[i][0] < 60);
        }
    }

    @Test
    public void step3FeedThemInTheirPens() {
        feed(0, 2, 6, 0, 0);
        feed(1, 1, 1, 1, 1);
        feed(2, 15, 10, 2, 2);
    }

    @Test
    public void step4AfterANightTheCowGivesMilkAndTheHenEggs() {
        sleep();
        assertEquals("cow ready", 2, g.petManager.livestock[0][0][0]);
        assertEquals("hen ready", 2, g.petManager.livestock[1][0][0]);
        // The sheep needs three fed days. Step 5 feeds it twice more.
        assertEquals("sheep not yet", 1, g.petManager.livestock[2][0][0]);
        collect(0, 2, 6, "挤奶", 100);
        collect(1, 1, 1, "捡鸡蛋", 101);
    }

    @Test
    public void step5TheSheepGivesWoolAfterThreeFedDays() {
        feed(2, 15, 10, 2, 3);
        sleep();
        feed(2, 15, 10, 2, 4);
        sleep();
        assertEquals("sheep ready", 2, g.petManager.livestock[2][0][0]);
        collect(2, 15, 10, "剪羊毛", 102);
    }
}
