import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas for the title, menu and slot screens. It is started on its own thread in the
 * constructor, and painting advances the animation.
 */
public class GameCanvas extends Canvas implements Runnable, GameConstants
{
    Midlet midlet;
    ImageBank images;
    SoundPlayer2 menu2;

    boolean initialized = false;

    boolean paused = false;

    int slot;

    int state;

    int originX, originY;

    int screenWidth, screenHeight;

    int clipWidth, clipHeight;

    int columns, frame2;

    int dialogX, dialogY;

    int tileSize;

    int cellWidth, cellHeight;

    int frameCount;

    // -999 means no key is pending
    int pendingAction = -999;

    boolean barDrawn;

    boolean active2;

    boolean bannerShown;

    boolean inSlotMenu;

    boolean inConfirm;

    boolean needsRedraw;

    int actionResult = -1;

    Image backBuffer4;

    Image backBuffer, imgFont, cover;

    Graphics backGraphics3, backGraphics2, gOverlay;

    Image backBuffer3;

    Graphics dialogGraphics;

    Thread gameThread;

    public Display display;

    /**
     * Five option bytes kept as record 1 of "TF2_Option". The defaults are 3, 3, 4, 0, 3.
     */
    byte[] delayTable = new byte[5];

    byte tag = 0;

    byte[][] saveSlots;

    byte difficulty = 0;

    int frameTimer = 0;

    int day = 6;

    byte[][][] codexEntries;

    Font font2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    int fontHeight = font.getHeight();

    /**
     * 19 less the font height; a 15-pixel font gives 4.
     */
    int fontHeight2 = 19-fontHeight;

    Random random = new Random();
    int hudX;
    int hudOffset;

    boolean compactLayout;

    byte[] modes = new byte[8];

    short[] shortData = new short[0];

    int[] coins = new int[6];

    byte[][] grid = new byte[30][3];

    int lastHour = -1;

    int frame;

    byte[] flags3 = new byte[47];

    byte[] cursorState = new byte[5];

    /**
     * Allocated with 7 bytes in beginTransition and null before that, so the menu painting and key
     * handling that index it must not run earlier. Index 0 is the menu entry 0..4, 1 the pending
     * scroll -1/0/+1, 3 the slot menu step, 4 the slot 0..2, and 5 and 6 two-way choices.
     */
    byte[] audioBuf;

    byte[] auxBuf = new byte[]{-20,6,2,-20};

    int[][] highScores = new int[10][2];
    byte markerCount = 0;

    byte[] buffer = new byte[2];

    byte[] dataB = new byte[362];

    byte[] flags = new byte[4];

    byte[] dataD = new byte[30];

    int animFrame;

    int colsDone;

    int bonus2 = -1;

    int count = 0;

    int counter2 = -1;

    String[] messages = new String[10];
    int[] costs = new int[10];

    public boolean fastMode = false;

    public int[] colorTable = new int[5];

    byte[] defaultTiles = new byte[] { 79,99,61,77,71,65,59,61};

    public int animFrame2 = 0;

    String[] choices = new String[]{"举起来!","放下!","不要举起来!","不要放下!","举起","放下","不要举起","不要放下","不要动"};

