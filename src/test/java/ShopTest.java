import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Buying and selling in one new game: the seed shop in the shop street (map 80), the travelling
 * merchant who stands in the yard (map 50) every fifth day, and the skill teacher (map 80).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    /**
     * All steps share this one game, and name order is play order. Step 2's seed slot depends on
     * step 1's purchase.
     */
    static GameDriver d;
    static GameCanvas g;

    @BeforeClass
    public static void startANewGame() {
        d = GameDriver.newGame();
        g = d.game;
    }

    /** In an open shop: D enters the buy grid, F buys the first lot; returns its seed kind. */
    static int buyFirstLot() {
        // lot holds {seed kind, level} of the first lot in the shop cursorState[4] has open.
        int[] lot = {g.shopStock[g.cursorState[4]][0][0], g.shopStock[g.cursorState[4]][0][1]};
        int money = g.coins[0];
        d.press(GameDriver.DOWN, GameDriver.FIRE);
        // Integer maths: a base of 100 at level 50 costs 100 + 100 * 50 / 100 = 150.
        assertEquals("price: base plus level %", money - (g.cropStats[lot[0]][6] + g.cropStats[lot[0]][6] * lot[1] / 100), g.coins[0]);
        return lot[0];
    }

    /** From the buy grid: U back to the tabs, R to the sell tab, D, F sells bag slot 0; returns the takings. */
    static int sellBagSlot0() {
        int money = g.coins[0];
        d.press(GameDriver.UP, GameDriver.RIGHT, GameDriver.DOWN);
        assertEquals("sell tab", 6, g.cursorState[0]);
        d.press(GameDriver.FIRE);
        assertEquals("sold", -1, g.inventory[0][0]);
        return g.coins[0] - money;
    }

    @Test
    public void step1TheSeedShopSellsSeedsAndBuysCropsAtFourFifths() {
        g.inventory[0][0] = 20; // a crop in the bag to sell, kind 20 at level 50
        g.inventory[0][1] = 50;
        // Sell value is the base cropStats[20][7] plus 50 %. The seed shop pays 80 % of that, so a
        // base of 100 gives 150, and 150 * 80 / 100 = 120.
        int value = g.cropStats[20][7] + g.cropStats[20][7] * 50 / 100;
        d.travelTo(80, 8, 8);
        d.press(GameDriver.UP);
        d.fireUntil(10);
        assertEquals("seed shop 0", 0, g.cursorState[4]);
        assertEquals("buy tab", 5, g.cursorState[0]);
        int kind = buyFirstLot();
        assertEquals("into the seed bag", kind, g.seeds[0][0]);
        assertEquals(value * 80 / 100, sellBagSlot0());
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(5, g.state);
    }

    @Test
    public void step2TheMerchantComesOnDaySixAndBuysCropsAtFullValue() {
        g.modes[2] = 5; // sleep through to day 6: 6 % 5 == 1
        d.travelTo(60, 12, 12);
        d.press(GameDriver.UP);
        assertEquals("facing the bed", 7, g.player.actionHint);
        d.press(GameDriver.FIRE);
        d.waitFor("day 6", new GameDriver.Condition() {
            public boolean holds() {
                return g.modes[2] == 6 && g.state == 5;
            }
        });
        d.closeDialog();
        // Step 1 sold this slot, so refill it with the same crop to compare the merchant's price.
        g.inventory[0][0] = 20;
        g.inventory[0][1] = 50;
        int value = g.cropStats[20][7] + g.cropStats[20][7] * 50 / 100;
        // NPC 37 stands at (12,16) in the yard and is announced on entering; the farmer faces
        // him from (12,15).
        d.travelTo(50, 12, 15);
        // dialogState[8] holds the talk number, and talk 344 announces the merchant.
        assertEquals("行商来了", 344, g.npcManager.dialogState[8]);
        d.closeDialog();
        d.press(GameDriver.DOWN);
        d.fireUntil(10);
        assertEquals("the merchant's shop 3", 3, g.cursorState[4]);
        int kind = buyFirstLot();
        assertTrue("a special seed (kind % 18 of 16 or 17)", kind % 18 >= 16);
        // seeds[0] still holds step 1's seed, so the new kind goes into slot 1.
        assertEquals(kind, g.seeds[1][0]);
        // The merchant pays the full value, with no 80 % cut.
        assertEquals(value, sellBagSlot0());
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(5, g.state);
    }

    @Test
    public void step3TheSkillTeacherTeachesASkillForItsPrice() {
        g.coins[0] = 200000;
        d.travelTo(80, 12, 8);
        d.press(GameDriver.UP);
        d.fireUntil(10);
        assertEquals("skill list", 8, g.cursorState[0]);
        int skill = g.skillOffers[g.cursorState[4]][0][0];
        // Four price entries per skill, one per level. For example, skill 3 at level 0 reads
        // skillPrices[12].
        int price = g.gameMap.skillPrices[(skill << 2) + g.player.skillLevels[skill]];
        d.press(GameDriver.FIRE);
        assertEquals(1, g.player.skillLevels[skill]);
        assertEquals(200000 - price, g.coins[0]);
        assertEquals("学会" + g.gameMap.skillNames[skill], g.noticeText);
        d.press(GameDriver.SOFT_RIGHT);
        // The first SOFT_RIGHT only clears the notice. The second leaves the shop.
        assertNull("the first key dismisses the notice", g.noticeText);
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(5, g.state);
    }
}
