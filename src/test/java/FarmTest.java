/*
 * Runs one new game through five steps that share its driver and canvas; NAME_ASCENDING makes them
 * run in step order, so each step starts where the last left the farmer. Step1 walks right and
 * back to the start cell, which step2 expects to be an unplowed field cell (id 0). Step3 walks up
 * from there through the door, step4 assumes the house leaves him facing the bed, and step5 opens
 * the menu on the next morning.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * One day of a new game on the start farm (map 1), in the order a player lives it: walk, plow the
 * field tile, go through the door into the house, sleep, and look through the in-game menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FarmTest {
    static GameDriver d;
    static GameCanvas g;

    @BeforeClass
    public static void startANewGame() {
        d = GameDriver.newGame();
        g = d.game;
    }

    @Test
    public void step1WalkingMovesTheFarmerOneTile() {
        // RIGHT raises tileRow by one and LEFT lowers it, so the farmer ends on the cell he
        // started on.
        int row = g.player.tileRow;
        d.press(GameDriver.RIGHT);
        assertEquals(row + 1, g.player.tileRow);
        d.press(GameDriver.LEFT);
        assertEquals(row, g.player.tileRow);
    }

    @Test
    public void step2FireOnAFieldTilePlowsItAndTiresTheFarmer() {
        int stamina = g.player.vitals[0];
        assertEquals(0, g.cellIds[g.player.tileRow][g.player.tileCol]);
        d.press(GameDriver.FIRE);
        // Plowing is an action that takes frames; 30 let it finish before the cell and stamina are
        // read.
        d.frames(30);
        assertEquals("plowed", 100, g.cellIds[g.player.tileRow][g.player.tileCol]);
        assertTrue(g.player.vitals[0] < stamina);
    }

    @Test
    public void step3TheDoorLeadsIntoTheHouseUnderItsNameBanner() {
        d.press(GameDriver.UP, GameDriver.UP, GameDriver.UP);
        assertEquals(60, g.currentMap);
        // The banner starts sliding a few frames after the map loads, so bannerState[1] is read
        // only after five.
        d.frames(5);
        assertTrue("name banner slides in", g.bannerState[1] >= 0);
    }

    @Test
    public void step4SleepingInTheBedStartsTheNextDay() {
        assertEquals("facing the bed", 7, g.player.actionHint);
        d.press(GameDriver.FIRE);
        // Sleep passes through a fade and the next morning before play resumes, so this waits for
        // day 2 (modes[2]) back in state 5.
        d.waitFor("the next day", new GameDriver.Condition() {
            public boolean holds() {
                return g.modes[2] == 2 && g.state == 5;
            }
        });
        assertEquals(60, g.currentMap);
        // Pages through any morning talk, so step5 starts with no dialog open.
        d.closeDialog();
    }

    @Test
    public void step5TheMenuShowsEachTabAndCloses() {
        d.press(GameDriver.SOFT_LEFT);
        assertEquals(10, g.state);
        // Each RIGHT moves the tab cursor up by one, from 0 to 4.
        for (int tab = 1; tab <= 4; tab++) {
            d.press(GameDriver.RIGHT);
            assertEquals(tab, g.cursorState[0]);
        }
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(5, g.state);
    }
}