    int[] buttonCoords = new int[] { 112, 5, 24, 25, 46, 25, 68, 25, 90, 25, 112, 25, 68, 47, 90, 47, 112, 47};
    String[] buttonLabels = new String[] { "\u50a8\u5b58", "\u8bfb\u53d6", "\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u4e3b\u83dc\u5355"};
    String[] labels = new String[] { "春", "夏", "秋", "冬"};
    String[] fishNames = new String[] {
        "\u81ed\u6ce5\u9cc5", "\u70ed\u4e4e\u4e4e\u7684\u51b0\u9c7c", "\u5e72\u5df4\u5df4\u7684\u9ca4\u9c7c", "\u7cbe\u529b\u9cd7\u9c7c", "\u9ca4\u9c7c",
        "\u5c0f\u9cab\u9c7c", "\u81ed\u867e", "\u80d6\u4e4e\u4e4e\u7684\u76d8\u9c7c", "\u95ea\u5149\u7684\u91d1\u67aa\u9c7c", "\u8d2a\u5403\u7684\u9ca8\u9c7c",
        "\u5243\u5200\u9cb6\u9c7c", "\u6591\u9cdc\u9c7c", "\u5f39\u6d82\u9c7c", "\u51f6\u6076\u7684\u7435\u7436\u9c7c", "\u75af\u72c2\u7684\u4e4c\u9ce2"
    };
    String[] itemNames = new String[] { "幸运奖券", "", "", "", "", "玩具地图", "杰克的藏宝图", "珍珠项链", "真的藏宝图" };
    String[] cardLabels = new String[] { "牛奶", "鸡蛋", "羊毛" };
    int[] prices = new int[] { 1500, 800, 5000 };
    String[] creditNames = new String[] { "PM / Program", "Dana Pike", "Main Design", "Sam Holt", "Sub / Interface Design", "Robin Vale", "Scenario", "Northwind Studio", "Kite Works", "Northwind Studio, The Boss", "Q/A", "Example Games Q/A Team", "", "", "Special Thanks", "You" };

