import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * In town (map 51) NPC 17 gives a toy map (bag item 80); looking closer (popup 70, page 43) makes
 * it the real treasure map (item 83), which the bag then shows as talk 561.
 */
public class TreasureMapTest {
    @Test
    public void aToyMapLookedAtCloselyIsATreasureMap() {
        GameDriver d = GameDriver.newGame();
        GameCanvas g = d.game;
        d.travelTo(51, 10, 9);
        // DOWN turns the farmer toward NPC 17 and FIRE talks to it.
        d.press(GameDriver.DOWN, GameDriver.FIRE);
        assertEquals("这张玩具地图送给你。", g.npcManager.dialogText);
        d.nextLine();
        d.waitForState(9);
        // The gift lands in the first bag slot.
        assertEquals("a toy map", 80, g.inventory[0][0]);
        d.press(GameDriver.FIRE);
        // FIRE on the popup takes the first option, which replaces the item in that same slot.
        assertEquals("the treasure map", 83, g.inventory[0][0]);
        // The bag tab, its first slot.
        d.press(GameDriver.SOFT_LEFT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.FIRE);
        assertEquals("这是一张藏宝图。", g.npcManager.dialogText);
        d.closeDialog();
    }
}
