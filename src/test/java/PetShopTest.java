/*
 * Three steps share one game that is set up once before the class and run in name order, so each
 * step relies on the one before it: step 2 needs the pet bought in step 1, and step 3 needs the
 * pet taken along in step 2. The states seen here are 5 for play, 9 for a popup and 10 for a menu.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A pet's life in one new game: buy it at the pet shop (map 80), take it along from the yard in
 * front of the house (map 50), and look at its info card from menu tab 0.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PetShopTest {
    static GameDriver d;
    static GameCanvas g;

    @BeforeClass
    public static void startANewGame() {
        d = GameDriver.newGame();
        g = d.game;
    }

    @Test
    public void step1ThePetShopSellsAPet() {
        // A known purse lets the check below work out the expected balance as 200000 minus the
        // first pet's price, which is column 1 of petStats[0].
        g.coins[0] = 200000;
        d.travelTo(80, 16, 8);
        d.press(GameDriver.UP);
        d.fireUntil(10);
        assertEquals("pet shop list", 9, g.cursorState[0]);
        assertTrue("a price within reach is drawn in black",
                d.painted(g.dialogX + 64, g.dialogY + 156 + g.textOffsetY, 50, 14, 0));
        d.press(GameDriver.FIRE);
        assertEquals("buy or cancel", 9, g.state);
        d.press(GameDriver.FIRE);
        assertEquals(1, g.petManager.unitCount);
        assertEquals("the first pet", 0, g.petManager.units[0][5]);
        assertEquals(200000 - g.petManager.petStats[0][1], g.coins[0]);
        // FIRE moves past the purchase back to the shop list (state 10), and SOFT_RIGHT then
        // leaves the shop and returns to play.
        d.fireUntil(10);
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(5, g.state);
    }

    @Test
    public void step2ThePetGathersInTheYardAndIsTakenAlong() {
        d.gatherThePets();
        assertEquals("pets gather", 1, g.petManager.gatherMode);
        d.press(GameDriver.FIRE);
        assertEquals("take along / info / cancel", 9, g.state);
        d.press(GameDriver.FIRE);
        assertEquals(5, g.state);
        assertEquals("the pet goes along", 0, g.petManager.selected);
        // Taking the pet along also sets skillId to column 2 of that pet's petStats row.
        assertEquals(g.petManager.petStats[0][2], g.petManager.skillId);
    }

    @Test
    public void step3MenuTabZeroShowsThePetsInfoCard() {
        d.press(GameDriver.SOFT_LEFT);
        assertEquals(10, g.state);
        assertEquals(0, g.cursorState[0]);
        d.press(GameDriver.DOWN, GameDriver.FIRE);
        assertEquals("info / put back / cancel", 9, g.state);
        d.press(GameDriver.FIRE);
        assertEquals(10, g.state);
        assertEquals("card drawn", 1, g.petCardShown);
        assertNotNull(g.petCardImage);
    }
}
