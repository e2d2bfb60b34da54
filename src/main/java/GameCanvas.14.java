import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game canvas: per-frame updates of plants and weeds, key handling, screen and overlay
// drawing, map scrolling, byte-array number encoding and resource release.
public class GameCanvas extends Canvas implements Runnable, GameConstants {

    static final byte borderWidth = 16;
    ImageStore images;
    Player player;
    WorldData menu;
    Farm farm;
    EventEngine battle;
    SoundPlayer menu2;
    int state;
    int level;
    int originX;
    int originY;
    int screenWidth;
    int screenHeight;
    int clipWidth;
    int clipHeight;
    int spacing;
    int tileSize;
    int scrollX;
    int frameCount;
    int playerDir;
    int speed;
    int delay;
    int pauseTimer;
    int ticks;
    int pendingAction;
    int counter;
    boolean hasResult;
    boolean hudDrawn;
    boolean cutscene;
    boolean needsRedraw;
    boolean active;
    boolean initialized2;
    int actionType;
    int bonus;
    boolean gameStarted;
    int actionResult;
    Image backBuffer4;
    Image backBuffer;
    Image imgFont;
    Image imgLogo;
    Image backBuffer2;
    Image cover;
    Image hudBuffer;
    Graphics backGraphics3;
    Graphics backGraphics2;
    Graphics gOverlay;
    Graphics gHud;
    Graphics gSprites;
    Graphics backGraphics;
    Graphics gLogo;
    Image backBuffer3;
    Graphics dialogGraphics;
    byte[][] cellIds;
    short[][] collision;
    int fadeTimer;
    int actionTimer;
    int itemCount;
    byte modeFlag;
    short[][] itemTable2;
    byte difficulty;
    byte[] saveData;
    int frameIndex;
    int day;
    byte[][] deckTiles;
    byte[][][] stageTiles;
    Random random;
    byte[] modes;
    int[] coins;
    int remaining;
    short[][] cardStats;
    byte[] flags3;
    byte[] cursorState;
    int[][] highScores;
    byte markerCount;
    byte[] flags;
    String message2;
    int messageTimer;
    int counter2;
    int rankCount;
    private int[] pixelCache;
    String[] textLines;
    String[] labels;

