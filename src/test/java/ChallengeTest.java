import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The challenge master (NPC 22, town map 51) sets timed challenges: a countdown runs, and when it
 * ends someone appears with a line. His maze challenge hides Xiaoxue (NPC 8) in the dark
 * underground maze (map 59), whose entrance is at the foot of the town; finding her in time pays.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest {
    static GameDriver d;
    static GameCanvas g;

    @BeforeClass
    public static void startANewGame() {
        d = GameDriver.newGame();
        g = d.game;
    }

    /** Takes the challenge on the given row of the master's list. */
    static void challenge(int row) {
        d.travelTo(51, 17, 14);
        // UP turns the farmer to the master and FIRE talks; his list of challenges shows in state
        // 9.
        d.press(GameDriver.UP, GameDriver.FIRE);
        d.waitForState(9);
        // The cursor starts on row 0, so the row number is the count of DOWN presses.
        for (int i = 0; i < row; i++) {
            d.press(GameDriver.DOWN);
        }
        d.press(GameDriver.FIRE);
        assertEquals(5, g.state);
    }

    @Test
    public void step1WhenTheCountdownEndsSomeoneAppears() {
        challenge(2);
        assertEquals("the countdown runs", 1, g.eventFlags[18]);
        d.waitFor("the end of the countdown", new GameDriver.Condition() {
            public boolean holds() {
                return g.state == 6;
            }
        });
        // The flag falls back to 0 once the countdown has run out.
        assertEquals(0, g.eventFlags[18]);
        assertEquals("时间到了。", g.npcManager.dialogText);
        assertEquals("NPC 46 beside the farmer", 51, g.npcManager.npcData[46][0]);
        d.nextLine();
    }

    @Test
    public void step2XiaoxueIsFoundInTheDarkMazeInTime() {
        challenge(3);
        assertEquals("the countdown runs", 1, g.eventFlags[27]);
        int money = g.coins[0];
        // The maze entrance is below (15,14), so the DOWN step that follows takes the farmer into
        // map 59.
        d.travelTo(51, 15, 14);
        d.press(GameDriver.DOWN);
        assertEquals("the maze", 59, g.currentMap);
        d.press(GameDriver.SOFT_LEFT);
        assertEquals("no menu in the maze", 5, g.state);
        // RIGHT and LEFT move tileRow, DOWN moves tileCol: net 16 - 6 = 10 across and 4 down from
        // the entrance. A blocked step leaves him short of (11,5) and fails the next two asserts.
        int[][] path = {{GameDriver.RIGHT, 16}, {GameDriver.DOWN, 4}, {GameDriver.LEFT, 6}};
        for (int[] leg : path) {
            for (int i = 0; i < leg[1]; i++) {
                d.press(leg[0]);
            }
        }
        assertEquals(11, g.player.tileRow);
        assertEquals(5, g.player.tileCol);
        // Xiaoxue stands below (11,5); DOWN faces her and FIRE talks.
        d.press(GameDriver.DOWN, GameDriver.FIRE);
        assertEquals("你找到我了!", g.npcManager.dialogText);
        d.nextLine();
        d.waitForState(5);
        assertEquals("the countdown stopped", 0, g.eventFlags[27]);
        assertEquals("the reward", money + 1000, g.coins[0]);
        // npcData[n][0] holds the map the NPC stands on.
        assertTrue("she has left the maze", g.npcManager.npcData[8][0] != 59);
    }

    @Test
    public void step3TheMazeLightEndsJustBelowTheFarmersFeet() {
        d.travelTo(59, 11, 5);
        // In the dark band along the foot of the light box, 20 px below the feet.
        int x = g.originX + g.player.tileRow * g.tileSize - g.scrollX + g.player.rowOffset - 3
                + g.images.chStandardFrames[0].getWidth() / 2;
        // Both coordinates are screen pixels: origin plus the tile's position, minus the scroll,
        // plus the farmer's offset inside his tile.
        int y = g.originY + (g.player.tileCol + 1) * g.tileSize - g.scrollY + g.player.colOffset - 4 + 30 - 10;
        // Colour 0 is black. painted() draws a fresh frame into an image, so the pixel is the one
        // the game draws now.
        assertTrue("dark at the foot of the light", d.painted(x, y, 1, 1, 0));
    }
}
