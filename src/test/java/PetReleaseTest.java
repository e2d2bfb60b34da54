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
        g.farm.addUnit(0);
        g.farm.unitCount++;
        // Clear of the pets, F calls them to their places on column 14; the farmer then steps up
        // to the one at (9,14).
        d.travelTo(50, 9, 16);
        d.press(GameDriver.FIRE);
        d.waitFor("the pet to come and sit in front of the farmer", new GameDriver.Condition() {
            public boolean holds() {
                int[] pet = g.farm.units[0];
                return pet[1] == 9 && pet[2] == 14 && pet[0] == 0 && pet[10] == 9 && pet[11] == 14;
            }
        });
        // A pet whose way runs through the farmer's cell pushes him down the row (PetManager, battle
        // mode 1); up steps him back to (9,15), in front of the pet.
        for (int i = 0; i < 5 && g.player.tileCol > 15; i++) {
            d.press(GameDriver.UP);
        }
        d.press(GameDriver.FIRE);
        assertEquals(9, g.state);
        // Up from the first option wraps to the last, 放生.
        d.press(GameDriver.UP);
        assertEquals("放生", g.menu.optionLabels[g.menu.selectedIndex]);
        d.press(GameDriver.FIRE);
        assertEquals(0, g.farm.unitCount);
        d.press(GameDriver.FIRE);
        assertEquals(5, g.state);
    }
}