    public void updatePlants() {
        for (int i = 0; i < this.actionTimer; i++) {
            short plantType = this.itemTable2[i][1];
            int skillId = farm.skillId;
            // With skill 18, slot 8 rises by one with a chance of 4 in 101 (randomInt(100) <= 3),
            // and never past 99.
            if (skillId == 18 && itemTable2[i][8] < 99 && randomInt(100) <= 3) {
                itemTable2[i][8]++;
            }
            if (this.itemTable2[i][2] >= 0 && this.itemTable2[i][2] < 5) {
                // Slot 8 must be nonzero, or this integer division throws ArithmeticException. The
                // bonus shrinks as slot 8 grows. Base 50 with slot 8 = 20 gives 50 + 5000/20/100 =
                // 52, and with slot 8 = 1 it gives 100.
                int growth = this.cardStats[plantType][this.itemTable2[i][2]]
                        + this.cardStats[plantType][this.itemTable2[i][2]] * 100 / this.itemTable2[i][8] / 100;
                if (farm.skillId >= 15 && farm.skillId <= 17) {
                    // Skills 15 to 17 add 20, 40 or 60 percent. Growth 52 with skill 16 becomes 52
                    // + 2080/100 = 72.
                    growth += growth * (20 * (farm.skillId - 14)) / 100;
                }
                // Progress gains twice the growth each update, then modes[3] adds 30, 10 or 50, or
                // takes 20. A stage ends when progress reaches 10000.
                this.itemTable2[i][3] += growth << 1;
                switch (this.modes[3]) {
                    case 0: {
                        itemTable2[i][3] += 30;
                        break;
                    }
                    case 1: {
                        itemTable2[i][3] += 10;
                        break;
                    }
                    case 3: {
                        itemTable2[i][3] += 50;
                        break;
                    }
                    case 4: {
                        itemTable2[i][3] -= 20;
                        break;
                    }
                }
                // The stage advances only while the player is not on this tile in state 3.
                // Otherwise progress stays at or above 10000 and the stage advances on a later
                // update.
                if (this.itemTable2[i][3] >= 10000
                        && (this.player.tileRow != this.collision[i][3] || this.player.tileCol != this.collision[i][4]
                        || this.player.state != 3)) {
                    this.itemTable2[i][3] = 0;
                    this.itemTable2[i][2]++;
                    // Only the loaded map (counter) has its tile refreshed through the player.
                    // Rows for other maps change no tile here.
                    if (this.counter == this.itemTable2[i][0]) {
                        this.player.setTile(this.itemTable2[i][6], this.itemTable2[i][7],
                                this.cellIds[this.itemTable2[i][6]][this.itemTable2[i][7]]);
                    }
                }
            }
            if (this.itemTable2[i][2] >= 0) {
                // Stage 5 and above skip the cell check and add a flat 20 to slot 4; the
                // adjustments below still apply.
                if (this.itemTable2[i][2] >= 5) {
                    final short[] row = this.itemTable2[i];
                    final int slot = 4;
                    row[slot] += 20;
                } else {
                    // && binds tighter than ||. The loaded map reads cellIds, and any other map
                    // reads menu.handleKey for the row's map. A cell value of 100 raises slot 4:
                    // less while player.state is 9, more as slot 8 grows.
                    if (this.counter == this.itemTable2[i][0]
                            && this.cellIds[this.itemTable2[i][6]][this.itemTable2[i][7]] == 100
                            || (this.counter != this.itemTable2[i][0]
                            && this.menu.handleKey[this.itemTable2[i][0]][this.itemTable2[i][6]][this.itemTable2[i][7]] == 100)) {
                        if (this.player.state == 9) {
                            switch (this.modes[3]) {
                                case 0: {
                                    final short[] row = this.itemTable2[i];
                                    final int slot = 4;
                                    row[slot] += 20 + this.itemTable2[i][8] / 3;
                                    break;
                                }
                                case 1: {
                                    final short[] row = this.itemTable2[i];
                                    final int slot = 4;
                                    row[slot] += 15 + this.itemTable2[i][8] / 3;
                                    break;
                                }
                                case 2: {
                                    final short[] row = this.itemTable2[i];
                                    final int slot = 4;
                                    row[slot] += 10 + this.itemTable2[i][8] / 3;
                                    break;
                                }
                                case 4: {
                                    final short[] row = this.itemTable2[i];
                                    final int slot = 4;
                                    row[slot] += 5 + this.itemTable2[i][8] / 3;
                                    break;
                                }
                            }
                        } else {
                            switch (this.modes[3]) {
                                case 0: {
                                    final short[] row = this.itemTable2[i];
                                    final int slot = 4;
                                    row[slot] += 50 + this.itemTable2[i][8] / 2;
                                    break;
                                }
                                case 1: {
                                    final short[] row = this.itemTable2[i];
                                    final int slot = 4;
                                    row[slot] += 40 + this.itemTable2[i][8] / 2;
                                    break;
                                }
                                case 2: {
                                    final short[] row = this.itemTable2[i];
                                    final int slot = 4;
                                    row[slot] += 30 + this.itemTable2[i][8] / 2;
                                    break;
                                }
                                case 4: {
                                    final short[] row = this.itemTable2[i];
                                    final int slot = 4;
                                    row[slot] += 20 + this.itemTable2[i][8] / 2;
                                    break;
                                }
                            }

                        }
                    }
                }
                if (this.cellIds[this.itemTable2[i][6]][this.itemTable2[i][7]] == 101) {
                    final short[] row = this.itemTable2[i];
                    final int slot = 4;
                    row[slot] -= 10;
                }
                switch (this.modes[3]) {
                    case 3: {
                        final short[] row = this.itemTable2[i];
                        final int slot = 4;
                        row[slot] -= 20;
                        break;
                    }
                    case 4: {
                        final short[] row = this.itemTable2[i];
                        final int slot = 4;
                        row[slot] += 20;
                        break;
                    }
                }
                if (farm.skillId == 19) {
                    final short[] row = this.itemTable2[i];
                    final int slot = 4;
                    row[slot] -= 20;
                }
                // Types below 54 are split by 18. type / 18 is compared with the row's map and
                // type % 18 / 4 with modes[1]. Type 40 gives 2 and 1, and each mismatch adds 60 or
                // 15 to slot 4.
                if (this.itemTable2[i][1] < 54) {
                    if (this.itemTable2[i][0] != this.itemTable2[i][1] / 18) {
                        final short[] row = this.itemTable2[i];
                        final int slot = 4;
                        row[slot] += 60;
                    }
                    if (this.itemTable2[i][1] % 18 / 4 != this.modes[1]) {
                        final short[] row = this.itemTable2[i];
                        final int slot = 4;
                        row[slot] += 15;
                    }
                }
                // Clamped so the reductions above never leave slot 4 negative.
                if (this.itemTable2[i][4] < 0) {
                    this.itemTable2[i][4] = 0;
                }
                // Slot 4 at 10000 sets the stage to -1, which stops the stage and slot 4 updates
                // for this row. Slot 5 is still processed below.
                if (this.itemTable2[i][4] >= 10000
                        && (this.player.tileRow != this.collision[i][3]
                        || this.player.tileCol != this.collision[i][4] || this.player.state != 3)) {
                    this.itemTable2[i][2] = -1;
                    if (this.counter == this.itemTable2[i][0]) {
                        this.player.setTile(this.itemTable2[i][6], this.itemTable2[i][7],
                                this.cellIds[this.itemTable2[i][6]][this.itemTable2[i][7]]);
                    }
                }
            }
            // Modes 3 and 4 fill slot 5 by 500 or 200, capped at 10000, and turn cell 100 into 101
            // unless the player stands there in state 3.
            if (this.itemTable2[i][2] >= 0 && (this.modes[3] == 3 || this.modes[3] == 4)) {
                if (this.modes[3] == 3) {
                    final short[] row = this.itemTable2[i];
                    final int slot = 5;
                    row[slot] += 500;
                } else {
                    final short[] row = this.itemTable2[i];
                    final int slot = 5;
                    row[slot] += 200;
                }
                if (this.itemTable2[i][5] >= 10000) {
                    this.itemTable2[i][5] = 10000;
                }
                if ((this.menu.handleKey[this.itemTable2[i][0]][this.itemTable2[i][6]][this.itemTable2[i][7]] == 100
                        || this.cellIds[this.itemTable2[i][6]][this.itemTable2[i][7]] == 100)
                        && (this.player.tileRow != this.collision[i][3]
                        || this.player.tileCol != this.collision[i][4] || this.player.state != 3)) {
                    if (this.counter == this.itemTable2[i][0]) {
                        this.player.setTile(this.itemTable2[i][6], this.itemTable2[i][7], 101);
                    } else {
                        this.menu.handleKey[this.itemTable2[i][0]][this.itemTable2[i][6]][this.itemTable2[i][7]] = 101;
                    }
                }
            }
            // Slot 5 drains only in modes below 3. The drain is the type's rate from cardStats
            // column 5, halved before day 8, plus 40 in mode 0 or 20 in mode 1. At or below 0 the
            // cell returns to 100.
            if (this.itemTable2[i][5] > 0) {
                if (this.modes[3] < 3) {
                    if (this.day < 8) {
                        final short[] row = this.itemTable2[i];
                        final int slot = 5;
                        row[slot] -= this.cardStats[plantType][5] / 2;
                    } else {
                        final short[] row = this.itemTable2[i];
                        final int slot = 5;
                        row[slot] -= this.cardStats[plantType][5];
                    }
                    switch (this.modes[3]) {
                        case 0: {
                            final short[] row = this.itemTable2[i];
                            final int slot = 5;
                            row[slot] -= 40;
                            break;
                        }
                        case 1: {
                            final short[] row = this.itemTable2[i];
                            final int slot = 5;
                            row[slot] -= 20;
                            break;
                        }
                    }
                }
                if (this.itemTable2[i][5] <= 0
                        && (this.player.tileRow != this.collision[i][3]
                        || this.player.tileCol != this.collision[i][4] || this.player.state != 3)) {
                    if (this.counter == this.itemTable2[i][0]) {
                        this.player.setTile(this.itemTable2[i][6], this.itemTable2[i][7], 100);
                    } else {
                        this.menu.handleKey[this.itemTable2[i][0]][this.itemTable2[i][6]][this.itemTable2[i][7]] = 100;
                    }
                }
            }
        }
    }

