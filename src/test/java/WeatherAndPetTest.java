import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The title music, the opening curtain, the intro card, the weather, the night and a pet, in one
 * new game on the start farm. Where a step needs a given hour or forecast, the test sets the
 * game's clock (day = hour, frameTimer = quarter hours) or forecast queue (modes[6], the weather
 * of the next two hours) and lets the game's own clock bring it in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeatherAndPetTest {
    /**
     * The steps run in name order on one game: the title music, then the opening, then play on the
     * farm.
     */
    static GameDriver d;
    static GameCanvas g;

    @BeforeClass
    public static void toTitle() {
        d = GameDriver.toTitle();
        g = d.game;
    }

    /** Lets the clock reach the given hour: the game's next quarter hour rolls it over. */
    static void advanceTo(final int hour) {
        // Starting from minute 45, the next quarter hour moves the clock onto the given hour.
        g.hour = hour - 1;
        g.minute = 45;
        d.waitFor("hour " + hour, new GameDriver.Condition() {
            public boolean holds() {
                // The wait is also for lastHour to fall below zero, not only for the hour to
                // match.
                return g.hour == hour && g.lastHour < 0;
            }
        });
        // A few more frames let the new hour's effects load before checks.
        d.frames(5);
    }

    @Test
    public void step1TheTitleMusicPlays() {
        assertEquals("title bgm", 0, g.soundPlayer.soundState[3]);
        assertTrue(g.soundPlayer.isPlaying());
    }

    @Test
    public void step2TheOpeningStartsBehindTheCurtain() {
        d.press(GameDriver.FIRE);
        d.waitForState(2);
        d.press(GameDriver.FIRE);
        // The opening's script (animation 117) lifts the curtain after a few frames, so look often
        // from the moment the slot is chosen.
        GameDriver.keyDown(GameDriver.FIRE);
        d.waitFor("the curtain to part", new GameDriver.Condition() {
            public boolean holds() {
                return g.state == 7 && g.curtainTick > 0;
            }
        });
        GameDriver.keyUp(GameDriver.FIRE);
        d.waitFor("the opening to end", new GameDriver.Condition() {
            public boolean holds() {
                // The opening is over once play is back in state 5 and event flag 2 is clear.
                return g.state == 5 && g.eventFlags[2] == 0;
            }
        });
        assertEquals("curtain lifted", -1, g.curtainTick);
    }

    @Test
    public void step3TheIntroCardShowsItsLineThenPlayGoesOn() {
        // No script in today's Animation.dat has a "D" command, so the test hands the game one.
        g.npcManager.animationScript = "D04春天来了";
        // Setting the position to 0 and the state to 7 makes the game run the given script from
        // its start.
        g.npcManager.scriptPos = 0;
        g.state = 7;
        d.waitForState(8);
        assertEquals("春天来了", g.message);
        d.waitForState(5);
        // This shows that the card stayed up for at least 30 ticks.
        assertTrue(g.introTick >= 30);
    }

    @Test
    public void step4RainFallsOnARainyHourAndSnowOnASnowyOne() {
        // The forecast queue brings 3 in as modes[3] at the next hour.
        g.modes[6] = 3;
        advanceTo(20);
        assertEquals(3, g.modes[3]);
        assertNotNull("rain loaded", g.weatherEffects.rainImage);
        g.modes[6] = 4;
        advanceTo(22);
        assertNull("rain gone", g.weatherEffects.rainImage);
        // Snowflake 0's y is kept, so movement can be seen after a few frames.
        int y = g.weatherEffects.snowFlakes[0][2];
        d.frames(5);
        assertTrue("snow falls", g.weatherEffects.snowFlakes[0][2] != y);
    }

    @Test
    public void step5NightDarkensTheMap() {
        // A clear forecast keeps rain and snow out of the brightness compare.
        g.modes[6] = 0;
        advanceTo(18);
        long day = brightness();
        // MicroEmulator's drawRGB stores the overlay's pixels instead of blending them, so here
        // the night map turns black rather than dim.
        advanceTo(21);
        assertTrue(brightness() < day);
    }

    static long brightness() {
        Image map = g.worldImage;
        int[] rgb = new int[map.getWidth() * map.getHeight()];
        map.getRGB(rgb, 0, map.getWidth(), 0, 0, map.getWidth(), map.getHeight());
        long sum = 0;
        for (int p : rgb) {
            // Each pixel adds its red, green and blue, up to 765, and the long sum keeps large
            // maps exact.
            sum += (p >> 16 & 255) + (p >> 8 & 255) + (p & 255);
        }
        return sum;
    }

    @Test
    public void step6APetFollowsTheFarmer() {
        // As the pet shop's page 33 buys one, then popup 7's page 14 takes it along.
        g.petManager.addUnit(0);
        g.petManager.unitCount++;
        g.petManager.nextIndex = 0;
        g.petManager.selectFollower();
        d.press(GameDriver.RIGHT, GameDriver.RIGHT);
        // Ten frames let the pet catch up after the farmer's two steps.
        d.frames(10);
        assertEquals("one tile behind", g.player.tileRow - 1, g.petManager.tileRow);
        assertEquals(g.player.tileCol, g.petManager.tileCol);
    }
}