    public GameCanvas(Midlet midlet2) {
        display = Display.getDisplay(midlet2);
        setFullScreenMode(true);
        midlet = midlet2;
        // menu2 has to exist before loadOptions, which calls its applyVolume. The thread starts
        // last so run() sees every field set.
        images = new ImageBank(this);
        menu2 = new SoundPlayer2(this);
        loadOptions();
        this.state = 0;
        this.animFrame = 0;
        if ( gameThread == null ) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public void loadOptions() {
        try {
            // Any failure to read record 1, including a missing store, falls back to the defaults
            // below and writes them back.
            RecordStore rs = RecordStore.openRecordStore("TF2_Option",false);
            delayTable = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception ex) {
            delayTable[0] = 3;
            delayTable[1] = 3;
            delayTable[2] = 4;
            delayTable[3] = 0;
            delayTable[4] = 3;
            saveOptions();
        }
        // Volume is applied on both paths, from stored or default options.
        menu2.applyVolume();
    }

    /**
     * Any failure here is swallowed, and the options then live only in memory.
     */
    public void saveOptions() {
        try {
            RecordStore rs;
            // A store that already has records is deleted and recreated, so the options always
            // land in a fresh store where addRecord returns id 1, the id loadOptions reads.
            if((rs = RecordStore.openRecordStore("TF2_Option", true)).getNumRecords() >= 1) {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore("TF2_Option");
                rs = RecordStore.openRecordStore("TF2_Option", true);
            }
            rs.addRecord(delayTable, 0, delayTable.length);
            rs.setRecord(1, delayTable, 0, delayTable.length);

            rs.closeRecordStore();
        } catch (Exception e) {}
    }

    public void computeLayout() {
        tileSize = 16;
        screenWidth = getWidth();
        // 48 pixels of height are kept out of the tile area.
        screenHeight = getHeight() - 48;

        // hudX centres a 176-pixel strip. From width 200 up, hudOffset centres 186 pixels instead,
        // so width 240 gives hudX 32 and hudOffset 27.
        hudX = (screenWidth - 176) / 2;

        hudOffset = (screenWidth - 176) / 2;

        if (screenWidth >= 200) {
            compactLayout = true;
            hudOffset = (screenWidth - 186) / 2;
        }

        // The leftover after whole 16-pixel tiles is split evenly, and the grid starts 16 pixels
        // lower. Width 176 and height 208 give screenHeight 160, originX 0, originY 16, 11
        // columns, 10 rows and a clip of 176 by 160.
        originX = screenWidth % tileSize / 2;
        originY = screenHeight % tileSize / 2 + 16;
        columns = screenWidth / tileSize;
        frame2 = screenHeight / tileSize;
        clipWidth = columns * tileSize;
        clipHeight = frame2 * tileSize;
        cellWidth = 20;
        cellHeight = 20;
    }

    /**
     * Builds the title scene once. backBuffer4 holds the foreground, placed per width tier (320,
     * 240, smaller), and backBuffer holds a 96-pixel band of 16-pixel tiles.
     */
    public void initBackground() {
        animOffsets = new int[11];
        int w = getWidth();
        int h = getHeight();
        images.loadTitle(1, w, h);

        if (w >= 320) {
            backBuffer4 = Image.createImage(w,188);
            backBuffer = Image.createImage(w,96);
            backGraphics3 = backBuffer4.getGraphics();
            backGraphics3.setFont(font);
            backGraphics2 = backBuffer.getGraphics();
            backGraphics2.setFont(font);
            backGraphics3.drawImage(images.titleFrames[0], (w - 320) / 2, 0, 20);
            animOffsets[0] = h - 188;
            animOffsets[1] = animOffsets[0] - 96;
            animOffsets[5] = 4;
            animOffsets[6] = 118;
        } else if (w >= 240) {
            backBuffer4 = Image.createImage(w, 210);
            backBuffer = Image.createImage(w, 96);
            backGraphics3 = backBuffer4.getGraphics();
            backGraphics3.setFont(font);
            backGraphics2 = backBuffer.getGraphics();
            backGraphics2.setFont(font);
            backGraphics3.drawImage(images.titleFrames[0], 0, 0, 20);
            animOffsets[0] = h - 210;
            animOffsets[1] = animOffsets[0] - 96;
            animOffsets[5] = 17;
            animOffsets[6] = 80;
        } else {
            backBuffer4 = Image.createImage(w, 150);
            backBuffer = Image.createImage(w, 96);
            backGraphics3 = backBuffer4.getGraphics();
            backGraphics3.setFont(font);
            backGraphics2 = backBuffer.getGraphics();
            backGraphics2.setFont(font);
            backGraphics3.drawImage(images.titleFrames[0], w / 2, 0, 17);
            animOffsets[0] = h - 150;
            animOffsets[1] = animOffsets[0] - 96;
            animOffsets[5] = 2;
            animOffsets[6] = 40;
        }

        animOffsets[1] += getHeight() - animOffsets[0] - 130;
        // Both lines add h - animOffsets[0] - 130, and [1] must be adjusted before [0] changes so
        // the 96-pixel gap survives. Whatever the width tier, [0] ends at h - 130 and [1] at h -
        // 226; h = 320 gives 190 and 94.
        animOffsets[0] += getHeight() - animOffsets[0] - 130;

        for (int x = 0; x < w; x+= 16) {
            backGraphics2.drawImage(images.titleFrames[2], x, 0, 20);
        }

        state = 1;
        animFrame = 0;
        menu2.play(0, true);
        animOffsets[3] = 110;
        animOffsets[4] = 246;
        animOffsets[7] = animOffsets[0] + 10;
        animOffsets[9] = animOffsets[6] - 40;
        animOffsets[10] = animOffsets[7] + 15;

        // frames aliases images.titleFrames, so both nulls clear slots 0 and 2 of that array.
        // Those images are already baked into the buffers and are not drawn again.
        Image[] frames = images.titleFrames;
        images.titleFrames[2] = null;
        frames[0] = null;
    }

    public void paintTitle(Graphics graphics)
    {
        // animOffsets[8] runs 0..3, so 4 + animOffsets[8] / 2 alternates titleFrames[4] and [5],
        // each for two paints.
        animOffsets[8] = (animOffsets[8] + 1) % 4;
        // Any key skips the intro. The sprite is moved onto its target and animOffsets[6] is set
        // to -150, so all three tests below hold and beginTransition runs in this same paint.
        if (pendingAction != -999) {
            animOffsets[10] = animOffsets[5] + 68;
            animOffsets[9] = (getWidth() - 115) / 2 - 10;
            animOffsets[6] = -150;
            pendingAction = -999;
        }
        if ( animOffsets[1] > 0 ) {
            graphics.setColor(0x4499FF);
            graphics.fillRect(0, 0, getWidth(), animOffsets[1]);
        }
        graphics.drawImage(backBuffer, 0, animOffsets[1], 20);
        graphics.drawImage(backBuffer4, 0, animOffsets[0], 20);

        // The three clouds wrap modulo 166 + width and are drawn 116 pixels to the left, so x
        // spans -116 to width + 49. The start values 0, 110 and 246 stagger them.
        animOffsets[2] = (animOffsets[2] + 1) % (166 + getWidth());
        animOffsets[3] = (animOffsets[3] + 1) % (166 + getWidth());
        animOffsets[4] = (animOffsets[4] + 1) % (166 + getWidth());
        graphics.drawImage(images.titleFrames[3], animOffsets[2] - 116, animOffsets[1] + 68, 20);
        graphics.drawImage(images.titleFrames[3], animOffsets[3] - 116, animOffsets[1] + 22, 20);
        graphics.drawImage(images.titleFrames[3], animOffsets[4] - 116, animOffsets[1] + 60, 20);
        graphics.drawImage(images.titleFrames[6], getWidth() / 2, animOffsets[5], 17);
        graphics.drawImage(images.titleFrames[4 + animOffsets[8] / 2], animOffsets[9], animOffsets[10], 20);
        if (animOffsets[10] <= animOffsets[5] + 68 && animOffsets[9] <= (getWidth() - 115) / 2 - 10 && (animOffsets[6] + 149) < 0) {
            beginTransition();
        } else if ( animFrame >= 40 ) {
            animFrame--;
        }
        graphics.drawImage(images.titleFrames[7], getWidth() / 2, getHeight() - 30, 1 | Graphics.TOP);
        graphics.drawImage(images.titleFrames[8], getWidth() / 2, getHeight() - 20, 1 | Graphics.TOP);
        graphics.setColor(0xFFFF00); // Yellow color for text
        graphics.drawString("请按任意键开始", getWidth() / 2, getHeight() - 65 + fontHeight2, Graphics.TOP | Graphics.HCENTER );
        // Drawn twice, one pixel apart, to thicken the text.
        graphics.drawString("请按任意键开始", getWidth() / 2 - 1, getHeight() - 65 + fontHeight2, Graphics.TOP | Graphics.HCENTER);
    }

    public void beginTransition() {
        // The sky fill and both buffers are flattened into one full-screen image so the buffers
        // can be freed. Later paints blit only imgFont.
        imgFont = Image.createImage(getWidth(), getHeight());
        gOverlay = imgFont.getGraphics();
        gOverlay.setFont(font);

        if ( animOffsets[1] > 0 ) {
            gOverlay.setColor(0x4499FF);
            gOverlay.fillRect(0, 0, getWidth(), animOffsets[1]);
        }

        gOverlay.drawImage(backBuffer, 0, animOffsets[1], 20);
        gOverlay.drawImage(backBuffer4, 0, animOffsets[0], 20);
        backBuffer = null; backBuffer4 = null;
        backGraphics2 = null; backGraphics3 = null;
        state = 2;
        animFrame = 0;
        images.titleFrames[1] = null;
        originX = (getWidth() - 115) / 2;
        originY = animOffsets[5] + 70;
        images.loadTitle(2, getWidth(), getHeight());

        audioBuf = new byte[7];
        // Centres a 176 by 202 dialog.
        dialogX = (getWidth() - 176) / 2;
        dialogY = (getHeight() - 202) / 2;
    }

    public void paintTransition(Graphics graphics) {
        if (state == 2) {
            graphics.drawImage(imgFont, 0, 0, 20);

            animOffsets[2] = (animOffsets[2] + 1) % (166 + getWidth());
            animOffsets[3] = (animOffsets[3] + 1) % (166 + getWidth());
            animOffsets[4] = (animOffsets[4] + 1) % (166 + getWidth());
            animOffsets[8] = (animOffsets[8] + 1) % 4;

            graphics.drawImage(images.titleFrames[3], animOffsets[2] - 116, animOffsets[1] + 68, 20);
            graphics.drawImage(images.titleFrames[3], animOffsets[3] - 116, animOffsets[1] + 22, 20);
            graphics.drawImage(images.titleFrames[3], animOffsets[4] - 116, animOffsets[1] + 60, 20);
            graphics.drawImage(images.titleFrames[6], getWidth() / 2, animOffsets[5], 17);
            graphics.drawImage(images.titleFrames[4 + animOffsets[8] / 2], animOffsets[9], animOffsets[10], 20);

            if (pendingAction != -999) {
                // Keys that arrive while a scroll is pending (audioBuf[1] != 0) are dropped, not
                // queued.
                if (audioBuf[1] == 0)
                    handleKey();
                pendingAction = -999;
            }

            if ( state == 2 && !inSlotMenu ) {
                graphics.drawImage(images.miniFrames[0], originX, originY, 20);
                paintMenuCursor(graphics);
                graphics.drawImage(images.miniFrames[2 + (((animOffsets[8] / 2) << 1))], originX + 58, originY + 30, 33);
                graphics.drawImage(images.miniFrames[3 + (((animOffsets[8] / 2) << 1))], originX + 58, originY + 96, 17);
            }
        }
    }

    public void paintMenuCursor(Graphics graphics) {
        int side = 1;
        int rows = 4;
        // colorTable lists the five menu entries in ring order with the selected one at position
        // 2. For audioBuf[0] = 0 it is {3, 4, 0, 1, 2}.
        colorTable[0] = (audioBuf[0] + 3) % 5;
        colorTable[1] = (audioBuf[0] + 4) % 5;
        colorTable[2] = audioBuf[0];
        colorTable[3] = (audioBuf[0] + 1) % 5;
        colorTable[4] = (audioBuf[0] + 2) % 5;

        // audioBuf[1] is the pending scroll. +1 draws rows 1..4 and -1 draws rows 0..3, each
        // shifted 11 pixels the matching way, giving one half-step frame. 0 draws rows 1..3 at
        // rest, which centres the selection.
        if (audioBuf[1] > 0) {
            rows = 4;
            side = 1;
        } else if (audioBuf[1] < 0) {
            rows = 4;
            side = 0;
        } else {
            rows = 3;
        }

        graphics.setClip(originX + 20, originY + 30, 75, 66);
        for (int row = 0; row < rows; row++) {
            graphics.drawImage(images.miniFrames[1], originX + 20, originY + 31 + row * 21 - audioBuf[1] * 11 - (1 - side) * 21, 20);
            // Only the centre row at rest can match audioBuf[0], so only it gets the highlighted
            // image.
            if ( audioBuf[1] == 0 && colorTable[side + row] == audioBuf[0] ) {
                graphics.drawImage(images.miniFrames[11 + colorTable[side + row]], originX + 58, originY + 42 + row * 21 - audioBuf[1] * 11 - (1 - side) * 21, 3);
            } else {
                graphics.drawImage(images.miniFrames[6 + colorTable[side + row]], originX + 58, originY + 42 + row * 21 - audioBuf[1] * 11 - (1 - side) * 21, 3);
            }
        }
        graphics.setClip(0, 0, getWidth(), getHeight());

        // The index moves and the scroll flag clears only after the half-step frame is drawn, and
        // the index wraps within 0..4.
        if (audioBuf[1] < 0) {
            audioBuf[0]--;
            if (audioBuf[0] < 0) {
                audioBuf[0] = 4;
            }
            audioBuf[1] = 0;
        } else if (audioBuf[1] > 0) {
            audioBuf[0]++;
            if (audioBuf[0] > 4) {
                audioBuf[0] = 0;
            }
            audioBuf[1] = 0;
        }
    }

    public void handleHelpKey() {
        if (isActionKey(14) || pendingAction == -7) {
            fastMode = false;
        }
        pendingAction = -999;
    }

    public void handleKey()
    {
        // Open dialogs are checked in this order, and each of the first four consumes the key.
        if (active2) {
            handleKeys();
            return;
        }
        if (bannerShown) {
            handleLoadDialog();
            return;
        }
        if (inSlotMenu) {
            handleSlotMenu();
            return;
        }
        if (needsRedraw) {
            handleHelpDialog();
            return;
        }
        if (inConfirm)
            handleConfirmDialog();

        // Key 10 scrolls one entry back and key 11 one entry forward. The move itself happens in
        // paintMenuCursor.
        if (isActionKey(10)) {
            audioBuf[1] = -1;
            return;
        }
        if (isActionKey(11)) {
            audioBuf[1] = 1;
        } else if (isActionKey(14) || isActionKey(15)) {
            switch (audioBuf[0])
            {
            case 0:
                loadSaveSlots();
                break;
            case 1:
                cursorState[2] = 0;
                showHelp();
                break;
            case 2:
                showMainMenu();
                break;
            case 3:
                showTitle();
                 break;
            case 4:
                ((MIDlet) (midlet)).notifyDestroyed();
                selectSlot(0);
                break;
            case 5:
                selectSlot(1);
                break;
            case 6:
                selectSlot(2);
                break;
            }
        }
    }

    public void handleHelpDialog()
    {
        if (isActionKey(12) || isActionKey(13)) {
            // cursorState[1] is the page. On page 0, keys 12/13 toggle cursorState[2], on page 2
            // they toggle cursorState[3], and page 1 ignores them.
            if ( cursorState[1] == 0 ) {
                cursorState[2] = (byte) ((cursorState[2] + 1) % 2);
            } else if ( cursorState[1] == 2 ) {
                cursorState[3] = (byte) ((cursorState[3] + 1) % 2);
            }
        } else if (isActionKey(14)) {
            // Confirming option 0 on page 0 loads the best score and goes to page 1. Any other
            // confirm closes the dialog and drops its images.
            if ( cursorState[2] == 0 && cursorState[1] == 0 ) {
                rankCount = 0;
                seedValue = loadBestScore();
                cursorState[1] = 1;
            } else {
                needsRedraw = false;
                images.menuFrames = null;
                backBuffer3 = null;
                dialogGraphics = null;
                cursorState[1] = 0;
            }
        } else if (pendingAction == -7) {
            needsRedraw = false;
            images.menuFrames = null;
            backBuffer3 = null;
            dialogGraphics = null;
            cursorState[1] = 0;
        }
        // The key is always consumed, so one press acts once.
        pendingAction = -999;
    }

    public void handleLoadDialog() {
        if (isActionKey(12)) {
            // cursorState[2] wraps within 0..cursorState[4] - 1.
            cursorState[2]--;
            if (cursorState[2] < 0) {
                cursorState[2] = (byte) (cursorState[4] - 1);
            }
            showHelp();
        } else if (isActionKey(13)) {
            cursorState[2]++;
            if (cursorState[2] > cursorState[4] - 1) {
                cursorState[2] = 0;
            }
            showHelp();
        } else if (isActionKey(14) || pendingAction == -7) {
            images.menuFrames = null;
            bannerShown = false;
            // In state 10, closing returns to screen 4 with row 3 selected. Elsewhere the dialog
            // buffers are dropped.
            if ( state == 10 ) {
                openScreen(4);
                cursorState[1] = 1;
                cursorState[2] = 3;
            } else {
                backBuffer3 = null;
                dialogGraphics = null;
            }
        }

        pendingAction = -999;
    }

    public void handleConfirmDialog() {
        if (isActionKey(14) || pendingAction == -7) {
            images.menuFrames = null;
            inConfirm = false;
            if ( state == 10 ) {
                openScreen(4);
                cursorState[1] = 1;
                cursorState[2] = 3;
            } else {
                backBuffer3 = null;
                dialogGraphics = null;
            }
        }
        pendingAction = -999;
    }

    public void handleSlotMenu()
    {
        // audioBuf[3] is the step: 0 picks a slot, 1 chooses between two actions on a filled slot,
        // 2 is a yes/no in state 10, and 3 is a yes/no after choice 1. Raw key -7 backs out one
        // step and -6 confirms like key 14.
        if ( audioBuf[3] == 0 ) {

            if (pendingAction == -7) {
                images.menuFrames = null;
                active2 = false;
                inSlotMenu = false;
                if (state == 10) {
                    openScreen(4);
                    cursorState[1] = 1;
                    cursorState[2] = 1;

                } else {
                    backBuffer3 = null;
                    dialogGraphics = null;
                }
                return;
            }

            if (isActionKey(10)) {
                audioBuf[4]--;
                if (audioBuf[4] < 0) {
                    audioBuf[4] = 2;
                    return;
                }
            } else if (isActionKey(11)) {
                audioBuf[4]++;
                if (audioBuf[4] > 2) {
                    audioBuf[4] = 0;
                    return;
                }
            } else if (isActionKey(14) || pendingAction == -6) {
                // Slots with a negative first byte take the empty path: a notice in state 10,
                // otherwise state 17 starts at once.
                if ( saveSlots[audioBuf[4]][0] >= 0 ) {
                    if ( state == 10 ) {
                        audioBuf[6] = 0;
                        audioBuf[3] = 2;
                    } else {
                        audioBuf[3] = 1;
                        audioBuf[5] = 0;
                    }
                } else {
                    if ( state == 10 ) {
                        showNotice("无储存数据.", 1);
                    } else {
                        animFrame = 0;
                        state = 17;
                        colsDone = 0;
                    }
                }
            }

        } else if (audioBuf[3] == 1) {

            // Step 1 toggles with keys 10/11, while steps 2 and 3 toggle with 12/13.
            if (isActionKey(10) || isActionKey(11)) {
                audioBuf[5] = (byte) ((audioBuf[5] + 1) % 2);
                return;
            }
            if (isActionKey(14) || pendingAction == -6) {
                // Choice 0 starts state 17 with animFrame 1. Choice 1 asks again in step 3 with
                // the first answer preselected.
                if (audioBuf[5] == 0) {
                    animFrame = 1;
                    state = 17;
                    colsDone = 0;
                } else {
                    audioBuf[6] = 0;
                    audioBuf[3] = 3;
                }
            } else if (pendingAction == -7) {
                audioBuf[3] = 0;
            }

        } else if (audioBuf[3] == 2) {

            if (isActionKey(12) || isActionKey(13)) {
                audioBuf[6] = (byte) ((audioBuf[6] + 1) % 2);
                return;
            }
            if (isActionKey(14) || pendingAction == -6) {
                if (audioBuf[6] == 0) {
                    animFrame = 1;
                    state = 17;
                    colsDone = 0;
                } else {
                    audioBuf[3] = 0;
                }
            } else if (pendingAction == -7) {
                audioBuf[3] = 0;
            }

        } else if (audioBuf[3] == 3) {

            if (isActionKey(12) || isActionKey(13)) {
                audioBuf[6] = (byte) ((audioBuf[6] + 1) % 2);
                return;
            }
            if (isActionKey(14) || pendingAction == -6) {
                // This path also records the chosen slot in slot before state 17 starts.
                if (audioBuf[6] == 0) {
                    animFrame = 0;
                    state = 17;
                    colsDone = 0;
                    slot = audioBuf[4];
                } else {
                    audioBuf[3] = 1;
                }
            } else if (pendingAction == -7) {
                audioBuf[3] = 1;
            }
        }
    }

    /**
     * Title animation state. 0 and 1 are the y of the foreground and tile band, 2..4 the cloud x,
     * 5 the y of titleFrames[6], 8 the sprite frame 0..3, and 9 and 10 the sprite x and y. 6 gates
     * the skip test.
     */
    int animOffsets[];

    int seedValue, slotSeed;

    int rankCount;

}
