import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * In the yard (map 50) popup 7 on a pet lets it go (page 62). The pet is added as the pet shop's
 * page 33 adds one, instead of buying it.
 */
public class PetReleaseTest {
    @Test
    public void aPetLetGoLeavesTheYard() {
        GameDriver d = GameDriver.newGame();
        final GameCanvas g = d.game;
        // Mirrors the shop's page 33: add the unit, then raise unitCount by hand.
        g.petManager.addUnit(0);
        g.petManager.unitCount++;
        d.gatherThePets();
        d.press(GameDriver.FIRE);
        assertEquals(9, g.state);
        // Up from the first option wraps to the last, 放生.
        d.press(GameDriver.UP);
        assertEquals("放生", g.gameMap.optionLabels[g.gameMap.selectedIndex]);
        d.press(GameDriver.FIRE);
        // Letting it go removes the only pet, so the count drops back to 0.
        assertEquals(0, g.petManager.unitCount);
        d.press(GameDriver.FIRE);
        assertEquals(5, g.state);
    }
}
