import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The tutorial from a new game: NPC 35 in the house (map 60) brings in speaker 14 (NPC 13), whose
 * popups 63 and 64 offer the lessons. The seed lesson (page 63) plants on map 0 and '#' ends it.
 */
public class TutorialTest {
    @Test
    public void theSeedLessonIsOfferedInTheHouseAndPoundEndsIt() {
        final GameDriver d = GameDriver.newGame();
        final GameCanvas g = d.game;
        // From the new game's start, three steps up and one left lead into the house.
        d.press(GameDriver.UP, GameDriver.UP, GameDriver.UP, GameDriver.LEFT);
        assertEquals(60, g.currentMap);
        d.press(GameDriver.FIRE);
        d.nextLine();
        d.waitForState(9);
        assertEquals("学习", g.gameMap.optionLabels[0]);
        d.press(GameDriver.FIRE);
        d.waitForState(9);
        assertEquals("种田", g.gameMap.optionLabels[0]);
        d.press(GameDriver.FIRE);
        // The seed lesson is lesson 2.
        assertEquals("page 63", 2, g.tutorialLesson);
        assertEquals("three seeds", 2, g.seeds[2][0]);
        d.nextLine();
        // The lesson itself moves play to map 0 and sows a seed, so the test only waits.
        d.waitFor("a seed sown on map 0", new GameDriver.Condition() {
            public boolean holds() {
                return g.currentMap == 0 && g.cropCount == 1;
            }
        });
        d.press(GameDriver.POUND);
        assertEquals(-1, g.tutorialLesson);
        // Ending early takes the lesson's seeds back.
        assertEquals("the seeds are taken back", -1, g.seeds[0][0]);
        d.closeDialog();
        assertEquals(5, g.state);
        assertEquals("back in the house", 60, g.currentMap);
        // Entry 0 of npcData[13] holds the map that speaker 14 is on.
        assertEquals("speaker 14 back in town", 51, g.npcManager.npcData[13][0]);
    }
}