    public void updateWeeds() {
        for (int i = 0; i < this.fadeTimer; ++i) {
            // The countdown in slot 2 pauses while the player stands on this tile in state 3.
            if (this.player.tileRow != this.collision[i][3] || this.player.tileCol != this.collision[i][4]
                    || this.player.state != 3) {
                final short[] row = this.collision[i];
                final int slot = 2;
                --row[slot];
            }
            // This applies to stage 0 only. Outside modes 3 and 4, slot 5 counts down and cell 101
            // returns to 100 at zero. In those modes cell 100 becomes 101 and slot 5 gains 2 in
            // mode 3 or 1 in mode 4, capped at 80.
            if (this.collision[i][1] == 0) {
                if (this.modes[3] != 3 && this.modes[3] != 4) {
                    if (this.collision[i][5] > 0) {
                        final short[] row = this.collision[i];
                        final int slot = 5;
                        --row[slot];
                    }
                    if ((this.menu.handleKey[this.collision[i][0]][this.collision[i][3]][this.collision[i][4]] == 101
                            || this.cellIds[this.collision[i][3]][this.collision[i][4]] == 101)
                            && this.collision[i][5] <= 0) {
                        if (this.counter == this.collision[i][0]) {
                            this.player.setTile(this.collision[i][3], this.collision[i][4], 100);
                        } else {
                            this.menu.handleKey[this.collision[i][0]][this.collision[i][3]][this.collision[i][4]] = 100;
                        }
                    }
                } else {
                    if (this.menu.handleKey[this.collision[i][0]][this.collision[i][3]][this.collision[i][4]] == 100
                            || this.cellIds[this.collision[i][3]][this.collision[i][4]] == 100) {
                        if (this.counter == this.collision[i][0]) {
                            this.player.setTile(this.collision[i][3], this.collision[i][4], 101);
                        } else {
                            this.menu.handleKey[this.collision[i][0]][this.collision[i][3]][this.collision[i][4]] = 101;
                        }
                    }
                    final short[] row = this.collision[i];
                    final int slot = 5;
                    row[slot] += 5 - this.modes[3];
                    if (this.collision[i][5] >= 80) {
                        this.collision[i][5] = 80;
                    }
                }
            }
            // On expiry the stage advances, slot 5 resets and the countdown restarts at 288. Stage
            // 1 clears the cell to 0, and later stages get a random tile: 1..3 on maps 0 and 1,
            // 2..4 elsewhere.
            if (this.collision[i][2] <= 0) {
                final short[] row = this.collision[i];
                final int slot = 1;
                ++row[slot];
                this.collision[i][5] = 0;
                if (this.collision[i][0] == this.counter) {
                    if (this.collision[i][1] == 1) {
                        this.player.setTile(this.collision[i][3], this.collision[i][4], 0);
                    } else if (this.collision[i][0] <= 1) {
                        this.player.setTile(this.collision[i][3], this.collision[i][4], 1 + this.randomInt(2));
                    } else {
                        this.player.setTile(this.collision[i][3], this.collision[i][4], 2 + this.randomInt(2));
                    }
                } else if (this.collision[i][1] == 1) {
                    this.menu.handleKey[this.collision[i][0]][this.collision[i][3]][this.collision[i][4]] = 0;
                } else if (this.collision[i][0] <= 1) {
                    this.menu.handleKey[this.collision[i][0]][this.collision[i][3]][this.collision[i][4]] = (byte) (1
                            + this.randomInt(2));
                } else {
                    this.menu.handleKey[this.collision[i][0]][this.collision[i][3]][this.collision[i][4]] = (byte) (2
                            + this.randomInt(2));
                }
                this.collision[i][2] = 288;
                // From stage 2 on, the entry is passed to clearMark.
                if (this.collision[i][1] >= 2) {
                    this.player.clearMark(i, this.collision[i][0]);
                    // Stepping i back makes the next pass read index i again after clearMark.
                    --i;
                }
            }
        }
    }

