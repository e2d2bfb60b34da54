import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/**
 * The ending: waking at a season change in the fifth year shows the closing talk and "游戏结束". A
 * single farmer then goes back to the title; a married one plays on in an epilogue with the spouse.
 * The test sets the date to the last night of the fifth winter, and for the epilogue the marriage
 * to Lily (eventFlags[46] = 3 with candidate 0, as CourtshipTest's wedding leaves it).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest {
    static GameDriver d;
    static GameCanvas g;

    @BeforeClass
    public static void startANewGame() {
        d = GameDriver.newGame();
        g = d.game;
    }

    /** Sleeps in the farmhouse bed on the last night of the fifth winter, up to the game-over screen. */
    static void sleepIntoTheSixthYear() {
        // modes[0] counts years from 0, so 4 is the fifth. Season 3 and day 30 make the last night
        // of winter, and sleeping turns the year to 5.
        g.modes[0] = 4;
        g.modes[1] = 3;
        g.modes[2] = 30;
        // The bed is above (12,11) in the farmhouse (map 60). UP faces it and FIRE sleeps.
        d.travelTo(60, 12, 11);
        d.press(GameDriver.UP, GameDriver.FIRE);
        d.waitFor("the closing talk", new GameDriver.Condition() {
            public boolean holds() {
                return g.state == 6 && "五年过去了,农场很好。".equals(g.npcManager.dialogText);
            }
        });
        assertEquals("a new year", 5, g.modes[0]);
        assertEquals(1, g.eventFlags[21]);
        // Pages on until 游戏结束 (state 13). FIRE is pressed only on a typed-out line, because an
        // earlier press is dropped.
        while (g.state != 13) {
            d.waitFor("a line typed out, or 游戏结束", new GameDriver.Condition() {
                public boolean holds() {
                    // && binds before ||: either a typed-out dialog line, or state 13.
                    return g.state == 6 && d.typedOut() || g.state == 13;
                }
            });
            if (g.state == 6) {
                d.press(GameDriver.FIRE);
            }
        }
    }

    @Test
    public void step1TheFifthYearEndsTheGameAndASingleFarmerReturnsToTheTitle() {
        sleepIntoTheSixthYear();
        // State 1 is the title: a single farmer's game stops here.
        d.waitForState(1);
    }

    @Test
    public void step2AMarriedFarmerPlaysOnWithTheSpouse() {
        // A new game from the title, as GameDriver.newGame starts one.
        d.press(GameDriver.FIRE);
        d.waitForState(2);
        // The same start as GameDriver.newGame, on the same JVM and memory store.
        d.press(GameDriver.FIRE, GameDriver.FIRE);
        d.waitFor("the opening to end", new GameDriver.Condition() {
            public boolean holds() {
                return g.state == 5 && g.eventFlags[2] == 0;
            }
        });
        // Married (3) to candidate 0, Lily: the state the wedding in CourtshipTest leaves.
        g.eventFlags[46] = 3;
        g.eventFlags[42] = 0;
        sleepIntoTheSixthYear();
        d.waitFor("the epilogue", new GameDriver.Condition() {
            public boolean holds() {
                return g.state == 6;
            }
        });
        assertEquals("婚后的生活开始了。", g.npcManager.dialogText);
        assertEquals("on the start farm", 1, g.currentMap);
        // The epilogue moves the date to autumn, day 20.
        assertEquals("autumn", 2, g.modes[1]);
        assertEquals(20, g.modes[2]);
        assertEquals("Lily beside the farmer", 1, g.npcManager.npcData[2][0]);
        d.nextLine();
        // SOFT_LEFT does not open the menu during the epilogue's talk.
        d.press(GameDriver.SOFT_LEFT);
        assertEquals("a line instead of the menu", 6, g.state);
    }
}
