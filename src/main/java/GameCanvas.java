import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Fields here start at Java defaults (0, false, null) unless given a value, so anything not set
 * below must be assigned before first use.
 */
public class GameCanvas extends Canvas implements Runnable, GameConstants {

   
    /**
     * Static, so one value is shared by every instance of this canvas.
     */
    static byte mode;

    /**
     * State values are 1, 2, 5, 6 and 7; 3 and 4 are not assigned here, so a new state should pick
     * a value not already taken.
     */
    static final byte STATE_MENU   = 1;
     static final byte STATE_PLAY   = 2;

     static final byte STATE_PAUSE  = 5;
     static final byte STATE_OVER   = 6;
     static final byte STATE_WIN    = 7;

   
     /**
      * Key codes start at 8, so none equals a state value from 1 to 7. Keep new codes outside that
      * range as well.
      */
     static final byte KEY_LEFT    = 8;
     static final byte KEY_RIGHT   = 9;
     static final byte KEY_UP      = 10;
     static final byte KEY_DOWN    = 11;
     static final byte KEY_FIRE    = 12;
     static final byte KEY_SOFT_LEFT  = 13;
     static final byte KEY_SOFT_RIGHT = 14;
     static final byte KEY_BACK    = 15;

     static final byte BORDER      = 16;
     static final byte KEY_CLEAR   = 17;
     /**
      * 0x7F is 127, the largest value a byte can hold.
      */
     static final byte EMPTY_MARK  = 0x7F;

     static final byte MAX_LEVEL2 = 51;

     Midlet midlet;
     ImageBank images;
     FarmerController player;
     GameMap menu;
     PetManager farm;
     NpcManager battle;
     WeatherEffects hud;
     Gb2312Decoder decoder;
     SoundPlayer2 menu2;

     boolean initialized;
     boolean     paused;

                int  slot;
     int  state;
                int  level;

                int  originX;
                int  originY;
                int  screenWidth;
                int  screenHeight;
     int  clipWidth;
     int  clipHeight;

     int  columns;
                int  frame2;

                int  dialogX;
                int  dialogY;
                int  itemX;
                int  itemY;

     int  tileSize;
                int  cellWidth;
     int  cellHeight;

                int  scrollX;
                int  frameCount;

     int  playerDir;
                int  speed;
     int  delay;

     int  pauseTimer;

                int  ticks;
     int  pendingAction;
     int  counter;

     byte[][]   byteRows;

               
     byte[] tileData;

     boolean     hasResult;

    boolean     cutscene;

     boolean     active2;
     boolean     bannerShown;
     boolean     inSlotMenu;
     boolean     inConfirm;
     boolean     needsRedraw;
     boolean     active;
     boolean     initialized2;
     boolean     overlayVisible;
     boolean     refreshPending;
     int randomSeed;
     int actionType;
     int bonus;
                String message;
     boolean seedPanelReady;
     boolean     gameStarted;
     int actionResult;

    
     Image backBuffer4;

     Image imgFont;
                Image imgLogo;
     Image backBuffer2;
                Image cover;
     Image hudBuffer;
     Image spareImage;

     Graphics backGraphics3;
     Graphics hudGraphics;

                Graphics logoGraphics;
     Graphics fontGraphics;
                Graphics backGraphics;
     Graphics spriteGraphics;
     Graphics spareGraphics;
     Image imgBuffer;
     Graphics imgBufferGraphics;

     Image backBuffer3;
     Graphics backBuffer3Graphics;
     Thread gameThread;
                public Display display;

     byte[][][] cellLayers;
     byte[][]  cellIds;
     byte[][][] cellData;
     byte[][][]   animFrames;
     short[][]   collision;


                int  fadeTimer;
                int  actionTimer;
                int  itemCount;
     byte[]      delayTable;
                byte        tag;
                short[][]   itemTable2;

     byte[][] tileSet;