    public void handleKeyAction() {
        if (this.player.state == 4) {
            this.player.handleKey(this.pendingAction);
            // -999 means no pending key. Each branch consumes the key this way so it is not
            // handled twice.
            this.pendingAction = -999;
            return;
        }
        // With flags3[26] == 4, movement is confined to rows 5 through 11. Key 14 interacts on row
        // 5 and sets rewards[10] on row 11.
        if (this.flags3[26] == 4) {
            if (this.player.rewards[10] == 0 && this.player.state != 3) {
                if (isActionKey(12) && this.player.tileRow > 5) {
                    this.player.moveDirection(3);
                } else if (isActionKey(13) && this.player.tileRow < 11) {
                    this.player.moveDirection(2);
                } else if (isActionKey(14)) {
                    if (this.player.tileRow == 5) {
                        this.player.interact();
                    } else if (this.player.tileRow == 11) {
                        this.player.rewards[10] = 1;
                        this.menu2.play(6, false);
                    }
                }
            }
            this.pendingAction = -999;
            return;
        }
        // With flags3[28] == 4, the key must match rewards[7] (0 to 10, 1 to 11, 3 to 12, 2 to
        // 13). A match sets rewards[4] and rewards[13] to 1, and any other of those keys sets them
        // to 2. Only the first answer counts while rewards[4] is 0.
        if (this.flags3[28] == 4) {
            if (this.player.rewards[4] == 0) {
                if ((isActionKey(10) && this.player.rewards[7] == 0)
                        || (isActionKey(11) && this.player.rewards[7] == 1)
                        || (isActionKey(12) && this.player.rewards[7] == 3)
                        || (isActionKey(13) && this.player.rewards[7] == 2)) {
                    this.player.rewards[4] = 1;
                    this.player.rewards[13] = 1;
                    this.player.rewards[10] = 0;
                } else if (isActionKey(10) || isActionKey(11) || isActionKey(12) || isActionKey(13)) {
                    this.player.rewards[4] = 2;
                    this.player.rewards[13] = 2;
                    this.player.rewards[10] = 0;
                }
            }
            this.pendingAction = -999;
            return;
        }
        if (this.player.state == 0 || this.player.state == 1) {
            // Both the game action and the numeric key code (50, 52, 54, 56, 53) are accepted,
            // since keyPressed keeps raw codes for number keys.
            switch (this.pendingAction) {
                case 1:
                case 50: {
                    this.player.moveDirection(0);
                    break;
                }
                case 2:
                case 52: {
                    this.player.moveDirection(3);
                    break;
                }
                case 5:
                case 54: {
                    this.player.moveDirection(2);
                    break;
                }
                case 6:
                case 56: {
                    this.player.moveDirection(1);
                    break;
                }
                case 8:
                case 53: {
                    this.player.interact();
                    this.pendingAction = -999;
                    break;
                }
                case -6: {
                    if (this.gameStarted) {
                        this.showDialog(99, 26, "???");
                    } else {
                        // On map 59 this key is consumed without opening a screen.
                        if (this.counter == 59) {
                            this.pendingAction = -999;
                            return;
                        }
                        this.openScreen(0);
                    }
                    this.pendingAction = -999;
                    break;
                }
                // 42 is the star key code. It saves only before gameStarted is set.
                case 42: {
                    if (!this.gameStarted) {
                        this.saveToRecordStore(true);
                        break;
                    }
                    break;
                }
            }
        }
    }

