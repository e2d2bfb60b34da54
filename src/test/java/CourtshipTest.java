import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Courting Lily (NPC 2, the pet shop on map 80): her topic of the day raises her affection, ten
 * petals bring an evening date in front of the house, and fifty petals let the farmer propose, which
 * ends in the wedding. The game rolls the candidate and topic of the day (eventFlags[41..43]); the test
 * sets today's roll, and where weeks of talking would be needed, her petals (npcData[2][20]).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CourtshipTest {
    /**
     * The steps run in name order on one game. Petals and the date state carry from each step to
     * the next.
     */
    static GameDriver d;
    static GameCanvas g;

    @BeforeClass
    public static void startANewGame() {
        d = GameDriver.newGame();
        g = d.game;
    }

    @Test
    public void step1AGoodAnswerToHerTopicRaisesHerAffection() {
        g.eventFlags[41] = 2;
        // 42 is the candidate, and 0 is Lily, as EndingTest also sets it.
        g.eventFlags[42] = 0;
        g.eventFlags[43] = 3;
        // Nine petals: one good answer brings the tenth, and with it the date.
        g.npcManager.npcData[2][20] = 9;
        g.npcManager.npcData[2][21] = 60;
        d.travelTo(80, 16, 8);
        d.press(GameDriver.UP, GameDriver.FIRE);
        assertEquals("我想问你一件事。", g.npcManager.dialogText);
        d.nextLine();
        assertEquals("her question", 9, g.state);
        // FIRE on the first row is the good answer.
        d.press(GameDriver.FIRE);
        assertEquals("真的吗?太好了!", g.npcManager.dialogText);
        assertEquals("a tenth petal", 10, g.npcManager.npcData[2][20]);
        assertEquals("ready for a date", 1, g.npcManager.npcData[2][8]);
        d.nextLine();
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(5, g.state);
    }

    @Test
    public void step2SheWaitsInFrontOfTheHouseInTheEvening() {
        // 21:00 is the evening. Arriving in front of the house at (10,10) on map 50 starts the
        // date talk.
        g.hour = 21;
        d.travelTo(50, 10, 10);
        assertEquals("今晚一起散步吧。", g.npcManager.dialogText);
        d.closeDialog();
        assertEquals(5, g.state);
        assertEquals("dating", 1, g.eventFlags[46]);
        assertEquals("the date is done", 2, g.npcManager.npcData[2][8]);
    }

    @Test
    public void step3SheAcceptsTheProposalAndTheWeddingFollows() {
        // Fifty petals make her next talk the proposal.
        g.npcManager.npcData[2][20] = 50;
        d.travelTo(80, 16, 8);
        d.press(GameDriver.UP, GameDriver.FIRE);
        assertEquals("propose or not", 9, g.state);
        d.press(GameDriver.FIRE);
        assertEquals("她答应了我的求婚!", g.npcManager.dialogText);
        d.nextLine();
        // State 12 is the wedding; the farmer is back in play once it ends.
        d.waitForState(12);
        d.waitForState(5);
        assertEquals("married", 3, g.eventFlags[46]);
        // npcData[2][10] becomes 60, the farmhouse map.
        assertEquals("she moves into the house", 60, g.npcManager.npcData[2][10]);
    }
}