     byte    difficulty;
     byte[]       saveData;
                int fabricCount;
                int     frameTimer;

                byte[][] boardTiles;
     byte[][]  deckTiles;
                byte[][][] stageTiles;
                byte[][][]  codexEntries;

                byte cheatCode;
                byte[]       buffer3;
                int[][]stats;

     Font font2;
                Font font;


             int fontHeight;
     int fontHeight2;
                Random random;
     int hudX;
                int hudOffset;
                boolean compactLayout;
     int[] bannerState;
    boolean[] flags2Set;
    byte[] modes;
    short[] shortData;
    int[] coins;
    byte[][] grid;

               
     int total;
    int remaining;

    int lastHour;
    byte[][]cellTiles;
    short[][]cardStats;
    String[]cardNames;
    String title;


    int pendingDialog;
    byte[]bought;
    byte[]cursorState;
    byte[]audioBuf;
    byte[]auxBuf;
    int[][]highScores;
    byte pendingKey;
    byte[]buffer;
    byte[]dataB;
    byte[]flags;
    byte[]dataD;
    int animFrame;
    int colsDone;
    int bonus2;
    String message2;
    int messageTimer;

    int count;
    int counter2;
    int[]animOffsets;
    int rankCount;
    String[] messages;
    int[] costs;
    int cursor;
    int itemCount2;
     private int[] pixelCache;
    public boolean fastMode;
    private Image[] loadingFrames;
    public int[] colorTable;
    byte[] defaultTiles;
    public int animFrame2;
    String[] choices;
    int[] buttonCoords;
    String[] buttonLabels;
    String[]labels;

    String[] fishNames;

    String[] itemNames;
    String[] cardLabels;
    int[] prices;
    String[] creditNames;

               

    /**
     * Static, so these are shared by all instances and keep their contents while the class stays
     * loaded.
     */
    private static String[] decodedStrings;
    private static byte[] data;

   /**
    * Zero is also the default for an int field.
    */
   private int decodeIndex=0;
    private int frameDelay;
    private long budget;

    private static long elapsedTime;
    private static MIDlet midlet2;
    private Image splashImage;
    /**
     * Starts at 2 for each new instance, unlike the static fields.
     */
    private byte cipherMode = 2;
    /**
     * Final and sized once at 256 bytes, so this array is never replaced. Valid offsets into it
     * run from 0 to 255.
     */
    private final byte[] buffer2 = new byte[256];
    private int bufferPos;
    private int bufferLen;
    private int bufferLimit;
    private int bufferMark;
    private int pendingCount;
    private int pendingId;
   private int blockSize;
    private long blockTime;
    private int blockCount;
    private byte[] block;
    private int[] blockIndex;
    /**
     * Static, unlike the other block fields, so it is shared across instances rather than reset
     * per canvas.
     */
    private static int blockTotal;



    /**
     * These are static and not final, so they can be reassigned and are shared by every instance.
     * Int and long types alternate; a long holding a negative value compares equal to the matching
     * int only after sign extension.
     */
    private static int expectedHash0 = 1188838793;
        private static long expectedHash1 = 966011729;
        private static int expectedHash2 = 19526;
        private static long expectedHash3 = 19526;
        private static int expectedHash4 = -1357924649;
        private static long expectedHash5 = 966011729;
        private static int expectedHash6 = -1200168868;
        private static long expectedHash7 = 11038906;
        private static int expectedHash8 = -1867857405;
        private static long expectedHash9 = 1304850268;
        private static int expectedHash10 = 299094750;
        private static long expectedHash11 = 19526;
        private static int expectedHash12 = 1321761484;
        private static long expectedHash13 = 3172254;
        private static int expectedHash14 = -278977838;
        private static long expectedHash15 = -2029659230;
        private static int expectedHash16 = -1867857405;
        private static long expectedHash17 = -613556412;
        private static int expectedHash18 = -1668481104;
        private static long expectedHash19 = -624049017;
}