    public void paintOverlay(final Graphics graphics, final int x, final int y, final int width, final int height,
                             final Graphics graphics2, final int x2, final int y2) {
    }

    public void render(final Graphics gr) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        gr.drawImage(this.backBuffer4, this.originX, this.originY, 20);
        this.hasResult = true;
        gr.setClip(0, 0, this.screenWidth, this.screenHeight + 48);
        this.renderWorld(gr);
        if (this.state != 6) {
            this.renderHud(gr, true);
        }
    }

    public void renderWorld(final Graphics gr) {
        gr.drawImage(this.cover, this.originX, this.originY - 16, 20);
        this.drawClock(gr);
        this.drawDate(gr);
        this.drawStatusIcons(gr);
        this.hudDrawn = false;
    }

    public void renderHud(final Graphics gr, final boolean cutscene) {
        gr.drawImage(this.hudBuffer, this.originX, this.originY + this.clipHeight, 20);
        this.drawHealthBars(gr);
        if (cutscene) {
            this.cutscene = false;
        }
    }

    public void onUnused(final int value) {
    }

    public void updateWeather(final int mode, final boolean redraw) {
        final int weatherType = this.remaining;
        // Days 21..23 are tested first, so they get 4 even though the later branches would give
        // -1. Day 3 gives 2, day 5 gives 4, day 10 gives -1.
        if (this.day >= 21 && this.day < 24) {
            this.remaining = 4;
        } else if (this.day < 2) {
            this.remaining = 1;
        } else if (this.day < 4) {
            this.remaining = 2;
        } else if (this.day < 5) {
            this.remaining = 1;
        } else if (this.day < 6) {
            this.remaining = 4;
        } else {
            this.remaining = -1;
        }
        // The map is redrawn only when the value actually changed.
        if (redraw && weatherType != this.remaining) {
            this.drawMap();
        }
    }

    // Fills the pixel cache with black pixels of the given alpha.
    public void createOverlay(final int width, final int height, final int alpha) {
        // A new array is allocated on every call. Alpha goes in the top byte of ARGB, so alpha 150
        // gives 0x96000000, black at about 59 percent opacity.
        this.pixelCache = new int[width * height];
        for (int i = 0; i < width * height; ++i) {
            this.pixelCache[i] = (alpha << 24 | 0);
        }
    }

    public void renderOverlay(final Graphics gr, final int x, final int y, final int width, final int height) {
        // Overlays draw only for variant 4 or below. remaining 1, 2 and 4 pick alpha 150, 200 or
        // 150, and 80; any other value draws none.
        if (this.menu.variant <= 4) {
            switch (this.remaining) {
                case 1:
                    this.createOverlay(width, height, 150);
                    gr.drawRGB(this.pixelCache, 0, width, x, y, width, height, true);
                    break;
                case 2:
                    if (this.counter < 10) {
                        this.createOverlay(width, height, 200);
                    } else {
                        this.createOverlay(width, height, 150);
                    }
                    gr.drawRGB(this.pixelCache, 0, width, x, y, width, height, true);
                    break;
                case 4:
                    this.createOverlay(width, height, 80);
                    gr.drawRGB(this.pixelCache, 0, width, x, y, width, height, true);
                    break;
            }
        }
        // Markers are drawn once and the count reset, so each must be queued again for the next
        // frame.
        if (this.markerCount > 0) {
            for (int i = 0; i < this.markerCount; ++i) {
                gr.drawImage(this.images.lightFrames[1], this.highScores[i][0], this.highScores[i][1], 20);
            }
            this.markerCount = 0;
        }
    }

    public void scrollMap(final int direction, final int dx, final int dy) {
        this.scrollX -= dx;
        this.frameCount -= dy;
        // The previous frame is shifted by dx, dy and copied back. The newly exposed edge comes
        // from the strip drawn below.
        this.backGraphics2.drawImage(this.backBuffer4, dx, dy, 20);
        this.backGraphics3.drawImage(this.backBuffer, 0, 0, 20);
        switch (direction) {

            case 2: {
                // The incoming strip is drawn once while ticks is 0, then slid in by ticks each
                // step. ticks must be back at 0 before the next scroll, as resetGame sets it.
                if (this.ticks == 0) {
                    for (int i = this.speed; i <= this.pauseTimer; ++i) {
                        // Column delay + 1 lies past the right edge of the view and covers rows
                        // speed..pauseTimer.
                        this.drawCell(this.gHud, this.delay + 1, i, 0, (i - this.speed) * this.tileSize);
                    }
                    this.renderOverlay(this.gHud, 0, 0, this.imgLogo.getWidth(), this.imgLogo.getHeight());
                }
                this.ticks += dx;
                this.backGraphics3.drawImage(this.imgLogo, this.clipWidth + this.ticks, 0, 20);
                break;
            }
            case 3: {
                if (this.ticks == 0) {
                    for (int i = this.speed; i <= this.pauseTimer; ++i) {
                        // Column playerDir - 1 lies left of the view, so the strip enters from
                        // -tileSize.
                        this.drawCell(this.gHud, this.playerDir - 1, i, 0, (i - this.speed) * this.tileSize);
                    }
                    this.renderOverlay(this.gHud, 0, 0, this.imgLogo.getWidth(), this.imgLogo.getHeight());
                }
                this.ticks += dx;
                this.backGraphics3.drawImage(this.imgLogo, -this.tileSize + this.ticks, 0, 20);
                break;
            }
            case 1: {
                if (this.ticks == 0) {
                    for (int i = this.playerDir; i <= this.delay; ++i) {
                        // Row pauseTimer + 1 lies below the view.
                        this.drawCell(this.gOverlay, i, this.pauseTimer + 1, (i - this.playerDir) * this.tileSize, 0);
                    }
                    this.renderOverlay(this.gOverlay, 0, 0, this.imgFont.getWidth(), this.imgFont.getHeight());
                }
                this.ticks += dy;
                this.backGraphics3.drawImage(this.imgFont, 0, this.clipHeight + this.ticks, 20);
                break;
            }
            case 0: {
                if (this.ticks == 0) {
                    for (int i = this.playerDir; i <= this.delay; ++i) {
                        // Row speed - 1 lies above the view, so the strip enters from -tileSize.
                        this.drawCell(this.gOverlay, i, this.speed - 1, (i - this.playerDir) * this.tileSize, 0);
                    }
                    this.renderOverlay(this.gOverlay, 0, 0, this.imgFont.getWidth(), this.imgFont.getHeight());
                }
                this.ticks += dy;
                this.backGraphics3.drawImage(this.imgFont, 0, -this.tileSize + this.ticks, 20);
                break;
            }
        }
        this.hasResult = true;
    }

    protected void keyPressed(final int keyCode) {
        this.itemCount = keyCode;
        // Star, pound and digit keys (codes 35 and up), both soft-key codes and keys without a
        // game action keep their raw code. Handlers must accept either form, which is why
        // handleKeyAction pairs 1 with 50, 2 with 52 and so on.
        if (keyCode == -6 || keyCode == -7 || this.getGameAction(keyCode) <= 0
                || keyCode >= 35) {
            this.pendingAction = keyCode;
        } else {
            this.pendingAction = this.getGameAction(keyCode);
        }
        this.difficulty = 1;
        // While actionResult is non-negative, every key except pound (35) is discarded outside
        // state 6.
        if (this.actionResult >= 0 && this.pendingAction != 35 && this.state != 6) {
            this.pendingAction = -999;
        }
        // Pound while actionResult is 0..4 ends the sequence. It closes screen 10, restores state
        // 4, resets the player offsets and runs event 84.
        if (this.actionResult >= 0 && this.actionResult <= 4 && this.pendingAction == 35) {
            if (this.state == 10) {
                this.closeScreen();
            }
            if (this.player.state == 4) {
                this.restoreScene();
            }
            this.flags[0] = -1;
            this.battle.dialogNext = 0;
            this.actionResult = 10;
            this.actionResult = -1;
            this.cutscene = true;
            this.hudDrawn = true;
            this.pendingAction = -999;
            this.player.offsetX = 0;
            this.player.offsetY = 0;
            this.battle.runEvent(84);
            this.player.state = 0;
            if (this.counter != 60) {
                this.battle.loadAnimation(127);
            } else {
                this.showDialog(14, 30, "");
            }
        }
        // resetGame runs on pound only while flags3[2] is 1, and resetGame clears that flag.
        if (this.flags3[2] == 1 && this.pendingAction == 35) {
            this.resetGame();
        }
        if (this.initialized2) {
            if (this.isActionKey(12) || this.isActionKey(13)) {
                final byte[] cursorState = this.cursorState;
                final int slot = 1;
                // cursorState[1] toggles between 0 and 1.
                cursorState[slot] = (byte) ((cursorState[slot] + 1) % 2);
            } else if (this.isActionKey(14)) {
                // Key 14 closes only when choice 1 is selected; -7 always closes.
                if (this.cursorState[1] != 0) {
                    this.initialized2 = false;
                }
            } else if (this.pendingAction == -7) {
                this.initialized2 = false;
            }
            this.pendingAction = -999;
            return;
        }
        if (this.active) {
            if (this.isActionKey(12) || this.isActionKey(13)) {
                final byte[] cursorState2 = this.cursorState;
                final int slot = 1;
                cursorState2[slot] = (byte) ((cursorState2[slot] + 1) % 2);
            } else if (this.isActionKey(14)) {
                switch (this.bonus) {
                    case 0: {
                        // Choice 0 moves bonus to 1, and any other choice closes and requests a
                        // HUD redraw.
                        if (this.cursorState[1] == 0) {
                            this.rankCount = 1;
                            this.bonus = 1;
                            break;
                        }
                        this.hudDrawn = true;
                        this.cutscene = true;
                        this.active = false;
                        this.cursorState[1] = 0;
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        this.active = false;
                        this.cursorState[1] = 0;
                        if (this.bonus == 2 && this.actionType == 0) {
                            this.closeScreen();
                            this.showDialog(3, 32, "");
                            break;
                        }
                        break;
                    }
                }
            } else if (this.pendingAction == -7 && this.bonus != 1) {
                this.active = false;
                this.cursorState[1] = 0;
                if (this.bonus == 2 && this.actionType == 0) {
                    this.closeScreen();
                    this.showDialog(3, 32, "");
                }
            }
            this.pendingAction = -999;
        }
    }

    protected void keyReleased(final int keyCode) {
        // difficulty is 1 only between a press and its release. The release drops a key not yet
        // consumed, and 3 keeps a second release from clearing again.
        if (this.difficulty == 1) {
            this.pendingAction = -999;
            this.difficulty = 3;
        }
        if (this.state == 16) {
            this.pendingAction = -999;
        }
    }

    public void releaseResources() {
        this.images.tileFrames = null;
        this.images.qFrames = null;
        this.images.chFrames = null;
        this.images.kFrames = null;
        this.images.upImage = null;
        this.images.titleFrames = null;
        this.images.lightFrames = null;
        this.images.skillImage = null;
        this.images.gaFrames = null;
        this.images.miniFrames = null;
        this.player = null;
        this.menu = null;
        this.backBuffer3 = null;
        this.hudBuffer = null;
        this.cover = null;
        this.backBuffer2 = null;
        this.imgLogo = null;
        this.imgFont = null;
        this.backBuffer = null;
        this.backBuffer4 = null;
        this.dialogGraphics = null;
        this.gLogo = null;
        this.backGraphics = null;
        this.gSprites = null;
        this.gHud = null;
        this.gOverlay = null;
        this.backGraphics2 = null;
        this.backGraphics3 = null;
        // player and menu are null from here until set again, so any use of them in between throws
        // NullPointerException.
        this.initBackground();
    }

    // Returns a random value from 0 to max inclusive.
    public int randomInt(final int max) {
        // Taking the remainder by max + 1 makes randomInt(2) yield 0, 1 or 2. Callers that add 1
        // or 2 to it therefore get 1..3 or 2..4.
        return Math.abs(this.random.nextInt()) % (max + 1);
    }

    public void showDialog(final int specialId, final int textId, final String text) {
        this.battle.dialogOptions = null;
        // level keeps the state to return to after dialog state 6.
        this.level = this.state;
        this.state = 6;
        this.battle.flags[0] = 0;
        // specialId is 1-based. npcData[specialId - 1][9] is set to 1 before triggering, so the
        // affection trigger fires at most once per NPC.
        if (this.flags3[46] <= 1 && this.battle.isSpecialId(specialId) && this.battle.npcData[specialId - 1][9] <= 0) {
            this.battle.npcData[specialId - 1][9] = 1;
            this.battle.triggerAffection(specialId - 1);
        }
        final byte[] saveData = this.saveData;
        final int slot = 0;
        // saveData[0] drops by one per dialog. As a byte it wraps from -128 to 127.
        --saveData[slot];
        this.battle.startTalk(specialId, textId, text);
        this.cutscene = true;
    }

    public void showInfo(final int spot, final String dialogText, final String dialogOptions) {
        this.battle.dialogOptions = null;
        this.level = this.state;
        this.state = 6;
        this.battle.pendingSpot = -1;
        this.battle.dialogNext = 0;
        this.battle.dialogText = dialogText;
        this.battle.dialogOptions = dialogOptions;
        (this.battle.dialogState = new int[9])[0] = 0;
        this.battle.dialogState[3] = 0;
        this.battle.dialogState[7] = spot;
        this.battle.skipIndex = -1;
        this.battle.buildDialogImage(spot, "");
        this.player.setIcon(spot - 1, 0);
        this.cutscene = true;
    }

    /**
     * Big-endian: 0x12345678 is stored as 12 34 56 78 at offset..offset + 3. The buffer needs
     * offset + 3 in range.
     */
    public void writeIntBE(final byte[] buffer, final int value, final int offset) {
        buffer[offset] = (byte) (value >> 24 & 0xFF);
        buffer[offset + 1] = (byte) (value >> 16 & 0xFF);
        buffer[offset + 2] = (byte) (value >> 8 & 0xFF);
        buffer[offset + 3] = (byte) (value & 0xFF);
    }

    public int readIntBE(final byte[] buffer, final int offset) {
        // Masking each byte with 0xFF stops sign extension. Without it, a byte 0x80 would set
        // every higher bit.
        return (buffer[offset] & 0xFF) << 24 | (buffer[offset + 1] & 0xFF) << 16 | (buffer[offset + 2] & 0xFF) << 8
                | (buffer[offset + 3] & 0xFF);
    }

    /**
     * Little-endian: 0x12345678 is stored as 78 56 34 12.
     */
    public void writeIntLE(final byte[] buffer, final int value, final int offset) {
        buffer[offset + 3] = (byte) (value >> 24 & 0xFF);
        buffer[offset + 2] = (byte) (value >> 16 & 0xFF);
        buffer[offset + 1] = (byte) (value >> 8 & 0xFF);
        buffer[offset] = (byte) (value & 0xFF);
    }

    public int readIntLE(final byte[] buffer, final int offset) {
        return (buffer[offset + 3] & 0xFF) << 24 | (buffer[offset + 2] & 0xFF) << 16 | (buffer[offset + 1] & 0xFF) << 8
                | (buffer[offset] & 0xFF);
    }

    public void writeShortBE(final byte[] buffer, final short value, final int offset) {
        buffer[offset] = (byte) (value >> 8 & 0xFF);
        buffer[offset + 1] = (byte) (value & 0xFF);
    }

    public short readShortBE(final byte[] buffer, final int offset) {
        // The short cast restores the sign, so bytes FF FF read back as -1.
        return (short) ((buffer[offset] & 0xFF) << 8 | (buffer[offset + 1] & 0xFF));
    }

    public void writeShortLE(final byte[] buffer, final short value, final int offset) {
        buffer[offset + 1] = (byte) (value >> 8 & 0xFF);
        buffer[offset] = (byte) (value & 0xFF);
    }

    public short readShortLE(final byte[] buffer, final int offset) {
        return (short) ((buffer[offset + 1] & 0xFF) << 8 | (buffer[offset] & 0xFF));
    }

    public void showNotice(final String message2, final int soundOffset) {
        this.message2 = message2;
        // The notice lasts 20 ticks. The sound id is 9 plus soundOffset.
        this.messageTimer = 20;
        this.menu2.play(9 + soundOffset, false);
    }

    public void plantSeed(final int cost) {
        final int emptySlot;
        // The seed goes into the first empty deck slot, the cost is deducted and the source is
        // marked -1. With no empty slot, only the notice plays and no coins are taken.
        if ((emptySlot = this.player.findEmptySlot()) >= 0) {
            this.deckTiles[emptySlot][0] = this.stageTiles[this.cursorState[4]][this.cursorState[2]][0];
            this.deckTiles[emptySlot][1] = this.stageTiles[this.cursorState[4]][this.cursorState[2]][1];
            final int[] coins = this.coins;
            final int slot = 0;
            coins[slot] -= cost;
            this.stageTiles[this.cursorState[4]][this.cursorState[2]][0] = -1;
        } else {
            this.showNotice("\u79cd\u5b50\u6570\u91cf\u5df2\u6ee1.", 0);
        }
    }

    public void resetGame() {
        // State 5 with ticks 0 and pendingAction cleared means the first update after a reset
        // starts from a fresh scroll and no stale key.
        this.state = 5;
        this.battle.dialogOptions = null;
        this.battle.animationScript = null;
        this.battle.dialogNext = 0;
        this.battle.placeNpc(0, -1, 0, 0);
        this.battle.placeNpc(1, -1, 0, 0);
        this.battle.resetNpcPosition(2);
        this.battle.resetNpcPosition(3);
        this.battle.resetNpcPosition(4);
        this.battle.resetNpcPosition(5);
        this.battle.resetNpcPosition(18);
        this.battle.resetNpcPosition(19);
        this.battle.resetNpcPosition(20);
        this.flags3[2] = 0;
        this.battle.runEvent(15);
        this.battle.runEvent(16);
        this.pendingAction = -999;
        this.flags[0] = -1;
        this.flags[3] = 0;
        this.battle.activateMap(this.counter);
        this.counter2 = -1;
        this.hudDrawn = true;
        this.player.offsetX = 0;
        this.player.offsetY = 0;
        this.player.nextState = this.player.pickAction();
        this.player.state = 0;
        this.ticks = 0;
        this.battle.portraitImage = null;
    }
}
