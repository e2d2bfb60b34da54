import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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
     GameMap gameMap;
     PetManager petManager;
     NpcManager npcManager;
     WeatherEffects weatherEffects;
     Gb2312Decoder decoder;
     SoundPlayer2 soundPlayer;

                int  saveSlot;
     int  state;
                int  returnState;

                int  originX;
                int  originY;
                int  screenWidth;
                int  screenHeight;
     int  clipWidth;
     int  clipHeight;

     int  columns;
                int  visibleRows;

                int  dialogX;
                int  dialogY;
                int  itemX;
                int  itemY;

     int  tileSize;
                int  mapWidth;
     int  mapHeight;

                int  scrollX;
                int  scrollY;

     int  firstVisibleColumn;
                int  firstVisibleRow;
     int  lastVisibleColumn;

     int  lastVisibleRow;

                int  stripOffset;
     int  currentMap;

     byte[][]   byteRows;

               
     byte[] tileData;

     boolean     hasResult;

    boolean     redrawRequested;

     boolean     optionsOpen;
     boolean     helpShown;
     boolean     inSlotMenu;
     boolean     aboutShown;
     boolean     rankShown;
     boolean     active;
     boolean     initialized2;
     boolean     overlayVisible;
     boolean     refreshPending;
     int randomSeed;
     int actionType;
     int bonus;
                String message;
     boolean letterPanelReady;
     boolean     gameStarted;

    
     Image worldImage;

     Image rowStripImage;
                Image columnStripImage;
     Image innerPanelImage;
                Image topBarImage;
     Image bottomPanelImage;
     Image spareImage;

     Graphics worldGraphics;
     Graphics hudGraphics;

                Graphics logoGraphics;
     Graphics fontGraphics;
                Graphics topBarGraphics;
     Graphics spriteGraphics;
     Graphics spareGraphics;
     Image petCardImage;
     Graphics imgBufferGraphics;

     Image dialogImage;
     Graphics backBuffer3Graphics;
     // GameMap: the popup back key goes to page 7 while an item is held (non-null), else to -1.
     // Nothing sets it yet.
     byte[] heldItem;
     Thread gameThread;
                public Display display;

     byte[][][] cellLayers;
     byte[][]  cellIds;
     byte[][][] cropGrid;
     byte[][][]   markGrid;
     short[][]   tileMarks;


                int  markCount;
                int  cropCount;
                int  itemCount;
                short[][]   crops;

     byte[][] tileSet;
     byte[]       clockTiming;
                int fabricCount;

                byte[][] inventory;
     byte[][]  seeds;
                byte[][][] shopStock;
                byte[][][]  skillOffers;

                byte miniGameKind;
                byte[]       miniGameState;
                int[][]stats;
     int hudX;
                int hudOffset;
                boolean compactLayout;
     int[] bannerState;
    boolean[] flags2Set;

               
     int visibleCellCount;
    int darknessLevel;
    byte[][]cellTiles;
    short[][]cropStats;
    String[]cropNames;
    String title;


    byte[]bought;
    byte[]titleMenu;
    byte pendingKey;
    int animFrame;
    int loadingPaints;
    String noticeText;
    int messageTimer;
    int[]animOffsets;
    int rankCount;
    int confirmChoice;
    int itemCount2;
     private int[] overlayPixels;
    private Image[] loadingFrames;

               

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
    /**
     * Field initializers and static blocks run in textual order. So this 0 is set first, and the
     * block then assigns 0 again before anything else can read it.
     */
    private static int startupStage = 0;
    
    static {
        // A new array on each class initialization. Its length of 20 is the only bound that
        // lookups into it have.
        decodedStrings = new String[20];
        // The length of 1203 must equal the highest index assigned below plus one, which is 1202 +
        // 1. If the length shrinks, or the assignments grow past it, the block throws
        // ArrayIndexOutOfBoundsException. Class initialization then fails, and the class cannot be
        // used at all.
        data = new byte[1203];
        startupStage = 0;
        Object o = null;
        // Allocated with the same 1203 length as the table. Java zero-fills it, and it is local to
        // this block.
        byte[] buffer = new byte[1203];
        // Every index from 0 to 1202 is assigned exactly once, in ascending order, so no entry
        // keeps Java's default 0 unless a literal sets it. Java bytes are signed, so each literal
        // must lie in -128 to 127. A value above 127 in unsigned terms is written as that value
        // minus 256; for example, 200 unsigned becomes -56. Code that treats an entry as unsigned
        // has to mask it with 0xFF first, because a plain widening to int keeps the sign.
        data[0] = 2;
        data[1] = -126;
        data[2] = 102;
        data[3] = -12;
        data[4] = 95;
        data[5] = -19;
        data[6] = -76;
        data[7] = 124;
        data[8] = 111;
        data[9] = -1;
        data[10] = -33;
        data[11] = -82;
        data[12] = -27;
        data[13] = -73;
        data[14] = 70;
        data[15] = -78;
        data[16] = -77;
        data[17] = 46;
        data[18] = -73;
        data[19] = 2;
        data[20] = -49;
        data[21] = -84;
        data[22] = 32;
        data[23] = 29;
        data[24] = -34;
        data[25] = 117;
        data[26] = 12;
        data[27] = -105;
        data[28] = 13;
        data[29] = -58;
        data[30] = 8;
        data[31] = 115;
        data[32] = -5;
        data[33] = -95;
        data[34] = 115;
        data[35] = -56;
        data[36] = 34;
        data[37] = 30;
        data[38] = -28;
        data[39] = 48;
        data[40] = 118;
        data[41] = -59;
        data[42] = 27;
        data[43] = 63;
        data[44] = -5;
        data[45] = -90;
        data[46] = -24;
        data[47] = -74;
        data[48] = 104;
        data[49] = -24;
        data[50] = 112;
        data[51] = 5;
        data[52] = -21;
        data[53] = -127;
        data[54] = -34;
        data[55] = -37;
        data[56] = -24;
        data[57] = -104;
        data[58] = 17;
        data[59] = -105;
        data[60] = 74;
        data[61] = 24;
        data[62] = 105;
        data[63] = 55;
        data[64] = -60;
        data[65] = -41;
        data[66] = 102;
        data[67] = -92;
        data[68] = -51;
        data[69] = -79;
        data[70] = 18;
        data[71] = -75;
        data[72] = 13;
        data[73] = -45;
        data[74] = -22;
        data[75] = -73;
        data[76] = 2;
        data[77] = -58;
        data[78] = 61;
        data[79] = -29;
        data[80] = 96;
        data[81] = 42;
        data[82] = -30;
        data[83] = 114;
        data[84] = -80;
        data[85] = -118;
        data[86] = -30;
        data[87] = -9;
        data[88] = 56;
        data[89] = 85;
        data[90] = 121;
        data[91] = -82;
        data[92] = -27;
        data[93] = 16;
        // Zero here is an explicit entry like any other, not a missing one. Removing this line
        // still leaves 0 through array default-filling, but removing any nonzero line would not.
        data[94] = -13;
        data[95] = 114;
        data[96] = -82;
        data[97] = 115;
        data[98] = 36;
        data[99] = -126;
        data[100] = -110;
        data[101] = -17;
        data[102] = -34;
        data[103] = -103;
        data[104] = 125;
        data[105] = 103;
        data[106] = 80;
        data[107] = -96;
        data[108] = 6;
        data[109] = 69;
        data[110] = 16;
        data[111] = 75;
        data[112] = 49;
        data[113] = 0;
        data[114] = 101;
        data[115] = 113;
        data[116] = 5;
        data[117] = -40;
        data[118] = -19;
        data[119] = -90;
        data[120] = 0;
        data[121] = 72;
        data[122] = 82;
        data[123] = 59;
        data[124] = 11;
        data[125] = 71;
        data[126] = -101;
        data[127] = -7;
        data[128] = -56;
        data[129] = -41;
        data[130] = -108;
        data[131] = 6;
        data[132] = 127;
        data[133] = 10;
        data[134] = -123;
        data[135] = 100;
        data[136] = 86;
        data[137] = 7;
        data[138] = 10;
        data[139] = 116;
        data[140] = -46;
        data[141] = -1;
        data[142] = 2;
        data[143] = 18;
        data[144] = 7;
        data[145] = -97;
        data[146] = -55;
        data[147] = -48;
        data[148] = 89;
        data[149] = -107;
        data[150] = 48;
        data[151] = 3;
        data[152] = -100;
        data[153] = -86;
        data[154] = 36;
        data[155] = -66;
        data[156] = -28;
        data[157] = -111;
        data[158] = 101;
        data[159] = -41;
        data[160] = 4;
        data[161] = 119;
        data[162] = 35;
        data[163] = 113;
        data[164] = 80;
        data[165] = 69;
        data[166] = 97;
        data[167] = 53;
        data[168] = -55;
        data[169] = 119;
        data[170] = 124;
        data[171] = 112;
        data[172] = 9;
        data[173] = -109;
        data[174] = 115;
        data[175] = 12;
        data[176] = -121;
        data[177] = -19;
        data[178] = 114;
        data[179] = 39;
        data[180] = -78;
        data[181] = 121;
        data[182] = 8;
        data[183] = 99;
        data[184] = 67;
        data[185] = 88;
        data[186] = -67;
        data[187] = 34;
        data[188] = 52;
        data[189] = -21;
        data[190] = 62;
        data[191] = 116;
        data[192] = -63;
        data[193] = -13;
        data[194] = -19;
        data[195] = -66;
        data[196] = -125;
        data[197] = -39;
        data[198] = 112;
        data[199] = 44;
        data[200] = 46;
        data[201] = 108;
        data[202] = -26;
        data[203] = -7;
        data[204] = 69;
        data[205] = 117;
        // -128 is the smallest legal byte literal. One less would not compile without a cast, and
        // with a cast it would wrap to 127.
        data[206] = -128;
        data[207] = 26;
        data[208] = -69;
        data[209] = -125;
        data[210] = 43;
        data[211] = 2;
        data[212] = 7;
        data[213] = -30;
        data[214] = 45;
        data[215] = 102;
        data[216] = 29;
        data[217] = 39;
        data[218] = 77;
        data[219] = -125;
        data[220] = 65;
        data[221] = -27;
        data[222] = 67;
        data[223] = 19;
        data[224] = -67;
        data[225] = -66;
        data[226] = -37;
        data[227] = -39;
        data[228] = 18;
        data[229] = -93;
        data[230] = 61;
        data[231] = 42;
        data[232] = 90;
        data[233] = -80;
        data[234] = 10;
        data[235] = -51;
        data[236] = -67;
        data[237] = -46;
        data[238] = 46;
        data[239] = -89;
        data[240] = 112;
        data[241] = -2;
        data[242] = -77;
        data[243] = -44;
        data[244] = 64;
        data[245] = -32;
        data[246] = 79;
        data[247] = -72;
        data[248] = 40;
        data[249] = 100;
        data[250] = 12;
        data[251] = 1;
        data[252] = -104;
        data[253] = 58;
        data[254] = -22;
        data[255] = -24;
        data[256] = -98;
        data[257] = -113;
        data[258] = -21;
        data[259] = 122;
        data[260] = -66;
        data[261] = -113;
        data[262] = -25;
        data[263] = -105;
        data[264] = -45;
        data[265] = 33;
        data[266] = 60;
        data[267] = 9;
        data[268] = -95;
        data[269] = 13;
        data[270] = 28;
        data[271] = -110;
        data[272] = -105;
        data[273] = -13;
        data[274] = -98;
        data[275] = 25;
        data[276] = 54;
        data[277] = -105;
        data[278] = 123;
        data[279] = 7;
        data[280] = 71;
        data[281] = 58;
        data[282] = -44;
        data[283] = -31;
        data[284] = -14;
        data[285] = -77;
        data[286] = -50;
        data[287] = -34;
        data[288] = 121;
        data[289] = 69;
        data[290] = 81;
        data[291] = 13;
        data[292] = -50;
        data[293] = -25;
        data[294] = 70;
        data[295] = 101;
        data[296] = 68;
        data[297] = -84;
        data[298] = -39;
        data[299] = -9;
        data[300] = -85;
        data[301] = 23;
        data[302] = -75;
        data[303] = -110;
        data[304] = 65;
        data[305] = 120;
        data[306] = -109;
        data[307] = 68;
        data[308] = 123;
        data[309] = -5;
        data[310] = -74;
        data[311] = -14;
        data[312] = 109;
        data[313] = 93;
        data[314] = 104;
        data[315] = 19;
        data[316] = -34;
        data[317] = -26;
        data[318] = 106;
        data[319] = 90;
        data[320] = -123;
        data[321] = -52;
        data[322] = -73;
        data[323] = -92;
        data[324] = -96;
        data[325] = -77;
        data[326] = -78;
        data[327] = 9;
        data[328] = -77;
        data[329] = 31;
        data[330] = -37;
        data[331] = -67;
        data[332] = 38;
        data[333] = -21;
        data[334] = -10;
        data[335] = -30;
        data[336] = -75;
        data[337] = -14;
        data[338] = -44;
        data[339] = 83;
        data[340] = 125;
        data[341] = 90;
        data[342] = -80;
        data[343] = 93;
        data[344] = 60;
        data[345] = -47;
        data[346] = 102;
        data[347] = -110;
        data[348] = 6;
        data[349] = -109;
        data[350] = -13;
        data[351] = -35;
        data[352] = 93;
        data[353] = -74;
        data[354] = 76;
        data[355] = -106;
        data[356] = -98;
        data[357] = -88;
        data[358] = 35;
        data[359] = 24;
        data[360] = 121;
        data[361] = -43;
        data[362] = 118;
        data[363] = 109;
        data[364] = -46;
        data[365] = 59;
        data[366] = 44;
        data[367] = -110;
        data[368] = -33;
        data[369] = -45;
        data[370] = 46;
        data[371] = 125;
        data[372] = -117;
        data[373] = 91;
        data[374] = 18;
        data[375] = -126;
        data[376] = -19;
        data[377] = 73;
        data[378] = -60;
        data[379] = -32;
        data[380] = 95;
        data[381] = -6;
        data[382] = -23;
        data[383] = -33;
        data[384] = 105;
        data[385] = 97;
        data[386] = 56;
        data[387] = -20;
        data[388] = 13;
        data[389] = -66;
        data[390] = 66;
        data[391] = -42;
        data[392] = 99;
        data[393] = -110;
        data[394] = 8;
        data[395] = -15;
        data[396] = 117;
        data[397] = 40;
        data[398] = 69;
        data[399] = 62;
        data[400] = -53;
        data[401] = 69;
        data[402] = 114;
        data[403] = 4;
        data[404] = 95;
        data[405] = 62;
        data[406] = 0;
        data[407] = -36;
        data[408] = -13;
        data[409] = 60;
        data[410] = -21;
        data[411] = 76;
        data[412] = -106;
        data[413] = -17;
        data[414] = -17;
        data[415] = -25;
        data[416] = -101;
        data[417] = 103;
        data[418] = -35;
        data[419] = 86;
        data[420] = -42;
        data[421] = 57;
        data[422] = 111;
        data[423] = -57;
        data[424] = -24;
        data[425] = 10;
        data[426] = 54;
        data[427] = 94;
        data[428] = -87;
        data[429] = 46;
        data[430] = -104;
        data[431] = 43;
        data[432] = 61;
        data[433] = -73;
        data[434] = 100;
        data[435] = 6;
        data[436] = -76;
        data[437] = 44;
        data[438] = 35;
        data[439] = -18;
        data[440] = -64;
        data[441] = -49;
        data[442] = -118;
        data[443] = 125;
        data[444] = -45;
        data[445] = 111;
        data[446] = -74;
        data[447] = 98;
        data[448] = -112;
        data[449] = -48;
        data[450] = 71;
        data[451] = 36;
        data[452] = -116;
        data[453] = 93;
        data[454] = -63;
        data[455] = -107;
        data[456] = -30;
        data[457] = 108;
        data[458] = 62;
        data[459] = -8;
        data[460] = -113;
        data[461] = -88;
        data[462] = -44;
        data[463] = 38;
        data[464] = -39;
        data[465] = 45;
        data[466] = 33;
        data[467] = 118;
        data[468] = -14;
        data[469] = -5;
        data[470] = 48;
        data[471] = -88;
        data[472] = 114;
        data[473] = -39;
        data[474] = -125;
        data[475] = 34;
        data[476] = -6;
        data[477] = 39;
        data[478] = -21;
        data[479] = -38;
        data[480] = -61;
        data[481] = -106;
        data[482] = 17;
        data[483] = 87;
        data[484] = 37;
        data[485] = -52;
        data[486] = -115;
        data[487] = 21;
        data[488] = 34;
        data[489] = -53;
        data[490] = 15;
        data[491] = -86;
        data[492] = 103;
        data[493] = -76;
        data[494] = 59;
        data[495] = -104;
        data[496] = 14;
        data[497] = -98;
        data[498] = 15;
        data[499] = -106;
        data[500] = 21;
        data[501] = -111;
        data[502] = -48;
        data[503] = -41;
        data[504] = 108;
        data[505] = -17;
        data[506] = -2;
        data[507] = 43;
        data[508] = 27;
        data[509] = -13;
        data[510] = -94;
        data[511] = -124;
        data[512] = 21;
        data[513] = -38;
        data[514] = -49;
        data[515] = 118;
        data[516] = -18;
        data[517] = -84;
        data[518] = -19;
        data[519] = -128;
        data[520] = 123;
        data[521] = 86;
        data[522] = 2;
        data[523] = 65;
        data[524] = -51;
        data[525] = 113;
        data[526] = -96;
        data[527] = 126;
        data[528] = 108;
        data[529] = 101;
        data[530] = -22;
        data[531] = 6;
        data[532] = 85;
        data[533] = -88;
        data[534] = 64;
        data[535] = 32;
        data[536] = -41;
        data[537] = -75;
        data[538] = 63;
        data[539] = 59;
        data[540] = -105;
        data[541] = 17;
        data[542] = -69;
        data[543] = 73;
        data[544] = -2;
        data[545] = -104;
        data[546] = 1;
        data[547] = 113;
        data[548] = -18;
        data[549] = -20;
        data[550] = -95;
        data[551] = 75;
        data[552] = 105;
        data[553] = -62;
        data[554] = 35;
        data[555] = -123;
        data[556] = -118;
        data[557] = 19;
        data[558] = 59;
        data[559] = -17;
        data[560] = -57;
        data[561] = 51;
        data[562] = -111;
        data[563] = 9;
        data[564] = 85;
        data[565] = 43;
        data[566] = -95;
        data[567] = -6;
        data[568] = 116;
        data[569] = -39;
        data[570] = 83;
        data[571] = -48;
        data[572] = 55;
        data[573] = -4;
        data[574] = -58;
        data[575] = 127;
        data[576] = 44;
        data[577] = -63;
        data[578] = 71;
        data[579] = -100;
        data[580] = 14;
        data[581] = 25;
        data[582] = -8;
        data[583] = -7;
        data[584] = -1;
        data[585] = -116;
        data[586] = 39;
        data[587] = -1;
        data[588] = 87;
        data[589] = 83;
        data[590] = 94;
        data[591] = 32;
        data[592] = 31;
        data[593] = 14;
        data[594] = 33;
        data[595] = 54;
        data[596] = 96;
        data[597] = 79;
        data[598] = -16;
        data[599] = 120;
        data[600] = 85;
        data[601] = -18;
        data[602] = -98;
        data[603] = -78;
        data[604] = -30;
        data[605] = -67;
        data[606] = 39;
        data[607] = 48;
        data[608] = -53;
        data[609] = -28;
        data[610] = 83;
        data[611] = -127;
        data[612] = 118;
        data[613] = 70;
        data[614] = -6;
        data[615] = -40;
        data[616] = 91;
        data[617] = -105;
        data[618] = -77;
        data[619] = 50;
        data[620] = -96;
        data[621] = 73;
        data[622] = -100;
        data[623] = -42;
        data[624] = -84;
        data[625] = -87;
        data[626] = 5;
        data[627] = -89;
        data[628] = 93;
        data[629] = 53;
        data[630] = -83;
        data[631] = 26;
        data[632] = 35;
        data[633] = -39;
        data[634] = 112;
        data[635] = -4;
        data[636] = 88;
        data[637] = 12;
        data[638] = 66;
        data[639] = -71;
        data[640] = -33;
        data[641] = 13;
        data[642] = -45;
        data[643] = 57;
        data[644] = 110;
        data[645] = -74;
        data[646] = -110;
        data[647] = -35;
        data[648] = -99;
        data[649] = -79;
        data[650] = -59;
        data[651] = -73;
        data[652] = -20;
        data[653] = -18;
        data[654] = -118;
        data[655] = 98;
        data[656] = -120;
        data[657] = 95;
        data[658] = -42;
        data[659] = 8;
        data[660] = -67;
        data[661] = 11;
        data[662] = 125;
        data[663] = 73;
        data[664] = 92;
        data[665] = 88;
        data[666] = -84;
        data[667] = 118;
        data[668] = 52;
        data[669] = 25;
        data[670] = 57;
        data[671] = -102;
        data[672] = 113;
        data[673] = -1;
        data[674] = -69;
        data[675] = -89;
        data[676] = 34;
        data[677] = 119;
        data[678] = -25;
        data[679] = 104;
        data[680] = -1;
        data[681] = -55;
        data[682] = -67;
        data[683] = 92;
        data[684] = -22;
        data[685] = -108;
        data[686] = 85;
        data[687] = -9;
        data[688] = 88;
        data[689] = 69;
        data[690] = -57;
        data[691] = -124;
        data[692] = 105;
        data[693] = -29;
        data[694] = 110;
        data[695] = -20;
        data[696] = 97;
        data[697] = 103;
        data[698] = -84;
        data[699] = -35;
        data[700] = -16;
        data[701] = -14;
        data[702] = -48;
        data[703] = -2;
        data[704] = 119;
        data[705] = -10;
        data[706] = -103;
        data[707] = -79;
        data[708] = 85;
        data[709] = 30;
        data[710] = -103;
        data[711] = -7;
        data[712] = -65;
        data[713] = 94;
        data[714] = -5;
        data[715] = -23;
        data[716] = -111;
        data[717] = 97;
        data[718] = 29;
        data[719] = 105;
        data[720] = -116;
        data[721] = 122;
        data[722] = -31;
        data[723] = 66;
        data[724] = 76;
        data[725] = -11;
        data[726] = 106;
        data[727] = 57;
        data[728] = -115;
        data[729] = 11;
        data[730] = 85;
        data[731] = 31;
        data[732] = 97;
        data[733] = -70;
        data[734] = 117;
        data[735] = -27;
        data[736] = -43;
        data[737] = 56;
        data[738] = 61;
        data[739] = 111;
        data[740] = 78;
        data[741] = 94;
        data[742] = 83;
        data[743] = -48;
        data[744] = 117;
        data[745] = -108;
        data[746] = 30;
        data[747] = 110;
        data[748] = -54;
        data[749] = 73;
        data[750] = 91;
        data[751] = 41;
        data[752] = 0;
        data[753] = -12;
        data[754] = 84;
        data[755] = -43;
        data[756] = -112;
        data[757] = 112;
        data[758] = -99;
        data[759] = 11;
        data[760] = 26;
        data[761] = -28;
        data[762] = -96;
        data[763] = -39;
        data[764] = -1;
        data[765] = -88;
        data[766] = 1;
        data[767] = 31;
        data[768] = -77;
        data[769] = 73;
        data[770] = 115;
        data[771] = -43;
        data[772] = -28;
        data[773] = -61;
        data[774] = 0;
        data[775] = -63;
        data[776] = 69;
        data[777] = 57;
        data[778] = -19;
        data[779] = 54;
        data[780] = 68;
        data[781] = -86;
        data[782] = 86;
        data[783] = -59;
        data[784] = -116;
        data[785] = -68;
        data[786] = -121;
        data[787] = -125;
        data[788] = 45;
        data[789] = -45;
        data[790] = 94;
        data[791] = 18;
        data[792] = 78;
        data[793] = -128;
        data[794] = 16;
        data[795] = 12;
        data[796] = 4;
        data[797] = 94;
        data[798] = -102;
        data[799] = 123;
        data[800] = 23;
        data[801] = -28;
        data[802] = 47;
        data[803] = 78;
        data[804] = 49;
        data[805] = -51;
        data[806] = -12;
        data[807] = -118;
        data[808] = -33;
        data[809] = 61;
        data[810] = -50;
        data[811] = 33;
        data[812] = -23;
        data[813] = 1;
        data[814] = -57;
        data[815] = 112;
        data[816] = 2;
        data[817] = 31;
        data[818] = -40;
        data[819] = -20;
        data[820] = -117;
        data[821] = 23;
        data[822] = -29;
        data[823] = -113;
        data[824] = 15;
        data[825] = 74;
        data[826] = 99;
        data[827] = -52;
        data[828] = -1;
        data[829] = -19;
        data[830] = -19;
        data[831] = 17;
        data[832] = -65;
        data[833] = 51;
        data[834] = 84;
        data[835] = 98;
        data[836] = -30;
        data[837] = -23;
        data[838] = 107;
        data[839] = 82;
        data[840] = -114;
        data[841] = 39;
        data[842] = 15;
        data[843] = -54;
        data[844] = 91;
        data[845] = 84;
        data[846] = -6;
        data[847] = 104;
        data[848] = -100;
        data[849] = -30;
        data[850] = -111;
        data[851] = -7;
        data[852] = -113;
        data[853] = -29;
        data[854] = 33;
        data[855] = 53;
        data[856] = -68;
        data[857] = -44;
        data[858] = -61;
        data[859] = -105;
        data[860] = 16;
        data[861] = 88;
        data[862] = -6;
        data[863] = -103;
        data[864] = 52;
        data[865] = 27;
        data[866] = 5;
        data[867] = 91;
        data[868] = -31;
        data[869] = -8;
        data[870] = 79;
        data[871] = 60;
        data[872] = 108;
        data[873] = -54;
        data[874] = 115;
        data[875] = 27;
        data[876] = -75;
        data[877] = -9;
        data[878] = -125;
        data[879] = -7;
        data[880] = -84;
        data[881] = 6;
        data[882] = 107;
        data[883] = -104;
        data[884] = 3;
        data[885] = -82;
        data[886] = 124;
        data[887] = -9;
        data[888] = 79;
        data[889] = 17;
        data[890] = 71;
        data[891] = -110;
        data[892] = 104;
        data[893] = -93;
        data[894] = 106;
        data[895] = -42;
        data[896] = 49;
        data[897] = -115;
        data[898] = 117;
        data[899] = 114;
        data[900] = 61;
        data[901] = 32;
        data[902] = -111;
        data[903] = -75;
        data[904] = 62;
        data[905] = -27;
        data[906] = 66;
        data[907] = 48;
        data[908] = 13;
        data[909] = -104;
        data[910] = -62;
        data[911] = 64;
        data[912] = 1;
        data[913] = 43;
        data[914] = 102;
        data[915] = -56;
        data[916] = 15;
        data[917] = -65;
        data[918] = 114;
        data[919] = -87;
        data[920] = -28;
        data[921] = 117;
        data[922] = 27;
        data[923] = -15;
        data[924] = -73;
        data[925] = 66;
        data[926] = -2;
        data[927] = -20;
        data[928] = 24;
        data[929] = 67;
        data[930] = -19;
        data[931] = 117;
        data[932] = -86;
        data[933] = 124;
        data[934] = 28;
        data[935] = -34;
        data[936] = 51;
        data[937] = 14;
        data[938] = -6;
        data[939] = 100;
        data[940] = -102;
        data[941] = -77;
        data[942] = 20;
        data[943] = -23;
        data[944] = -123;
        data[945] = 24;
        data[946] = 45;
        data[947] = 9;
        data[948] = -107;
        data[949] = 108;
        data[950] = 104;
        data[951] = -7;
        data[952] = -121;
        data[953] = 68;
        data[954] = 106;
        data[955] = -6;
        data[956] = -119;
        data[957] = -108;
        data[958] = 105;
        data[959] = 118;
        data[960] = 67;
        data[961] = 104;
        data[962] = -59;
        data[963] = 57;
        data[964] = -41;
        data[965] = -87;
        data[966] = -83;
        data[967] = 45;
        data[968] = -75;
        data[969] = -83;
        data[970] = 39;
        data[971] = 4;
        data[972] = 40;
        data[973] = -63;
        data[974] = 87;
        data[975] = -73;
        data[976] = 97;
        data[977] = 2;
        data[978] = 73;
        data[979] = 21;
        data[980] = -52;
        data[981] = -14;
        data[982] = 4;
        data[983] = 62;
        data[984] = -31;
        data[985] = 40;
        data[986] = 76;
        data[987] = -121;
        data[988] = 103;
        data[989] = -18;
        data[990] = 40;
        data[991] = -19;
        data[992] = -47;
        data[993] = 89;
        data[994] = 59;
        data[995] = 83;
        data[996] = -122;
        data[997] = 40;
        data[998] = -62;
        data[999] = 120;
        data[1000] = -128;
        data[1001] = 10;
        data[1002] = 67;
        data[1003] = 118;
        data[1004] = 109;
        data[1005] = 17;
        data[1006] = 63;
        data[1007] = -6;
        data[1008] = -21;
        data[1009] = 36;
        data[1010] = -42;
        data[1011] = -107;
        data[1012] = -15;
        data[1013] = 114;
        data[1014] = -51;
        data[1015] = 38;
        data[1016] = -74;
        data[1017] = -40;
        data[1018] = -90;
        data[1019] = -20;
        data[1020] = -60;
        data[1021] = -18;
        data[1022] = -107;
        data[1023] = 124;
        data[1024] = 18;
        data[1025] = -115;
        data[1026] = 65;
        data[1027] = 24;
        data[1028] = -127;
        data[1029] = 23;
        data[1030] = -61;
        data[1031] = 41;
        data[1032] = 113;
        data[1033] = 19;
        data[1034] = 62;
        data[1035] = 18;
        data[1036] = 96;
        data[1037] = -12;
        data[1038] = 121;
        data[1039] = 98;
        data[1040] = -4;
        data[1041] = -10;
        data[1042] = 118;
        data[1043] = 85;
        data[1044] = 89;
        data[1045] = 29;
        data[1046] = 83;
        data[1047] = -91;
        data[1048] = -29;
        data[1049] = 111;
        data[1050] = -16;
        data[1051] = -68;
        data[1052] = 95;
        data[1053] = -113;
        data[1054] = -82;
        data[1055] = 37;
        data[1056] = 46;
        data[1057] = 101;
        data[1058] = -121;
        data[1059] = -49;
        data[1060] = -33;
        data[1061] = 10;
        data[1062] = 38;
        data[1063] = -94;
        data[1064] = 54;
        data[1065] = 66;
        data[1066] = 11;
        data[1067] = 110;
        data[1068] = -128;
        data[1069] = -101;
        data[1070] = -46;
        data[1071] = 98;
        data[1072] = 45;
        data[1073] = -99;
        data[1074] = -50;
        data[1075] = 2;
        data[1076] = -92;
        data[1077] = 31;
        data[1078] = -34;
        data[1079] = -71;
        data[1080] = 116;
        data[1081] = 89;
        data[1082] = 1;
        data[1083] = -48;
        data[1084] = -88;
        data[1085] = -125;
        data[1086] = -74;
        data[1087] = 0;
        data[1088] = -128;
        data[1089] = 53;
        data[1090] = -1;
        data[1091] = -93;
        data[1092] = -45;
        data[1093] = 20;
        data[1094] = -42;
        data[1095] = 31;
        data[1096] = 22;
        data[1097] = -38;
        data[1098] = -29;
        data[1099] = 38;
        data[1100] = -44;
        data[1101] = -126;
        data[1102] = 60;
        data[1103] = -84;
        data[1104] = 49;
        data[1105] = -128;
        data[1106] = 31;
        data[1107] = 112;
        data[1108] = 27;
        data[1109] = -89;
        data[1110] = 115;
        data[1111] = 116;
        data[1112] = -79;
        data[1113] = 120;
        data[1114] = -31;
        data[1115] = 17;
        data[1116] = -97;
        data[1117] = 37;
        data[1118] = -16;
        data[1119] = -13;
        data[1120] = -47;
        data[1121] = 28;
        data[1122] = -76;
        data[1123] = 54;
        data[1124] = -83;
        data[1125] = 95;
        data[1126] = 31;
        data[1127] = -3;
        data[1128] = 11;
        data[1129] = -30;
        data[1130] = 78;
        data[1131] = 78;
        data[1132] = -19;
        data[1133] = -36;
        data[1134] = 29;
        data[1135] = -113;
        data[1136] = 96;
        data[1137] = -96;
        data[1138] = 51;
        data[1139] = -41;
        data[1140] = 39;
        data[1141] = -121;
        data[1142] = 61;
        data[1143] = 31;
        data[1144] = 42;
        data[1145] = 94;
        data[1146] = -54;
        data[1147] = -24;
        data[1148] = 52;
        data[1149] = 87;
        data[1150] = 11;
        data[1151] = 37;
        data[1152] = -117;
        data[1153] = 121;
        data[1154] = 20;
        data[1155] = 78;
        data[1156] = -66;
        data[1157] = 58;
        data[1158] = -55;
        data[1159] = -113;
        data[1160] = 12;
        data[1161] = -90;
        data[1162] = 92;
        data[1163] = -103;
        data[1164] = 50;
        data[1165] = 43;
        data[1166] = -99;
        data[1167] = 20;
        data[1168] = 27;
        data[1169] = -50;
        data[1170] = 57;
        data[1171] = 81;
        data[1172] = -112;
        data[1173] = -67;
        data[1174] = 27;
        data[1175] = 62;
        data[1176] = 67;
        data[1177] = -6;
        data[1178] = -107;
        data[1179] = 55;
        data[1180] = 111;
        data[1181] = 99;
        data[1182] = -117;
        data[1183] = 75;
        data[1184] = -120;
        data[1185] = 51;
        data[1186] = -118;
        data[1187] = 115;
        data[1188] = -96;
        data[1189] = 107;
        data[1190] = 34;
        data[1191] = 115;
        data[1192] = -78;
        data[1193] = -6;
        data[1194] = -98;
        data[1195] = -109;
        data[1196] = -13;
        data[1197] = -124;
        data[1198] = -75;
        data[1199] = -59;
        data[1200] = 116;
        data[1201] = -59;
        // 1202 is the last valid index of the 1203-long table. Adding an entry means growing the
        // allocation above in step with it.
        data[1202] = -112;
    }

    boolean initialized = false;

    boolean paused = false;

    // -999 means no key is pending
    int pendingAction = -999;

    boolean barDrawn;

    int tutorialLesson = -1;

    Image backBuffer;

    Graphics backBufferGraphics, rowStripGraphics;

    Graphics dialogGraphics;

    /**
     * Five option bytes kept as record 1 of "TF2_Option". The defaults are 3, 3, 4, 0, 3.
     */
    byte[] options = new byte[5];

    byte tag = 0;

    byte[][] saveSlots;

    byte keyPressState = 0;

    int minute = 0;

    int hour = 6;

    Font font2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    int fontHeight = font.getHeight();

    /**
     * 19 less the font height; a 15-pixel font gives 4.
     */
    int textOffsetY = 19-fontHeight;

    Random random = new Random();

    byte[] modes = new byte[8];

    short[] shortData = new short[0];

    int[] coins = new int[6];

    byte[][] visibleCells = new byte[30][3];

    int lastHour = -1;

    int frame;

    byte[] eventFlags = new byte[47];

    byte[] cursorState = new byte[5];

    byte[] bannerOffsets = new byte[]{-20,6,2,-20};

    int[][] markerPositions = new int[10][2];
    byte markerCount = 0;

    byte[] buffer = new byte[2];

    byte[] weatherSchedule = new byte[362];

    byte[] transition = new byte[4];

    byte[] visitorSchedule = new byte[30];

    int pendingDialog = -1;

    int petCardShown = 0;

    int curtainTick = -1;
    int introTick;
    int season;
    int darkMode;
    boolean skipNextSound;

    String[] messages = new String[10];
    int[] costs = new int[10];

    public boolean pausePromptShown = false;

    public int[] menuOrder = new int[5];

    byte[] defaultTiles = new byte[] { 79,99,61,77,71,65,59,61};

    public int edgeFrameBase = 0;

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

    public GameCanvas(Midlet parent) {
        display = Display.getDisplay(parent);
        setFullScreenMode(true);
        midlet = parent;
        // soundPlayer has to exist before loadOptions, which calls its applyVolume. The thread starts
        // last so run() sees every field set.
        images = new ImageBank(this);
        soundPlayer = new SoundPlayer2(this);
        loadOptions();
        this.state = 0;
        this.animFrame = 0;
        // Loaded before the canvas is shown, so the first state-0 paint finds the logos.
        loadGameResources();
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
            options = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception ex) {
            options[0] = 3;
            options[1] = 3;
            options[2] = 4;
            options[3] = 0;
            options[4] = 3;
            saveOptions();
        }
        // Volume is applied on both paths, from stored or default options.
        soundPlayer.applyVolume();
    }

    /**
     * Any failure here is swallowed, and the options then live only in memory.
     */
    public void saveOptions() {
        try {
            RecordStore rs = RecordStore.openRecordStore("TF2_Option", true);
            // A store that already has records is deleted and recreated, so the options always
            // land in a fresh store where addRecord returns id 1, the id loadOptions reads.
            if(rs.getNumRecords() >= 1) {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore("TF2_Option");
                rs = RecordStore.openRecordStore("TF2_Option", true);
            }
            rs.addRecord(options, 0, options.length);
            rs.setRecord(1, options, 0, options.length);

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
        visibleRows = screenHeight / tileSize;
        clipWidth = columns * tileSize;
        clipHeight = visibleRows * tileSize;
        mapWidth = 20;
        mapHeight = 20;
    }

    /**
     * Builds the title scene once. worldImage holds the foreground, placed per width tier (320,
     * 240, smaller), and backBuffer holds a 96-pixel band of 16-pixel tiles.
     */
    public void initBackground() {
        animOffsets = new int[11];
        int w = getWidth();
        int h = getHeight();
        images.loadTitle(1, w, h);

        if (w >= 320) {
            worldImage = Image.createImage(w,188);
            backBuffer = Image.createImage(w,96);
            worldGraphics = worldImage.getGraphics();
            worldGraphics.setFont(font);
            backBufferGraphics = backBuffer.getGraphics();
            backBufferGraphics.setFont(font);
            worldGraphics.drawImage(images.titleFrames[0], (w - 320) / 2, 0, Graphics.TOP | Graphics.LEFT);
            animOffsets[0] = h - 188;
            animOffsets[1] = animOffsets[0] - 96;
            animOffsets[5] = 4;
            animOffsets[6] = 118;
        } else if (w >= 240) {
            worldImage = Image.createImage(w, 210);
            backBuffer = Image.createImage(w, 96);
            worldGraphics = worldImage.getGraphics();
            worldGraphics.setFont(font);
            backBufferGraphics = backBuffer.getGraphics();
            backBufferGraphics.setFont(font);
            worldGraphics.drawImage(images.titleFrames[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            animOffsets[0] = h - 210;
            animOffsets[1] = animOffsets[0] - 96;
            animOffsets[5] = 17;
            animOffsets[6] = 80;
        } else {
            worldImage = Image.createImage(w, 150);
            backBuffer = Image.createImage(w, 96);
            worldGraphics = worldImage.getGraphics();
            worldGraphics.setFont(font);
            backBufferGraphics = backBuffer.getGraphics();
            backBufferGraphics.setFont(font);
            worldGraphics.drawImage(images.titleFrames[0], w / 2, 0, Graphics.TOP | Graphics.HCENTER);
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
            backBufferGraphics.drawImage(images.titleFrames[2], x, 0, Graphics.TOP | Graphics.LEFT);
        }

        state = 1;
        animFrame = 0;
        soundPlayer.play(0, true);
        animOffsets[3] = 110;
        animOffsets[4] = 246;
        animOffsets[7] = animOffsets[0] + 10;
        animOffsets[9] = animOffsets[6] - 40;
        animOffsets[10] = animOffsets[7] + 15;

        // Slots 2 and 0 are already baked into the buffers and are not drawn again.
        images.titleFrames[2] = null;
        images.titleFrames[0] = null;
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
        graphics.drawImage(backBuffer, 0, animOffsets[1], Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(worldImage, 0, animOffsets[0], Graphics.TOP | Graphics.LEFT);

        // The three clouds wrap modulo 166 + width and are drawn 116 pixels to the left, so x
        // spans -116 to width + 49. The start values 0, 110 and 246 stagger them.
        animOffsets[2] = (animOffsets[2] + 1) % (166 + getWidth());
        animOffsets[3] = (animOffsets[3] + 1) % (166 + getWidth());
        animOffsets[4] = (animOffsets[4] + 1) % (166 + getWidth());
        graphics.drawImage(images.titleFrames[3], animOffsets[2] - 116, animOffsets[1] + 68, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images.titleFrames[3], animOffsets[3] - 116, animOffsets[1] + 22, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images.titleFrames[3], animOffsets[4] - 116, animOffsets[1] + 60, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images.titleFrames[6], getWidth() / 2, animOffsets[5], Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(images.titleFrames[4 + animOffsets[8] / 2], animOffsets[9], animOffsets[10], Graphics.TOP | Graphics.LEFT);
        if (animOffsets[10] <= animOffsets[5] + 68 && animOffsets[9] <= (getWidth() - 115) / 2 - 10 && (animOffsets[6] + 149) < 0) {
            beginTransition();
        } else if ( animFrame >= 40 ) {
            animFrame--;
        }
        graphics.drawImage(images.titleFrames[7], getWidth() / 2, getHeight() - 30, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(images.titleFrames[8], getWidth() / 2, getHeight() - 20, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xFFFF00); // Yellow color for text
        graphics.drawString("请按任意键开始", getWidth() / 2, getHeight() - 65 + textOffsetY, Graphics.TOP | Graphics.HCENTER );
        // Drawn twice, one pixel apart, to thicken the text.
        graphics.drawString("请按任意键开始", getWidth() / 2 - 1, getHeight() - 65 + textOffsetY, Graphics.TOP | Graphics.HCENTER);
    }

    public void beginTransition() {
        // The sky fill and both buffers are flattened into one full-screen image so the buffers
        // can be freed. Later paints blit only rowStripImage.
        rowStripImage = Image.createImage(getWidth(), getHeight());
        rowStripGraphics = rowStripImage.getGraphics();
        rowStripGraphics.setFont(font);

        if ( animOffsets[1] > 0 ) {
            rowStripGraphics.setColor(0x4499FF);
            rowStripGraphics.fillRect(0, 0, getWidth(), animOffsets[1]);
        }

        rowStripGraphics.drawImage(backBuffer, 0, animOffsets[1], Graphics.TOP | Graphics.LEFT);
        rowStripGraphics.drawImage(worldImage, 0, animOffsets[0], Graphics.TOP | Graphics.LEFT);
        backBuffer = null; worldImage = null;
        backBufferGraphics = null; worldGraphics = null;
        state = 2;
        animFrame = 0;
        images.titleFrames[1] = null;
        originX = (getWidth() - 115) / 2;
        originY = animOffsets[5] + 70;
        images.loadTitle(2, getWidth(), getHeight());

        titleMenu = new byte[7];
        // Centres a 176 by 202 dialog.
        dialogX = (getWidth() - 176) / 2;
        dialogY = (getHeight() - 202) / 2;
    }

    public void paintTransition(Graphics graphics) {
        if (state == 2) {
            graphics.drawImage(rowStripImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            animOffsets[2] = (animOffsets[2] + 1) % (166 + getWidth());
            animOffsets[3] = (animOffsets[3] + 1) % (166 + getWidth());
            animOffsets[4] = (animOffsets[4] + 1) % (166 + getWidth());
            animOffsets[8] = (animOffsets[8] + 1) % 4;

            graphics.drawImage(images.titleFrames[3], animOffsets[2] - 116, animOffsets[1] + 68, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(images.titleFrames[3], animOffsets[3] - 116, animOffsets[1] + 22, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(images.titleFrames[3], animOffsets[4] - 116, animOffsets[1] + 60, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(images.titleFrames[6], getWidth() / 2, animOffsets[5], Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(images.titleFrames[4 + animOffsets[8] / 2], animOffsets[9], animOffsets[10], Graphics.TOP | Graphics.LEFT);

            if (pendingAction != -999) {
                // Keys that arrive while a scroll is pending (titleMenu[1] != 0) are dropped, not
                // queued.
                if (titleMenu[1] == 0)
                    handleTitleMenuKey();
                pendingAction = -999;
            }

            if ( state == 2 && !inSlotMenu ) {
                graphics.drawImage(images.miniFrames[0], originX, originY, Graphics.TOP | Graphics.LEFT);
                paintMenuCursor(graphics);
                graphics.drawImage(images.miniFrames[2 + (animOffsets[8] / 2 << 1)], originX + 58, originY + 30, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawImage(images.miniFrames[3 + (animOffsets[8] / 2 << 1)], originX + 58, originY + 96, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public void paintMenuCursor(Graphics graphics) {
        int side = 1;
        int rows = 4;
        // menuOrder lists the five menu entries in ring order with the selected one at position
        // 2. For titleMenu[0] = 0 it is {3, 4, 0, 1, 2}.
        menuOrder[0] = (titleMenu[0] + 3) % 5;
        menuOrder[1] = (titleMenu[0] + 4) % 5;
        menuOrder[2] = titleMenu[0];
        menuOrder[3] = (titleMenu[0] + 1) % 5;
        menuOrder[4] = (titleMenu[0] + 2) % 5;

        // titleMenu[1] is the pending scroll. +1 draws rows 1..4 and -1 draws rows 0..3, each
        // shifted 11 pixels the matching way, giving one half-step frame. 0 draws rows 1..3 at
        // rest, which centres the selection.
        if (titleMenu[1] > 0) {
            rows = 4;
            side = 1;
        } else if (titleMenu[1] < 0) {
            rows = 4;
            side = 0;
        } else {
            rows = 3;
        }

        graphics.setClip(originX + 20, originY + 30, 75, 66);
        for (int row = 0; row < rows; row++) {
            graphics.drawImage(images.miniFrames[1], originX + 20, originY + 31 + row * 21 - titleMenu[1] * 11 - (1 - side) * 21, Graphics.TOP | Graphics.LEFT);
            // Only the centre row at rest can match titleMenu[0], so only it gets the highlighted
            // image.
            if ( titleMenu[1] == 0 && menuOrder[side + row] == titleMenu[0] ) {
                graphics.drawImage(images.miniFrames[11 + menuOrder[side + row]], originX + 58, originY + 42 + row * 21 - titleMenu[1] * 11 - (1 - side) * 21, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                graphics.drawImage(images.miniFrames[6 + menuOrder[side + row]], originX + 58, originY + 42 + row * 21 - titleMenu[1] * 11 - (1 - side) * 21, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        graphics.setClip(0, 0, getWidth(), getHeight());

        // The index moves and the scroll flag clears only after the half-step frame is drawn, and
        // the index wraps within 0..4.
        if (titleMenu[1] < 0) {
            titleMenu[0]--;
            if (titleMenu[0] < 0) {
                titleMenu[0] = 4;
            }
            titleMenu[1] = 0;
        } else if (titleMenu[1] > 0) {
            titleMenu[0]++;
            if (titleMenu[0] > 4) {
                titleMenu[0] = 0;
            }
            titleMenu[1] = 0;
        }
    }

    public void handlePausePromptKey() {
        if (isActionKey(14) || pendingAction == RIGHT_SOFT_KEY) {
            pausePromptShown = false;
        }
        pendingAction = -999;
    }

    public void handleTitleMenuKey()
    {
        // Open dialogs are checked in this order, and each of the first four consumes the key.
        if (optionsOpen) {
            handleOptionsKey();
            return;
        }
        if (helpShown) {
            handleHelpPageKey();
            return;
        }
        if (inSlotMenu) {
            handleSlotMenu();
            return;
        }
        if (rankShown) {
            handleRankKey();
            return;
        }
        if (aboutShown)
            handleAboutKey();

        // Key 10 scrolls one entry back and key 11 one entry forward. The move itself happens in
        // paintMenuCursor.
        if (isActionKey(10)) {
            titleMenu[1] = -1;
            return;
        }
        if (isActionKey(11)) {
            titleMenu[1] = 1;
        } else if (isActionKey(14) || isActionKey(15)) {
            switch (titleMenu[0])
            {
            case 0:
                loadSaveSlots();
                break;
            case 1:
                cursorState[2] = 0;
                showHelp();
                break;
            case 2:
                showOptions();
                break;
            case 3:
                showAbout();
                 break;
            case 4:
                midlet.notifyDestroyed();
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

    public void handleRankKey()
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
                bestScore = loadBestScore();
                cursorState[1] = 1;
            } else {
                rankShown = false;
                images.menuFrames = null;
                dialogImage = null;
                dialogGraphics = null;
                cursorState[1] = 0;
            }
        } else if (pendingAction == RIGHT_SOFT_KEY) {
            rankShown = false;
            images.menuFrames = null;
            dialogImage = null;
            dialogGraphics = null;
            cursorState[1] = 0;
        }
        // The key is always consumed, so one press acts once.
        pendingAction = -999;
    }

    public void handleHelpPageKey() {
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
        } else if (isActionKey(14) || pendingAction == RIGHT_SOFT_KEY) {
            images.menuFrames = null;
            helpShown = false;
            // In state 10, closing returns to screen 4 with row 3 selected. Elsewhere the dialog
            // buffers are dropped.
            if ( state == 10 ) {
                openScreen(4);
                cursorState[1] = 1;
                cursorState[2] = 3;
            } else {
                dialogImage = null;
                dialogGraphics = null;
            }
        }

        pendingAction = -999;
    }

    public void handleAboutKey() {
        if (isActionKey(14) || pendingAction == RIGHT_SOFT_KEY) {
            images.menuFrames = null;
            aboutShown = false;
            if ( state == 10 ) {
                openScreen(4);
                cursorState[1] = 1;
                cursorState[2] = 3;
            } else {
                dialogImage = null;
                dialogGraphics = null;
            }
        }
        pendingAction = -999;
    }

    public void handleSlotMenu()
    {
        // titleMenu[3] is the step: 0 picks a slot, 1 chooses between two actions on a filled slot,
        // 2 is a yes/no in state 10, and 3 is a yes/no after choice 1. The right soft key backs out
        // one step and the left soft key confirms like key 14.
        if ( titleMenu[3] == 0 ) {

            if (pendingAction == RIGHT_SOFT_KEY) {
                images.menuFrames = null;
                optionsOpen = false;
                inSlotMenu = false;
                if (state == 10) {
                    openScreen(4);
                    cursorState[1] = 1;
                    cursorState[2] = 1;

                } else {
                    dialogImage = null;
                    dialogGraphics = null;
                }
                return;
            }

            if (isActionKey(10)) {
                titleMenu[4]--;
                if (titleMenu[4] < 0) {
                    titleMenu[4] = 2;
                    return;
                }
            } else if (isActionKey(11)) {
                titleMenu[4]++;
                if (titleMenu[4] > 2) {
                    titleMenu[4] = 0;
                    return;
                }
            } else if (isActionKey(14) || pendingAction == LEFT_SOFT_KEY) {
                // Slots with a negative first byte take the empty path: a notice in state 10,
                // otherwise state 17 starts at once.
                if ( saveSlots[titleMenu[4]][0] >= 0 ) {
                    if ( state == 10 ) {
                        titleMenu[6] = 0;
                        titleMenu[3] = 2;
                    } else {
                        titleMenu[3] = 1;
                        titleMenu[5] = 0;
                    }
                } else {
                    if ( state == 10 ) {
                        showNotice("无储存数据.", 1);
                    } else {
                        animFrame = 0;
                        state = 17;
                        loadingPaints = 0;
                    }
                }
            }

        } else if (titleMenu[3] == 1) {

            // Step 1 toggles with keys 10/11, while steps 2 and 3 toggle with 12/13.
            if (isActionKey(10) || isActionKey(11)) {
                titleMenu[5] = (byte) ((titleMenu[5] + 1) % 2);
                return;
            }
            if (isActionKey(14) || pendingAction == LEFT_SOFT_KEY) {
                // Choice 0 starts state 17 with animFrame 1. Choice 1 asks again in step 3 with
                // the first answer preselected.
                if (titleMenu[5] == 0) {
                    animFrame = 1;
                    state = 17;
                    loadingPaints = 0;
                } else {
                    titleMenu[6] = 0;
                    titleMenu[3] = 3;
                }
            } else if (pendingAction == RIGHT_SOFT_KEY) {
                titleMenu[3] = 0;
            }

        } else if (titleMenu[3] == 2) {

            if (isActionKey(12) || isActionKey(13)) {
                titleMenu[6] = (byte) ((titleMenu[6] + 1) % 2);
                return;
            }
            if (isActionKey(14) || pendingAction == LEFT_SOFT_KEY) {
                if (titleMenu[6] == 0) {
                    animFrame = 1;
                    state = 17;
                    loadingPaints = 0;
                } else {
                    titleMenu[3] = 0;
                }
            } else if (pendingAction == RIGHT_SOFT_KEY) {
                titleMenu[3] = 0;
            }

        } else if (titleMenu[3] == 3) {

            if (isActionKey(12) || isActionKey(13)) {
                titleMenu[6] = (byte) ((titleMenu[6] + 1) % 2);
                return;
            }
            if (isActionKey(14) || pendingAction == LEFT_SOFT_KEY) {
                // This path also records the chosen slot in saveSlot before state 17 starts.
                if (titleMenu[6] == 0) {
                    animFrame = 0;
                    state = 17;
                    loadingPaints = 0;
                    saveSlot = titleMenu[4];
                } else {
                    titleMenu[3] = 1;
                }
            } else if (pendingAction == RIGHT_SOFT_KEY) {
                titleMenu[3] = 1;
            }
        }
    }

    int bestScore, slotSeed;
    boolean topBarDirty;
    // 离屏缓冲的图形上下文
    Graphics columnStripGraphics, bottomPanelGraphics;
    byte[][] cropInfo;
    int[] counters;
    String[] texts;



    public void handleOptionsKey() {
        // Up and down skip item 1 and wrap between 0 and 2. Item 3 is not reached from here.
        if(isActionKey(10)){
            cursorState[2]--;
            if(cursorState[2]==1) cursorState[2]=0;
            if(cursorState[2]<0) cursorState[2]=2;
        }else if(isActionKey(11)){
            cursorState[2]++;
            if(cursorState[2]==1) cursorState[2]=2;
            if(cursorState[2]>2) cursorState[2]=0;
        }else if(isActionKey(12)){
            switch(cursorState[2]){
                case 0:
                case 1:
                case 2:
                    // 等级 0~5 循环
                    options[cursorState[2]]--;
                    if(options[cursorState[2]]<0) options[cursorState[2]]=5;
                    drawOptionLevels();
                    if(cursorState[2]==0){
                        if(options[0]==0){
                            soundPlayer.stopPlayer();
                            // On mute, the playing track's value moves into soundState[0] so that
                            // leaving mute can copy it back into soundState[2].
                            soundPlayer.soundState[0]=soundPlayer.soundState[2];
                        }
                        else{
                            soundPlayer.soundState[2]=soundPlayer.soundState[0];
                            // A value of 5 on the way down can only come from wrapping past 0, so
                            // soundState[0] is set to -1 only on the step out of mute.
                            if(options[cursorState[2]]==5) soundPlayer.soundState[0]=-1;
                            soundPlayer.play(soundPlayer.soundState[2], true);
                        }
                        soundPlayer.applyVolume();//apply volume change
                    }else if(cursorState[2]==1){
                        if(options[1]==0){
                            soundPlayer.stopPlayer();//stop if mute
                            soundPlayer.soundState[0]=soundPlayer.soundState[2];
                        }
                        else{
                            // Item 1 plays sound 7 each time its level changes, unless it is
                            // muted.
                            soundPlayer.play(7, false);
                        }
                        soundPlayer.applyVolume();
                    }
                    break;
                case 3:
                    // 开关项在 0/1 之间切换
                    options[cursorState[2]]++;
                    // Item 3 is an on/off switch.
                    options[cursorState[2]]%=2;
                    drawOptionLevels();
                    if(cursorState[2]==3){
                        if(options[3]==0) longDelay(100);
                    }
                    break;
                default:break;
            }
        }else if(isActionKey(13)||isActionKey(14)){
            switch(cursorState[2]){
                case 0:
                case 1:
                case 2:
                    options[cursorState[2]]++;
                    if(options[cursorState[2]]>5) options[cursorState[2]]=0;
                    drawOptionLevels();
                    if(cursorState[2]==0){
                        if(options[0]==0){//mute
                            soundPlayer.stopPlayer();
                            soundPlayer.soundState[0]=soundPlayer.soundState[2];
                        }
                        else{
                            soundPlayer.soundState[2]=soundPlayer.soundState[0];
                            // Going up, a value of 1 can only follow 0, so this is the same step
                            // out of mute as in the decrement branch.
                            if(options[cursorState[2]]==1) soundPlayer.soundState[0]=-1;
                            soundPlayer.play(soundPlayer.soundState[2], true);
                        }
                        soundPlayer.applyVolume();//apply volume change
                    }else if(cursorState[2]==1){
                        if(options[1]==0){
                            soundPlayer.stopPlayer();//stop if mute
                            soundPlayer.soundState[0]=soundPlayer.soundState[2];
                        }
                        else{
                            soundPlayer.play(7, false);
                        }
                        soundPlayer.applyVolume();
                    }
                    break;
                case 3:
                    options[cursorState[2]]++;
                    options[cursorState[2]]%=2;
                    drawOptionLevels();
                    if(cursorState[2]==3){
                        if(options[3]==0) longDelay(100);
                    }
                    break;
                default:break;
            }
        }else if(pendingAction == RIGHT_SOFT_KEY){

            saveOptions();

            images.menuFrames =null;
            optionsOpen=false;
            if(state==10){
                openScreen(4);
                cursorState[1]=1;cursorState[2]=2;
            }else{
                dialogImage = null;
                dialogGraphics = null;
            }
        }

        // -999 means no pending action; resetting it makes each key take effect once.
        pendingAction=-999;
    }

    public static void longDelay(int ms) { }

    public void loadGameResources() {

        try {
            decoder=new Gb2312Decoder();
        }catch (Exception ignored){}

        // Each repaint between loading steps lets the loading screen advance. If the decoder
        // constructor throws, loading still continues.
        repaint();

        images.loadTitle(0,getWidth(),0);
        repaint();
        images.loadWorkAndCrops();
        repaint();
        images.loadChFrames(0,0);
        repaint();

    }

    public void setupGame(boolean loadSave) {

        gameStarted =false;
        paused =false;
        // All buffer sizes below come from computeLayout, so it must run first.
        computeLayout();
        worldImage = Image.createImage(clipWidth, clipHeight);
        worldGraphics = worldImage.getGraphics();
        worldGraphics.setFont(font);
        backBuffer = Image.createImage(clipWidth, clipHeight);
        backBufferGraphics = backBuffer.getGraphics();
        backBufferGraphics.setFont(font);

        rowStripImage = Image.createImage(clipWidth, tileSize);
        rowStripGraphics = rowStripImage.getGraphics();
        rowStripGraphics.setFont(font);
        columnStripImage = Image.createImage(tileSize, clipHeight);
        columnStripGraphics = columnStripImage.getGraphics();
        columnStripGraphics.setFont(font);

        topBarImage = Image.createImage(screenWidth, 16);
        topBarGraphics = topBarImage.getGraphics();
        topBarGraphics.setFont(font);
        bottomPanelImage = Image.createImage(screenWidth, 32);
        bottomPanelGraphics = bottomPanelImage.getGraphics();
        bottomPanelGraphics.setFont(font);

        player=new FarmerController(this);
        gameMap=new GameMap(this);
        petManager=new PetManager(this);
        npcManager=new NpcManager(this);
        weatherEffects =new WeatherEffects(this);

        player.init();
        gameMap.init();
        petManager.loadData();
        gameMap.loadCrops();
        gameMap.loadSkills();

        cellLayers =new byte[20][20][3];
        crops=new short[1000][10];
        // These are sized by gameMap.mapCount, so gameMap.init must run before this point.
        cropGrid=new byte[gameMap.mapCount][20][20];
        markGrid=new byte[gameMap.mapCount][20][20];
        tileMarks=new short[1000][6];
        cellIds=new byte[20][20];
        inventory=new byte[72][2];

        seeds=new byte[41][2];
        // Row 40 is never cleared by resetState, which only touches rows 0..39, so it keeps -1
        // from here.
        seeds[40][0]=-1;seeds[40][1]=-1;

        pendingAction=-999;
        stripOffset =0;
        // This draws into topBarGraphics and bottomPanelGraphics, so the buffers above must exist first. It also
        // drops images.downFrames when done.
        drawHud();
        bannerState=new int[3];
        bannerState[0]=-1;
        bannerState[1]=-1;

        skillOffers=new byte[3][5][3];
        clockTiming =new byte[3];
        clockTiming[1]=34;
        // This reads player.state and petManager.skillId, so it must follow creation of player and petManager.
        updateClockTiming();
        state= 5;
        npcManager.initNpcs();

        if(loadSave){
            resetState();
        }
        lastHour = hour;
        setWeather(modes[3]);
        transition[0]=-1;transition[3]=0;

        gameMap.randomizeSpawns();

    }

    public void setWeather(byte mode) {
        // Only the effect matching the current modes[5] is released, and only when the new mode
        // differs. modes[5] itself is not changed here.
        if(modes[5]==3&&mode!=3) weatherEffects.releaseRain();
        else if(modes[5]==4&&mode!=4) weatherEffects.releaseSnow();
        switch(mode){

            case 3:
                weatherEffects.startRain();
                break;
            case 4:
                weatherEffects.initSnow();
                break;
            default:break;
        }
    }

    public void updateClockTiming() {
        if(eventFlags[15]==3){
            clockTiming[2]=70;
            return;
        }
        if (eventFlags[30]>0) {
            clockTiming[2] = 2;
            return;
        } else if(player.state== 9){
            clockTiming[2]=1;
            return;
        }

        // Example with clockTiming[1]=34: hour 18 or later gives 34*75/100=25, hours before 6 give 17,
        // and other hours give 34. The skill-31 bonus adds a quarter (25 becomes 31), but the early
        // returns above skip it.
        if (hour >= 18) clockTiming[2] = (byte) (clockTiming[1] * 75 / 100);
        else if(hour<6) clockTiming[2] = (byte) (clockTiming[1] /2);

        else clockTiming[2] = clockTiming[1];
        if(petManager.skillId==31) clockTiming[2] += clockTiming[2] /4;
    }

    public void resetState() {
        cropCount=0;
        markCount=0;

        for(int x = 0; x < 20; x++) {
            for(int z = 0; z < 20; z++) {
                for(int y=0;y<gameMap.mapCount;y++){
                    markGrid[y][x][z] =-1;
                    cropGrid[y][x][z]=-1;
                }
            }
        }
        for(int i = 0; i< eventFlags.length; i++) eventFlags[i]=0;
        modes[0]=modes[1]=0;
        modes[2]=1;
        modes[5]=modes[6]=modes[7]=0;
        coins[0]=coins[1]=coins[2]=coins[3]=coins[4]=0;
        player.questProgress[0]=0;
        for(int x=0;x<361;x++) weatherSchedule[x]=-1;
        for(int x=0;x<72;x++) inventory[x][0]=-1;
        for(int x=0;x<40;x++) seeds[x][0]=-1;
        eventFlags[31]=(byte)randomInt(3);
        eventFlags[36]=(byte)randomInt(3);

        for(int x=0;x<15;x++) petManager.units[x][5]=-1;
        player.tileCol=12;
        player.facing=2;

        // Called with tileCol already set to 12, so the view follows the start position.
        centerView(player.tileRow, player.tileCol);
        initialized =true; gameMap.loadMap(1);player.mapId= currentMap;
        eventFlags[2]=1;
        images.loadChFrames(100,0);
        npcManager.loadAnimation(117);
        hour=17;
        coins[0] =5000;
        soundPlayer.play(1,true);
        curtainTick=0;
        npcManager.applyHourSchedule(hour);
        // This runs after weatherSchedule was filled with -1 above, which selects the fresh-game branch
        // inside.
        planSeason();

        gameMap.initSkillOffers();
        coins[5]=-1;
    }
    public void emptyHook() {

    }

    public void spawnEntity(int x1, int y1, int layer, int itemId) {
        gameMap.maps[layer][x1][y1]=0;
        player.markMapTile(0, x1, y1, 1, 288);
        gameMap.maps[layer][x1][y1]=100;
        player.markMapTile(0, x1, y1, 0, 288);

        // cropCount is the next free row of crops (1000 rows). The cell stores that row,
        // and cropCount advances after the row is filled.
        cropGrid[layer][x1][y1]=(byte) this.cropCount;
        int row= this.cropCount;
        // 该格已有旧物件时先清除其标记
        if(markGrid[layer][x1][y1]>=0){
            player.removeMark(markGrid[layer][x1][y1],layer);
        }
        // Row layout: [0] layer, [1] item id, [6]/[7] cell coordinates, [9] copied from
        // cropInfo[itemId][3].
        crops[row][0]= (short) layer;
        crops[row][1]= (short) itemId;
        crops[row][2]=5;
        crops[row][3]=0;
        crops[row][4]= 0;
        crops[row][5]=9000;
        crops[row][6]= (short) x1;
        crops[row][7]= (short) y1;
        crops[row][8]= 29;
        crops[row][9]= (short) cropInfo[itemId][3];

        this.cropCount++;
        player.setTile(x1,y1, cellIds[x1][y1]);
        gameMap.maps[layer][x1][y1]=101;
        crops[cropGrid[layer][x1][y1]][5]=9000;
    }

    public void drawHud() {
        images.loadDownState();

        // The top bar is 16 px high and the bottom panel 32 px. Both are drawn once into offscreen
        // images and blitted later.
        topBarGraphics.setColor(14333551);
        topBarGraphics.fillRect(1, 1,screenWidth-2, 14);
        topBarGraphics.setColor(4270080);
        topBarGraphics.drawRect(0, 0,screenWidth-1, 15);

        bottomPanelGraphics.setColor(14333551);
        bottomPanelGraphics.fillRect(0, 0,screenWidth,32);
        bottomPanelGraphics.setColor(4270080);
        bottomPanelGraphics.drawRect(0, 0,screenWidth-1,31);
        bottomPanelGraphics.setColor(12094000);
        bottomPanelGraphics.drawRect(1, 1,screenWidth-3, 29);

        if(compactLayout){
            topBarGraphics.drawImage(images.downFrames[0],0,0,Graphics.TOP|Graphics.LEFT);
            // Anchor 24 is TOP|RIGHT (16+8), so these images end at the given x. Drawing at
            // screenWidth puts them flush with the right edge.
            topBarGraphics.drawImage(images.downFrames[1],screenWidth,0, Graphics.TOP|Graphics.RIGHT);
            topBarGraphics.drawImage(images.downFrames[2],10,6,Graphics.TOP|Graphics.LEFT);
            topBarGraphics.drawImage(images.downFrames[3],screenWidth-10,6,Graphics.TOP|Graphics.RIGHT);

            topBarGraphics.drawImage(images.downFrames[4],hudOffset+7,2,Graphics.TOP|Graphics.LEFT);

            topBarGraphics.drawImage(images.downFrames[5],hudOffset,2,Graphics.TOP|Graphics.LEFT);
            topBarGraphics.drawImage(images.downFrames[6],hudOffset+57,2,Graphics.TOP|Graphics.LEFT);
            topBarGraphics.drawImage(images.downFrames[7],hudOffset+67,2,Graphics.TOP|Graphics.LEFT);

            topBarGraphics.drawLine(hudOffset+185,1,hudOffset+185,14);

            topBarGraphics.setColor(12094000);
            topBarGraphics.drawLine(hudOffset+65,1,hudOffset+65,14);
            topBarGraphics.drawLine(hudOffset+105,1,hudOffset+105,14);

            topBarGraphics.drawLine(hudOffset+137,1,hudOffset+137,14);
            topBarGraphics.drawLine(hudOffset+184,1,hudOffset+184,14);

            topBarGraphics.drawImage(images.downFrames[8],hudOffset+106,1, Graphics.TOP|Graphics.LEFT);
            topBarGraphics.drawImage(images.downFrames[15],hudOffset+175,4, Graphics.TOP|Graphics.LEFT);

            bottomPanelGraphics.drawImage(images.downFrames[2],7,16, Graphics.TOP|Graphics.LEFT);
            bottomPanelGraphics.drawImage(images.downFrames[3],screenWidth-7,16, Graphics.TOP|Graphics.RIGHT);

            bottomPanelGraphics.drawImage(images.downFrames[9],0,0, Graphics.TOP|Graphics.LEFT);
            bottomPanelGraphics.drawImage(images.downFrames[10],screenWidth,0, Graphics.TOP|Graphics.RIGHT);
            bottomPanelGraphics.drawImage(images.downFrames[11],8,22, Graphics.TOP|Graphics.LEFT);
            bottomPanelGraphics.drawImage(images.downFrames[12],screenWidth-8,22, Graphics.TOP|Graphics.RIGHT);

            bottomPanelGraphics.drawImage(images.downFrames[13], hudX,5,Graphics.TOP|Graphics.LEFT);

            bottomPanelGraphics.setColor(5709312);
            bottomPanelGraphics.fillRect(hudX +77,6,39,20);
            bottomPanelGraphics.drawImage(images.downFrames[14],hudX +124,8,Graphics.TOP|Graphics.LEFT);
        }else{
            topBarGraphics.setColor(12094000);
            topBarGraphics.drawLine(hudOffset+1,1,hudOffset+1,14);
            topBarGraphics.drawLine(hudOffset+55,1,hudOffset+55,14);

            topBarGraphics.drawLine(hudOffset+95,1,hudOffset+95,14);
            topBarGraphics.drawLine(hudOffset+127,1,hudOffset+127,14);

            topBarGraphics.drawLine(hudOffset+174,1,hudOffset+174,14);

            topBarGraphics.drawImage(images.downFrames[4],hudOffset+4,2,Graphics.TOP|Graphics.LEFT);

            topBarGraphics.drawImage(images.downFrames[7],hudOffset+57,2,Graphics.TOP|Graphics.LEFT);
            topBarGraphics.drawImage(images.downFrames[8],hudOffset+96,1,Graphics.TOP|Graphics.LEFT);

            topBarGraphics.drawImage(images.downFrames[15],hudOffset+165,4, Graphics.TOP|Graphics.LEFT);


            bottomPanelGraphics.drawImage(images.downFrames[13], hudX+3,5,Graphics.TOP|Graphics.LEFT);

            bottomPanelGraphics.setColor(5709312);
            bottomPanelGraphics.fillRect(hudX +80,6,39,20);
            bottomPanelGraphics.drawImage(images.downFrames[14],hudX +121,8,Graphics.TOP|Graphics.LEFT);
        }

        // HUD 已画入缓冲，释放图片
        images.downFrames =null;
        topBarDirty =true;
        redrawRequested =true;
    }

    public void planSeason() {
        modes[2]=1;
        // After resetState, weatherSchedule[360] is -1, so a fresh game always takes the else branch and
        // clears modes[5].
        if(weatherSchedule[360]>=0){
            weatherSchedule[0]= modes[3];
            weatherSchedule[1]= modes[6];
            weatherSchedule[2]= modes[7];
        }else{
            weatherSchedule[0]=0;weatherSchedule[1]=0;
            modes[5]=0;
        }
        for(int i=2;i<362;i++) weatherSchedule[i]=0;

        // 按 modes[1] 的模式随机填充 weatherSchedule[2..361]
        for(int i=2;i<362;i++){
            switch(modes[1]){
                case 0:
                case 2:

                    // Run thresholds: 8 for modes 0 and 2, 20 for mode 1, 10 for mode 3.
                    if(i>=4&&i<358&&randomInt(100)<=8){
                        weatherSchedule[i-2]=(byte)(1+randomInt(1));
                        weatherSchedule[i-1]=(byte)(1+randomInt(1));
                        weatherSchedule[i]=3;
                        int runLength=randomInt(5);
                        if(i+runLength>360) runLength=360-i;
                        for(int j=0;j<runLength;j++){
                            weatherSchedule[i+j]=3;
                        }
                        i+=runLength;
                        // The i<361 guard keeps the write to i+1 within index 361.
                        if(i<361){
                            weatherSchedule[i]=(byte)(1+randomInt(1));
                            weatherSchedule[i+1]=(byte)(1+randomInt(1));
                        }
                    }
                    else if(randomInt(100)<=10) weatherSchedule[i]=(byte)(1+randomInt(1));
                    break;
                case 1:
                    if(i>=4&&i<358&&randomInt(100)<=20){
                        weatherSchedule[i-2]=(byte)(1+randomInt(1));
                        weatherSchedule[i-1]=(byte)(1+randomInt(1));
                        weatherSchedule[i]=3;
                        int runLength=randomInt(5);
                        if(i+runLength>360) runLength=360-i;
                        for(int j=0;j<runLength;j++){
                            weatherSchedule[i+j]=3;
                        }
                        i+=runLength;
                        if(i<361){
                            weatherSchedule[i]=(byte)(1+randomInt(1));
                            weatherSchedule[i+1]=(byte)(1+randomInt(1));
                        }
                    }
                    else if(randomInt(100)<=5) weatherSchedule[i]=(byte)(1+randomInt(1));
                    break;
                case 3:

                    if(i>=4&&i<358&&randomInt(100)<=10){
                        weatherSchedule[i-2]=(byte)(1+randomInt(1));
                        weatherSchedule[i-1]=(byte)(1+randomInt(1));
                        weatherSchedule[i]=(byte)(3+randomInt(1));
                        int runLength=randomInt(5);
                        if(i+runLength>360) runLength=360-i;
                        for(int j=0;j<runLength;j++){
                            if(randomInt(100)<=50) weatherSchedule[i+j]=3;
                            else weatherSchedule[i+j]=4;
                        }
                        i+=runLength;
                        if(i<361){
                            weatherSchedule[i]=(byte)(1+randomInt(1));
                            weatherSchedule[i+1]=(byte)(1+randomInt(1));
                        }
                    }
                    else if(randomInt(100)<=15) weatherSchedule[i]=(byte)(1+randomInt(1));
                    break;
                default:break;

            }
        }


        visitorSchedule =new byte[30];
        // Places 4 cells of 1, then 3 cells of 2+randomInt(2), each on a distinct empty index
        // other than 1. A taken index repeats the draw through i--.
        for(int i=0;i<4;i++){
            int j;
            if(((j=randomInt(29)) !=1)&& visitorSchedule[j]==0) visitorSchedule[j]=1;
            else i--;
        }
        for(int i=0;i<3;i++){
            int j;
            if(((j=randomInt(29)) !=1)&& visitorSchedule[j]==0) visitorSchedule[j]=(byte)(2+randomInt(2));
            else i--;
        }
    }


    public void drawHealthBars(Graphics g) {
        // 两条白色状态条，长度随 player.vitals[0]/[1] 变化
        g.setColor(16777215);
        // 第1条
        if(compactLayout) g.fillRect(hudX +175-(5000-player.vitals[0])/100, originY +clipHeight+9, (5000-player.vitals[0])/100, 5);
        else g.fillRect(hudX+172-(5000-player.vitals[0])/100, originY +clipHeight+9, (5000-player.vitals[0])/100, 5);
        // 第2条
        if(compactLayout) g.fillRect(hudX +175-(5000-player.vitals[1])/100, originY +clipHeight+18, (5000-player.vitals[1])/100, 5);
        else g.fillRect(hudX+172-(5000-player.vitals[1])/100, originY +clipHeight+18, (5000-player.vitals[1])/100, 5);
    }

    public void drawMap() {
        // Only the visible cell range is drawn, offset by the pixel scroll.
        for(int col=firstVisibleColumn;col<=lastVisibleColumn;col++)
            for(int row=firstVisibleRow;row<=lastVisibleRow;row++) {
                drawCell(worldGraphics, col, row, col * tileSize - scrollX, row * tileSize - scrollY);
            }

        renderOverlay(worldGraphics,0,0, clipWidth, clipHeight);
        hasResult =true;

        if(player.state== 4){
            // 玩家前方 48×48 区域画虚线框
            worldGraphics.setColor(16776192);
            // The 48×48 box starts one tile left of tileRow and one tile below tileCol. Dashes
            // repeat every 4 px.
            int boxX=(player.tileRow-1)*tileSize-scrollX, boxY =(player.tileCol+1)*tileSize-scrollY;
            for(int i=0;i<48;i+=4){
                worldGraphics.drawLine(boxX+i,boxY,boxX+i+2,boxY);
                worldGraphics.drawLine(boxX+i,boxY+47,boxX+i+2,boxY+47);
                worldGraphics.drawLine(boxX,boxY+i,boxX,boxY+i+2);
                worldGraphics.drawLine(boxX+47,boxY+i,boxX+47,boxY+i+2);
            }

            // fishingData[4]/[5] hold the box origin stored by startAction. The bar is drawn 60 px above
            // it.
            if(player.animFrame[0]>=2){
                worldGraphics.setColor(16777215);
                worldGraphics.fillRect(player.fishingData[4]+1, player.fishingData[5]-60,46,3);
                worldGraphics.setColor(0);
                worldGraphics.drawRect(player.fishingData[4], player.fishingData[5]-61,47,4);
            }
        }

    }

    public void centerView(int x, int y) {
        // This finds the first visible column and row so the view centres on (x, y), then clamps
        // it to the map edge. For example, with columns=11, mapWidth=20 and x=18: firstVisibleColumn
        // becomes 13, lastVisibleColumn 23 is clamped to 19, and firstVisibleColumn pulls back to 9.
        firstVisibleColumn =x-columns /2; firstVisibleRow =y- visibleRows /2;
        if(firstVisibleColumn <0) firstVisibleColumn =0; if(firstVisibleRow <0) firstVisibleRow =0;
        lastVisibleColumn = firstVisibleColumn + columns -1;
        if(lastVisibleColumn >= mapWidth){
            lastVisibleColumn = mapWidth -1;
            firstVisibleColumn = lastVisibleColumn - columns +1;
        }
        scrollX = firstVisibleColumn * tileSize;
        lastVisibleRow = firstVisibleRow + visibleRows -1;
        if(lastVisibleRow >= mapHeight){
            lastVisibleRow = mapHeight -1;
            firstVisibleRow = lastVisibleRow - visibleRows +1;
        }
        scrollY = firstVisibleRow * tileSize;
    }

    public void startAction(int power) {

        player.loadActionFrames(1);
        player.facing=0;
        worldGraphics.setColor(16776192);
        int boxX=(player.tileRow-1)*tileSize-scrollX, boxY =(player.tileCol+1)*tileSize-scrollY;
        for(int i=0;i<48;i+=4){
            worldGraphics.drawLine(boxX+i,boxY,boxX+i+2,boxY);
            worldGraphics.drawLine(boxX+i,boxY+47,boxX+i+2,boxY+47);
            worldGraphics.drawLine(boxX,boxY+i,boxX,boxY+i+2);
            worldGraphics.drawLine(boxX+47,boxY+i,boxX+47,boxY+i+2);
        }
        player.animFrame[0]=player.animFrame[1]=0;
        player.state= 4;
        player.fishingData=new int[9];
        player.fishingData[0]= 24;
        player.fishingData[1]=24;

        // A eventFlags[19] value of 2 from an earlier action drops back to 1, which allows the
        // days-4-to-6 case below again.
        if(eventFlags[19]==2) eventFlags[19]=1;
        if(currentMap==10) player.fishingData[2]=randomInt(2);
        else player.fishingData[2]=(byte)currentMap;
        if(currentMap==1&&eventFlags[17]==1) player.fishingData[3]=1;
        else if(currentMap==2&&eventFlags[24]==1) player.fishingData[3]=2;
        else if(currentMap==2&&eventFlags[19]==1&&hour>=4&&hour<=6){
            player.fishingData[2]=3;
            eventFlags[19]=2;
        }

        else{
            int roll=randomInt(100);
            // Skills 12..14 add 700, 1400 or 2100 power before the chance tiers are picked.
            if(petManager.skillId>=12&&petManager.skillId<=14) power+=(petManager.skillId-11)*700;
            int chance;
            if(power>=20000) chance=20;
            else if(power>=10000) chance=11;
            else if(power>=5000) chance=6;
            else chance=3;
            if(currentMap==10) chance+=5;
            if(eventFlags[15]!=3){
                // The roll applies only when tutorialLesson is -1 and eventFlags[15] is not 3.
                if(roll<=chance&&tutorialLesson==-1) player.fishingData[2]=3;
            }

            if(eventFlags[15]==3) player.fishingData[3]=randomInt(4);
            else if(player.fishingData[2]==3) player.fishingData[3]=0;
            else{
                if(power<=0) power=1;
                // Worked values of 4-4000/power: power 1000 gives 0, 2000 gives 2, 4000 gives 3,
                // and anything above 4000 gives 4. The clamp keeps powers under 1000 at 0, and the
                // guard above keeps the division off zero.
                player.fishingData[3]=4-4000/power;
                if(player.fishingData[3]<0) player.fishingData[3]=0;
                if(randomInt(100)<=30) player.fishingData[3]=randomInt(4);
            }
        }

        player.fishingData[4]=boxX;
        player.fishingData[5]= boxY;
        player.fishingData[6]=30+randomInt(50);
        player.fishingData[7]=138+ 46 *player.fishingData[3];
        // 138 is 3×46, so fishingData[8] always comes out as 3+fishingData[3]. For example, fishingData[3]=2 gives
        // fishingData[7]=230 and fishingData[8]=5.
        player.fishingData[8]= player.fishingData[7]/ 46;
    } 
	Graphics petCardGraphics;
	private int startupCounter;
	private int startupTimer;
	private long startupTime;

	/**
	 * 更新游戏逻辑，区分不同状态并重新渲染世界
	 */
	public void updateGameLogic() {
		int slotIndex = player.findFreeSlot(0);
		if (currentMap == 1 && eventFlags[17] == 1) { 
			gameMap.itemId = 11; 
		} else if (currentMap == 2 && eventFlags[24] == 1) { 
			npcManager.placeNpc(53, 2, 5, 14); 
			showDialog(54, 0, ""); 
		} else if (eventFlags[15] != 3 && player.fishingData[2] <= 2) { 
			// Tile value example: fishingData[2]=1 and fishingData[3]=2 give 60+5+2 = 67.
			inventory[slotIndex][0] = (byte) (60 + player.fishingData[2] * 5 + player.fishingData[3]); 
			inventory[slotIndex][1] = 10; 
		}
		// The map 2 / eventFlags[24] case skips the action step. The flag is cleared below so that
		// the next call takes the normal path.
		if (currentMap != 2 || eventFlags[24] != 1) {
			if (player.fishingData[2] == 3) { 
				player.performAction(11); 
			} else {
				player.performAction(7); 
				player.currentTask[3] = (byte) (player.fishingData[2] * 5 + player.fishingData[3]); 
				if (eventFlags[15] == 3) { 
					// Reward example: fishingData[2]=1 and fishingData[3]=2 give 5 + 3×10 = 35.
					player.rewards[1] += player.fishingData[2] * 5 + (player.fishingData[3] + 1) * 10; 
				}
			}
		}
		if (tutorialLesson == -1 && (currentMap != 2 || eventFlags[24] != 1)) { 
			saveToRecordStore(false); 
		}
		if (eventFlags[24] > 0 && currentMap == 2) { 
			eventFlags[24] = 0; 
		}
		redrawAroundPlayer(); 
		if (tutorialLesson == 1) { 
			showDialog(14, 33, ""); 
		}
	}

	/**
	 * 在后台缓冲上重新绘制玩家周围的地图格子
	 */
	public void redrawAroundPlayer() {
		int offsetX = (player.tileRow - 1) * tileSize - scrollX;
		int offsetY = (player.tileCol + 1) * tileSize - scrollY;
		// 绘制玩家周围的地图格子
		for (int row = 0; row < 3; row++) {
			// Draws a 3-wide strip: one cell at tileCol-3, placed 4 tiles above offsetY, plus
			// three cells from tileCol+1 to tileCol+3.
			drawCell(worldGraphics, player.tileRow - 1 + row, player.tileCol - 3, offsetX + row * tileSize, offsetY - 4 * tileSize);
			for (int col = 0; col < 3; col++) {
				drawCell(worldGraphics, player.tileRow - 1 + row, player.tileCol + 1 + col, offsetX + row * tileSize, offsetY + col * tileSize);
			}
		}
		// 在后台缓冲上叠加绘制
		renderOverlay(worldGraphics, offsetX, offsetY, 48, 48);
		// tileSize<<2 equals 4×tileSize, which lines this overlay up with the lone upper cell.
		renderOverlay(worldGraphics, offsetX, offsetY - (tileSize << 2), 48, 16);
		if (player.state != 3) {
			player.state = 0; 
		}
		// Clears player.fishingData, so updateGameLogic must read every fishingData value before it calls
		// redrawAroundPlayer. Moving the redrawAroundPlayer call earlier would make those reads fail.
		player.fishingData = null; 
		player.animFrame[1] = 0; 
		player.animFrame[0] = 0; 
		player.facing = 1; 
	}

	/**
	 * 游戏线程主循环，负责启动阶段、资源加载及定期刷新画面
	 */
	public void run() {
		// 启动阶段
		if (startupStage < 1) {
			while (elapsedTime < budget) { 
				if (isShown()) { 
					long startTime = System.currentTimeMillis();
					clearState(); 
					repaint(); 
					serviceRepaints(); 
					// serviceRepaints blocks until paint has run, so this interval includes the
					// paint. The sleep only pads the rest of frameDelay.
					int elapsed = (int) (System.currentTimeMillis() - startTime);
					if (elapsed < frameDelay) { 
						try {
							Thread.sleep(frameDelay - elapsed); 
						} catch (Exception exception) { 
							// 忽略异常
						}
						// elapsedTime grows by a fixed frameDelay per shown frame, not by measured
						// time. So budget counts frames shown, and hidden time does not count.
						elapsedTime += frameDelay; 
					} else {
						elapsedTime += frameDelay; 
					}
				} else {
					// Not shown yet: wait a frame instead of spinning, so the host can show it.
					try {
						Thread.sleep(frameDelay); 
					} catch (Exception exception) { 
					}
				}
			}
			incrementInitCount(); 
			try {
				startGame(); 
			} catch (Exception exception) { 
							// 忽略异常
			} 
			// After the startup budget ends, this call returns without entering the game loop
			// below.
			return; 
		}
		// 游戏状态循环
		while (true) {
			try {
				// Frame delay falls as options[2] rises. For example, 5 gives 40 ms, 3 gives 80
				// ms and 0 gives 140 ms.
				Thread.sleep(40 + (5 - options[2]) * 20); 
			} catch (Exception exception) { 
							// 忽略异常
			} 
			switch (state) {
				case 5: case 6: case 7: case 8: case 9: case 10: case 11:
				case 127: 
					repaint(0, 0, screenWidth, getHeight()); 
					break;
				case 51: 
					repaint(0, 0, screenWidth, screenHeight); 
					break;
				case 0: case 1: case 2: case 12: case 13: case 14: case 15: case 16: case 17: 
					repaint(0, 0, getWidth(), getHeight()); 
					break;
			}
			// 音乐控制
			if (state == 10) { 
			} else if (soundPlayer.soundState[0] >= 0) { 
				if (soundPlayer.soundState[1] >= 0 && !pausePromptShown && (state != 9 || dialogImage == null)) { 
					// The countdown holds while player.state is 9, but playback still starts if
					// the count is already 0 or less.
					if (player == null || player.state != 9) {
						soundPlayer.soundState[1]--; 
					}
					if (soundPlayer.soundState[1] <= 0) {
						soundPlayer.play(soundPlayer.soundState[0], true); 
					}
				}
			}
			Thread.yield(); 
		}
	}

	/**
	 * 当应用被隐藏时调用
	 */
	protected void hideNotify() {
		// A hide during startup stage 1 only moves the stage on. Later hides pause the game.
		if (startupStage == 1) { 
			startupStage++; 
		} else {
			pauseGame(); 
		}
	}

	/**
	 * 当应用被显示时调用
	 */
	protected void showNotify() {
		onShow(); 
	}

	/**
	 * 暂停游戏
	 */
	protected final void pauseGame() {
		// While pausePromptShown is set, paint shows only the pause prompt and run() skips the music
		// countdown.
		pausePromptShown = true; 
		if (soundPlayer.soundState[0] >= 0) { // 停止音乐播放并重置状态
			soundPlayer.stopPlayer();
			// Restores the saved track id and sets a 10-tick countdown. run() decrements
			// soundState[1] once per loop and restarts playback when it reaches 0 or less.
			soundPlayer.soundState[0] = soundPlayer.soundState[2]; 
			soundPlayer.soundState[1] = 10; 
		}
		if (state == 5) {
			// In state 5, pausing also sends the left soft key through keyPressed so that screen
			// reacts as if the key were pressed.
			keyPressed(LEFT_SOFT_KEY); 
		}
	}

	/**
	 * 当应用被显示时调用
	 */
	protected final void onShow() {
	}

	/**
	 * 游戏画面主要绘制逻辑
	 */
	public void paint(Graphics graphics) {
		// 启动阶段：逐帧解码字符串
		if (startupStage < 1) {
			if (decodeIndex < 20) { 
				// Decodes one entry per startup frame, so the 20 entries are spread over the first
				// 20 splash paints.
				decodedStrings[decodeIndex] = decodeString(decodedStrings[decodeIndex]); 
				decodeIndex++; 
			}
			graphics.setColor(0); 
			graphics.fillRect(0, 0, getWidth(), getHeight()); 
			graphics.setColor(16777215); 
			if (splashImage != null) {
				graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER); 
				return; 
			}
			return; 
		}
		// 暂停提示
		if (pausePromptShown) {
			graphics.setFont(font2); 
			graphics.setColor(0); 
			graphics.fillRect(0, 0, getWidth(), getHeight()); 
			final String buttonText = "请按中间键继续游戏"; 
			int boxWidth = font2.stringWidth(buttonText) + 10;
			int boxHeight = getHeight() / 2 - 20;
			// 绘制按钮
			graphics.setColor(16774359);
			graphics.fillRect((getWidth() - boxWidth) / 2, boxHeight, boxWidth, 20); 
			graphics.setColor(6098964);
			graphics.drawRect((getWidth() - boxWidth) / 2, boxHeight, boxWidth - 1, 19); 
			graphics.setColor(12292683);
			graphics.drawRect((getWidth() - boxWidth) / 2 + 1, boxHeight + 1, boxWidth - 3, 17); 
			graphics.setColor(16770206);
			graphics.drawRect((getWidth() - boxWidth) / 2 + 2, boxHeight + 2, boxWidth - 5, 15); 
			graphics.setColor(0); 
			graphics.drawString(buttonText, getWidth() / 2, boxHeight + 4 + textOffsetY, Graphics.TOP | Graphics.HCENTER); 
			// 绘制ok
			graphics.setColor(0); 
			graphics.fillRect((getWidth() - 30) / 2, boxHeight + 20, 30, 14); 
			graphics.setColor(6098964);
			graphics.drawRect((getWidth() - 30) / 2, boxHeight + 20, 29, 14); 
			graphics.setColor(13421619);
			graphics.drawString("OK", getWidth() / 2, boxHeight + 20 + textOffsetY, Graphics.TOP | Graphics.HCENTER); 
			handlePausePromptKey(); 
			return; 
		}
		graphics.setFont(font); 
		if (state >= 5 || state == 2) { 
			if (noticeText != null) {
				if (pendingAction == Canvas.FIRE || pendingAction == Canvas.KEY_NUM5 || pendingAction == RIGHT_SOFT_KEY || messageTimer <= 0) { 
					noticeText = null; 
				}
				// Any pending key is used up here by the message box. When noticeText is set, the
				// overlay check below sees -999 and does not close petCardImage in the same frame.
				pendingAction = -999; 
			}
			if (petCardShown > 0) {
				if (pendingAction != -999) {
					petCardImage = null; 
					petCardGraphics = null; 
					petCardShown = 0; 
					if (state == 10) { 
						gameMap.showPopup(55, 0, 0); 
					} else {
						gameMap.showPopup(7, 0, 0); 
					}
				}
				pendingAction = -999; 
			}
		}
		// 绘制顶部和底部条幅及地图
		if (barDrawn) {
			if (originY > 0) {
				graphics.setColor(7162112);
				graphics.fillRect(0, 0, getWidth(), originY); 
				graphics.fillRect(0, getHeight() - originY, getWidth(), originY); 
				if (state == 5 || state == 6 || state == 7 || state == 9) { 
					drawTopBar(graphics); 
					drawBottomPanel(graphics, true); 
					redrawRequested = true; 
					topBarDirty = true; 
				}
			}
			barDrawn = false; 
		}
		switch (state) {
			case 9:
				if (npcManager.pendingPopup >= 0) {
					npcManager.pendingPopup = -1; 
				}
				if (dialogImage == null) {
					paintGameFrame(graphics); 
				}
				if (state != 9 || npcManager.bannerImage == null) { 
					if (dialogImage != null) {
						paintScreen(graphics); 
						paintPage(graphics); 
					}
				} else {
					if (npcManager.portraitImage != null) {
						graphics.drawImage(npcManager.portraitImage, getWidth() - 5, originY + clipHeight - 16, Graphics.BOTTOM | Graphics.RIGHT); 
					}
					drawStatusBar(graphics); 
				}
				if (dialogImage == null && npcManager.bannerImage == null) {
					drawBottomPanel(graphics, true); 
				}
				drawPopupMenu(graphics); 
				break;
			case 5: case 6: case 7: case 127:
				paintGameFrame(graphics); 
				if (state == 6) {
					drawTopBar(graphics); 
				}
				if (curtainTick >= 0) {
					weatherEffects.drawCurtain(graphics); 
				}
				if (state == 6) {
					if (gameMap.popupImage != null && getWidth() >= 240) { 
						graphics.drawImage(gameMap.popupImage, (getWidth() - gameMap.popupImage.getWidth()) / 2, (getHeight() - gameMap.popupImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT); 
					}
					if (redrawRequested && !paused) {
						npcManager.drawDialog(graphics); 
					}
					if (npcManager.portraitImage != null) {
						graphics.drawImage(npcManager.portraitImage, getWidth() - 5, originY + clipHeight - 16, Graphics.BOTTOM | Graphics.RIGHT); 
					}
					if (state == 6 || state == 9) { 
						drawStatusBar(graphics); 
					}
				}
				if (eventFlags[2] == 1 || tutorialLesson >= 0 && tutorialLesson <= 4) { 
					if (state == 6) { 
						drawOutlinedText("# : 跳过", 16768790, 5, originY + clipHeight - 50, graphics); 
					} else { 
						drawOutlinedText("# : 跳过", 16768790, 5, originY + clipHeight - 20, graphics); 
					}
				}
				break;
			case 0:
				graphics.setColor(16777215); 
				graphics.fillRect(0, 0, getWidth(), getHeight()); 
				// Title frame index by animFrame: 0–30 uses frame 0, 31–59 uses frame 1, and 60–99
				// uses frame 2. At 100 it shows the loading text, loads, and moves to state 16.
				if (animFrame <= 30) {
					graphics.drawImage(images.titleFrames[0], (getWidth() - images.titleFrames[0].getWidth()) / 2, (getHeight() - images.titleFrames[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT); 
				} else if (animFrame >= 30 && animFrame < 60) {
					graphics.drawImage(images.titleFrames[1], (getWidth() - images.titleFrames[1].getWidth()) / 2, (getHeight() - images.titleFrames[1].getHeight()) / 2, Graphics.TOP | Graphics.LEFT); 
				} else {
					graphics.drawImage(images.titleFrames[2], (getWidth() - images.titleFrames[2].getWidth()) / 2, (getHeight() - images.titleFrames[2].getHeight()) / 2, Graphics.TOP | Graphics.LEFT); 
				}
				animFrame++; 
				if (animFrame >= 100) { 
					animFrame = 0; 
					graphics.setColor(0); 
					graphics.fillRect(0, 0, getWidth(), getHeight()); 
					graphics.setColor(16777215); 
					graphics.drawString("载入中...", getWidth() / 2, getHeight() / 2 + 30, Graphics.BOTTOM | Graphics.HCENTER); 
					images.loadTitle(3, getWidth(), 0); 
					state = 16; 
				}
				// Keys pressed during the title animation are thrown away.
				pendingAction = -999; 
				break;
			case 1:
				paintTitle(graphics); 
				break;
			case 2:
				paintTransition(graphics); 
				break;
			case 8:
				weatherEffects.drawIntro(graphics); 
				break;
			case 11:
				switch (miniGameKind) {
					case 0: 
						drawSlotGame(graphics); 
						break;
					case 1: 
						drawRaiseLowerGame(graphics); 
						break;
					case 2: 
						drawRaceScreen(graphics); 
						break;
				}
				break;
			case 10:
				drawTopBar(graphics); 
				drawBottomPanel(graphics, true);	
				drawMoneyPanel(graphics); 
				paintScreen(graphics); 
				break;
			case 14:
				drawResults(graphics); 
				break;
			case 13:
				drawGameOver(graphics); 
				break;
			case 15:
				drawScoreScreen(graphics); 
				break;
			case 12:
				graphics.setColor(0); 
				graphics.fillRect(0, 0, getWidth(), getHeight()); 
				// setAlpha gets 50 up to 250 in steps of 10 over frames 0–20. Over frames 80–99 it
				// gets 250 down to 60. Frames 21–79 pass no value here.
				if (animFrame <= 20) {
					setAlpha(50 + animFrame * 10); 
				} else if (animFrame >= 80) {
					setAlpha(250 - (animFrame - 80) * 10); 
				}
				// Anchor 3 is HCENTER|VCENTER (1|2), so the image centre sits at the screen
				// centre.
				graphics.drawImage(images.miniFrames[0], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER); 
				setAlpha(255); 
				animFrame++; 
				if (animFrame >= 100) { 
					drawTopBar(graphics); 
					drawBottomPanel(graphics, true); 
					redrawRequested = true; 
					topBarDirty = true; 
					images.miniFrames = null; 
					state = 7; 
				}
				break;
			case 16:
				animFrame++; 
				// State 16 moves on after 30 frames or at once on any key.
				if (animFrame >= 30 || pendingAction != -999) {
					pendingAction = -999;
					initBackground();
				}
				break;
		}
		// 绘制计时器
		if (state >= 5) {
			if (eventFlags[7] == 1) {
				if (state == 5) { 
					animFrame--; 
				}
				drawTimer(graphics, animFrame, 18); 
				// Fires only once the count is 4 or less and the player is not between tiles (both
				// offsets 0).
				if (animFrame <= 4 && player.rowOffset == 0 && player.colOffset == 0) {
					eventFlags[7] = 0; 
					player.placeNpcBeside(8); 
					showDialog(9, 18, ""); 
					player.vitals[0] = 0; 
				}
			} else if (eventFlags[13] == 1) {
				if (state == 5) { 
					animFrame--; 
				}
				drawTimer(graphics, animFrame, 22); 
				if (animFrame <= 4 && player.rowOffset == 0 && player.colOffset == 0) {
					eventFlags[13] = 0; 
					player.placeNpcBeside(22); 
					showDialog(23, 22, ""); 
					player.vitals[0] = 0; 
					player.addVitals(-5000, 0, 3); 
				}
			} else if (eventFlags[18] == 1) {
				if (state == 5) { 
					animFrame--; 
				}
				drawTimer(graphics, animFrame, 5); 
				if (animFrame <= 4 && player.rowOffset == 0 && player.colOffset == 0) {
					eventFlags[18] = 0; 
					player.placeNpcBeside(46); 
					showDialog(0, 418, ""); 
				}
			} else if (eventFlags[27] == 1) {
				if (state == 5) { 
					animFrame--; 
				}
				drawTimer(graphics, animFrame, 29); 
				if (animFrame <= 4 && player.rowOffset == 0 && player.colOffset == 0) {
					player.placeNpcBeside(19); 
					player.placeNpcBeside(20); 
					eventFlags[27] = 0; 
					showDialog(20, 9, ""); 
				}
			}
			if (petCardShown > 0) { 
				// Anchor 20 is TOP|LEFT (16|4). The overlay is centred as a 134×132 box.
				graphics.drawImage(petCardImage, (getWidth() - 134) / 2, (getHeight() - 132) / 2, Graphics.TOP | Graphics.LEFT); 
			}
		}
		// 绘制对话框
		if (optionsOpen && confirmPrice > 0) {
			// The ticket purchase panel (openTicketPurchase): confirmChoice 0 is 是, 1 is 否.
			graphics.setColor(6899724);
			graphics.fillRect(itemX + 25, itemY + 40, 128, 129);
			graphics.setColor(16774620);
			graphics.drawString("买" + (confirmPromptId == 1 ? 1 : 5) + "张幸运奖券", itemX + 88, itemY + 70 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(confirmPrice + "金,买吗?", itemX + 88, itemY + 97 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(15717268);
			graphics.drawRect(itemX + 88 - 52 + confirmChoice * 59, itemY + 137, 46, 20);
			graphics.setColor(10844457);
			graphics.fillRect(itemX + 88 - 51 + confirmChoice * 59, itemY + 138, 45, 19);
			graphics.setColor(16777215);
			graphics.drawString("是", itemX + 88 - 30, itemY + 140 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("否", itemX + 88 + 30, itemY + 140 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER);
		} else if (optionsOpen) {
			// Maps cursorState[2] to a drawn row: 0→0, 1→1, 2→1, 3→2. Indices 1 and 2 share a row.
			int row = cursorState[2]; 
			if (cursorState[2] >= 2) {
				row--; 
			}
			graphics.drawImage(dialogImage, itemX, itemY, Graphics.TOP | Graphics.LEFT); 
			graphics.drawImage(images.menuFrames[14 + cursorState[2]], itemX + 33, itemY + 85 + row * 29, Graphics.TOP | Graphics.HCENTER); 
			graphics.drawImage(images.menuFrames[8], itemX + 64 - cursorState[3] / 5, itemY + 88 + row * 29, Graphics.TOP | Graphics.RIGHT); 
			graphics.drawImage(images.menuFrames[9], itemX + 157 + cursorState[3] / 5, itemY + 88 + row * 29, Graphics.TOP | Graphics.LEFT); 
			// Cycles 0–9, so cursorState[3]/5 moves the side arrows outward by 0 or 1 pixel.
			cursorState[3] = (byte) ((cursorState[3] + 1) % 10);
		} else if (helpShown) {
			graphics.drawImage(dialogImage, itemX, itemY, Graphics.TOP | Graphics.LEFT); 
		} else if (aboutShown) {
			graphics.drawImage(dialogImage, itemX, itemY, Graphics.TOP | Graphics.LEFT); 
		} else if (inSlotMenu) {
			graphics.drawImage(dialogImage, dialogX, dialogY, Graphics.TOP | Graphics.LEFT); 
			if (titleMenu[3] == 0) {
				// Draws only the slot whose index equals titleMenu[4], and only when that index is
				// 0–2.
				for (int index = 0; index < 3; index++) {
					if (index == titleMenu[4]) {
						drawSaveSlot(graphics, titleMenu[4], 1, dialogX, dialogY); 
					}
				}
			} else if (titleMenu[3] == 1) {
				// 继续游戏/重新开始选择
				graphics.setColor(6899724);
				// Slot rows are 44 px apart. Within a slot, titleMenu[5] moves the highlight by 20
				// px between its two options.
				graphics.fillRect(dialogX + 25, dialogY + 40 + titleMenu[4] * 44, 128, 41); 
				graphics.setColor(16774620);
				graphics.fillRect(dialogX + 26, dialogY + 41 + titleMenu[4] * 44 + titleMenu[5] * 20, 126, 19); 
				if (titleMenu[5] == 0) {
					graphics.setColor(13540417);
					// The chosen label is drawn 1 px right and down first, as a shadow under the
					// main text.
					graphics.drawString("继续游戏", dialogX + 89, dialogY + 43 + titleMenu[4] * 44 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER); 
					graphics.setColor(5902352);
				} else {
					graphics.setColor(9856012);
				}
				graphics.drawString("继续游戏", dialogX + 88, dialogY + 42 + titleMenu[4] * 44 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER); 
				if (titleMenu[5] == 1) {
					graphics.setColor(13540417);
					graphics.drawString("重新开始", dialogX + 89, dialogY + 63 + titleMenu[4] * 44 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER); 
					graphics.setColor(5902352);
				} else {
					graphics.setColor(9856012);
				}
				graphics.drawString("重新开始", dialogX + 88, dialogY + 62 + titleMenu[4] * 44 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER); 
			} else if (titleMenu[3] == 2) {  // 无存档提示对话框
				graphics.setColor(6899724);
				graphics.fillRect(dialogX + 25, dialogY + 40, 128, 129); 
				graphics.setColor(16774620);
				graphics.drawString("没有储存的", dialogX + 88, dialogY + 53 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER); 
				graphics.drawString("数据", dialogX + 88, dialogY + 70 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER); 
				graphics.drawString("将会遗失.", dialogX + 88 + textOffsetY, dialogY + 87 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER); 
				graphics.drawString("继续吗?", dialogX + 88 + textOffsetY, dialogY + 114 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER); 
				graphics.setColor(15717268);
				// titleMenu[6] moves the yes/no highlight by 59 px: 0 covers the left option and 1
				// the right.
				graphics.drawRect(dialogX + 88 - 52 + titleMenu[6] * 59, dialogY + 137, 46, 20); 
				graphics.setColor(10844457);
				graphics.fillRect(dialogX + 88 - 51 + titleMenu[6] * 59, dialogY + 138, 45, 19); 
				graphics.setColor(16777215);
				graphics.drawString("是", dialogX + 88 - 30, dialogY + 140 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER); 
				graphics.drawString("否", dialogX + 88 + 30, dialogY + 140 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER); 
			} else if (titleMenu[3] == 3) {  // 重新开始确认对话框
				graphics.setColor(6899724);
				graphics.fillRect(dialogX + 25, dialogY + 40, 128, 129); 
				graphics.setColor(16774620);
				graphics.drawString("重新开始后", dialogX + 88, dialogY + 43 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER); 
				graphics.drawString("将会覆盖已有", dialogX + 88, dialogY + 60 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER); 
				graphics.drawString("的所有数据.", dialogX + 88, dialogY + 77 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER); 
				graphics.drawString("确定要", dialogX + 88, dialogY + 104 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER); 
				graphics.drawString("重新开始吗?", dialogX + 88, dialogY + 121 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER); 
				graphics.setColor(15717268);
				graphics.drawRect(dialogX + 88 - 52 + titleMenu[6] * 59, dialogY + 147, 46, 20); 
				graphics.setColor(10844457);
				graphics.fillRect(dialogX + 88 - 51 + titleMenu[6] * 59, dialogY + 148, 45, 19); 
				graphics.setColor(16777215);
				graphics.drawString("是", dialogX + 88 - 30, dialogY + 150 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER); 
				graphics.drawString("否", dialogX + 88 + 30, dialogY + 150 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER); 
			}
			if (state == 17) { 
				if (titleMenu[3] == 2 || titleMenu[3] == 3) { 
					graphics.setColor(6899724);
					graphics.fillRect(dialogX + 25, dialogY + 40, 128, 129); 
					graphics.setColor(16774620);
					graphics.drawString("读取中..", dialogX + 88, dialogY + 90 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER); 
				} else {
					graphics.setColor(6899724);
					graphics.fillRect(dialogX + 25, dialogY + 40 + titleMenu[4] * 44, 128, 41); 
					graphics.setColor(16774620);
					graphics.drawString("读取中..", dialogX + 88, dialogY + 54 + titleMenu[4] * 44 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER); 
				}
				loadingPaints++; 
				// Loading waits for the second state-17 paint. That way at least one frame has
				// already shown the loading text before setupGame runs.
				if (loadingPaints >= 2) {
					inSlotMenu = false; 
					images.miniFrames = null; 
					images.titleFrames = null; 
					dialogImage = null; 
					dialogGraphics = null; 
					worldImage = null;
					// Here animFrame works as a mode flag: 0 starts a new game in the chosen slot,
					// and any other value loads that slot from the record store.
					if (animFrame == 0) {
						initialized = true; 
					}
					setupGame(true); 
					barDrawn = true; 
					if (animFrame == 0) {
						saveSlot = titleMenu[4]; 
					} else {
						// A negative curtainTick stops paint from drawing the curtain.
						curtainTick = -1; 
						loadFromRecordStore(titleMenu[4]); 
						barDrawn = true; 
					}
				}
			}
		}
		if ((state >= 5 || state == 2) && noticeText != null) {
			int boxWidth = font2.stringWidth(noticeText) + 10;
			int boxY = getHeight() / 2 - 20;
			graphics.setColor(16774359);
			graphics.fillRect((getWidth() - boxWidth) / 2, boxY, boxWidth, 20); 
			graphics.setColor(6098964);
			graphics.drawRect((getWidth() - boxWidth) / 2, boxY, boxWidth - 1, 19); 
			graphics.setColor(12292683);
			graphics.drawRect((getWidth() - boxWidth) / 2 + 1, boxY + 1, boxWidth - 3, 17); 
			graphics.setColor(16770206);
			graphics.drawRect((getWidth() - boxWidth) / 2 + 2, boxY + 2, boxWidth - 5, 15); 
			graphics.setColor(0); 
			graphics.drawString(noticeText, getWidth() / 2, boxY + 3 + textOffsetY, Graphics.TOP | Graphics.HCENTER); 
			graphics.setColor(0); 
			graphics.fillRect((getWidth() - 30) / 2, boxY + 20, 30, 14); 
			graphics.setColor(6098964);
			graphics.drawRect((getWidth() - 30) / 2, boxY + 20, 29, 14); 
			graphics.setColor(13421619);
			graphics.drawString("OK", getWidth() / 2, boxY + 18 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER); 
		}
	}
    byte[][] tileFlags;

    public void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.drawImage(images.workFrames[1], getWidth() / 2, getHeight() / 2 + 3, Graphics.BOTTOM | Graphics.HCENTER);
        // Each of the four loading frames is held for two ticks.
        graphics.drawImage(loadingFrames[animFrame / 2 % 4], getWidth() / 2, getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(0xffffff);
        graphics.drawString("\u8bfb\u53d6\u4e2d...", getWidth() / 2, getHeight() / 2 + 30 + textOffsetY / 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public void drawGameOver(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(0xffffff);
        graphics.drawString("\u6e38\u620f\u7ed3\u675f", getWidth() / 2, getHeight() / 2 - 8, Graphics.TOP | Graphics.HCENTER);
        animFrame++;
        // At one tick per draw, the game-over text stays for 50 frames before the game restarts or
        // resources are released.
        if (animFrame >= 50) {
            if (eventFlags[46] == 3) {
                modes[1] = 2;
                modes[2] = 20;
                hour = 18;
                minute = 0;
                eventFlags[1] = 1;
                eventFlags[0] = 1;
                gameStarted = true;
                player.loadActionFrames(4);
                topBarDirty = true;
                redrawRequested = true;
                npcManager.placeNpc(64, 1, 3, 3);
                npcManager.npcData[npcManager.candidateIds[eventFlags[42]]][5] = defaultTiles[eventFlags[42]];
                npcManager.placeNpc(npcManager.candidateIds[eventFlags[42]], 1, 4, 3);
                for (int side = 0; side < 4; side++) {
                    petManager.livestock[1][side][0] = 1;
                    petManager.livestock[1][side][1] = -1;
                }
                player.tileRow = 15;
                player.tileCol = 15;
                player.facing = 3;
                centerView(player.tileRow, player.tileCol);
                gameMap.loadMap(1);
                player.mapId = currentMap;
                state = 5;
                transition[3] = 0;
                showDialog(0, 727, "???");
                return;
            } else {
                releaseResources();
            }
        }
    }

    public void drawResults(Graphics graphics) {
        updateScore(true);
    }

    public void updateScore(boolean showScoreScreen) {
        player.rewards = new int[2];
        player.rewards[0] = loadBestScore();
        // The weights here must match the check in loadBestScore. For example, coins {200, 4, 0,
        // 0, 0}, affection 10 and quest 3 give 200 + 60 + 50 + 3000 = 3310.
        player.rewards[1] = coins[0] + coins[1] * 15 + npcManager.totalAffection() * 5 + player.questProgress[0] * 1000 + coins[2] * 10000 + coins[3] * 500 + coins[4] * 100;
        if (player.questProgress[0] >= 50) {
            player.rewards[1] += 50000;
        }
        if (player.rewards[1] >= 9999999) {
            player.rewards[1] = 9999999;
        }
        // The record is written only when the new total is strictly higher, so an equal score
        // keeps the old record.
        if (player.rewards[0] < player.rewards[1]) {
            saveScores();
        }
        if (showScoreScreen) {
            state = 15;
        }
        // -999 means no key has been pressed. drawScoreScreen acts only once something else is
        // stored here, then resets it.
        pendingAction = -999;
        animFrame = 0;
    }

    public void saveScores() {
        // Eight little-endian ints of four bytes each: the seven score parts at offsets 0 to 24,
        // then the total at 28. loadBestScore reads them back at i << 2.
        byte[] record = new byte[32];
        writeIntLE(record, coins[0], 0);
        writeIntLE(record, coins[1], 4);
        writeIntLE(record, npcManager.totalAffection(), 8);
        writeIntLE(record, player.questProgress[0], 12);
        writeIntLE(record, coins[2], 16);
        writeIntLE(record, coins[3], 20);
        writeIntLE(record, coins[4], 24);
        writeIntLE(record, player.rewards[1], 28);
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("TF2_Point", true);
            // The store holds a single record, ID 1, which loadBestScore reads. It is written over
            // in place, so a failed write keeps the old best score.
            if (recordstore.getNumRecords() >= 1) {
                recordstore.setRecord(1, record, 0, record.length);
            } else {
                recordstore.addRecord(record, 0, record.length);
            }
            recordstore.closeRecordStore();
        } catch (Exception exception) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    public int loadBestScore() {
        int values[] = new int[8];
        RecordStore recordstore = null;
        try {
            // Opening without create throws when no store exists yet. The catch then gives a best
            // score of 0 on first run.
            recordstore = RecordStore.openRecordStore("TF2_Point", false);
            byte record[] = recordstore.getRecord(1);
            recordstore.closeRecordStore();
            for (int i = 0; i < 8; i++) {
                values[i] = readIntLE(record, i << 2);
            }

            // The stored total must match the one recomputed from its parts
            int recomputedTotal = values[0] + values[1] * 15 + values[2] * 5 + values[3] * 1000 + values[4] * 10000 + values[5] * 500 + values[6] * 100;
            if (values[3] >= 50) {
                recomputedTotal += 50000;
            }
            // capped as updateScore caps it
            if (recomputedTotal >= 9999999) {
                recomputedTotal = 9999999;
            }
            // A tampered or mismatched record counts as no best score, and the player is told the
            // file is bad.
            if (recomputedTotal != values[7]) {
                values[7] = 0;
                showNotice("\u50a8\u5b58\u7684\u5206\u6570\u6587\u4ef6\u6709\u8bef.", 1);
            }
        } catch (Exception exception) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception e2) {
            }
            values[7] = 0;
        }
        return values[7];
    }

    public void drawScoreScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(0xff00);
        graphics.drawString("\u6700\u9ad8\u5206\u6570", getWidth() / 2, getHeight() / 2 - 60, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xffffff);
        graphics.drawString(player.rewards[0] + "\u5206", getWidth() / 2, getHeight() / 2 - 40, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xff00);
        graphics.drawString("\u76ee\u524d\u5206\u6570", getWidth() / 2, getHeight() / 2 + 10, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xffffff);
        graphics.drawString(player.rewards[1] + "\u5206", getWidth() / 2, getHeight() / 2 + 30, Graphics.TOP | Graphics.HCENTER);
        if (player.rewards[0] < player.rewards[1]) {
            graphics.setColor(65535);
            graphics.drawString("\u65b0\u7eaa\u5f55!", getWidth() / 2, getHeight() / 2 + 50, Graphics.TOP | Graphics.HCENTER);
        }
        if (animFrame <= 4) {
            graphics.setColor(0xffff00);
            graphics.drawString("\u8bf7\u6309\u4efb\u610f\u952e.", getWidth() / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        }
        // animFrame cycles from 0 to 9, so the prompt is shown on frames 0 to 4 and blinks.
        animFrame = (animFrame + 1) % 10;
        // This is the same restart sequence as drawGameOver. Any change to one must be made to
        // both.
        if (pendingAction != -999) {
            if (eventFlags[46] == 3) {
                modes[1] = 2;
                modes[2] = 20;
                hour = 18;
                minute = 0;

                eventFlags[1] = 1;
                eventFlags[0] = 1;
                gameStarted = true;
                player.loadActionFrames(4);
                topBarDirty = true;
                redrawRequested = true;
                npcManager.placeNpc(64, 1, 3, 3);
                npcManager.npcData[npcManager.candidateIds[eventFlags[42]]][5] = defaultTiles[eventFlags[42]];
                npcManager.placeNpc(npcManager.candidateIds[eventFlags[42]], 1, 4, 3);
                for (int i = 0; i < 4; i++) {
                    petManager.livestock[1][i][0] = 1;
                    petManager.livestock[1][i][1] = -1;
                }

                player.tileRow = 15;
                player.tileCol = 15;
                player.facing = 3;
                centerView(player.tileRow, player.tileCol);
                gameMap.loadMap(1);
                player.mapId = currentMap;
                state = 5;
                transition[3] = 0;
                showDialog(0, 727, "???");
            } else {
                releaseResources();
            }
            pendingAction = -999;
        }
    }

    public void drawStatusBar(Graphics graphics) {
        graphics.drawImage(npcManager.bannerImage, 0, originY + clipHeight - 16, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images.resideUiFrames[3], 0, (originY + clipHeight - 13) - 16 +  textOffsetY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(npcManager.nameTagImage, 4, (originY + clipHeight - 13) - 16 + textOffsetY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images.resideUiFrames[5], 4 + npcManager.nameTagImage.getWidth(), (originY + clipHeight - 13) - 16 + textOffsetY, Graphics.TOP | Graphics.LEFT);
        if (eventFlags[46] <= 1) {
            // dialogState[7] is a 1-based index, so npcData is read at one less.
            if (npcManager.isCandidateSpeaker(npcManager.dialogState[7])) {
                int barX = getWidth() - 80;
                graphics.setColor(0);
                graphics.drawLine(barX - 1, originY + clipHeight - 18, barX + 44, originY + clipHeight - 18);
                graphics.drawLine(barX - 2, originY + clipHeight - 17, barX - 1, originY + clipHeight - 13);
                graphics.fillRect(barX + 1, originY + clipHeight - 15, 41, 4);
                drawOutlinedText("X", 0xffffff, barX + 56, originY + clipHeight - 20, graphics);
                graphics.setColor(11366705);
                graphics.drawRect(barX - 1, originY + clipHeight - 17, 43, 7);
                graphics.setColor(14595691);
                graphics.drawRect(barX, originY + clipHeight - 16, 41, 5);
                graphics.drawImage(images.resideUiFrames[6], barX + 41, originY + clipHeight - 22, Graphics.TOP | Graphics.LEFT);

                graphics.setColor(16730453);
                // The bar width is value * 2 / 5, so a value of 100 fills 40 pixels from barX + 2
                // inside the 41-pixel frame.
                graphics.fillRect(barX + 2, originY + clipHeight - 14, (npcManager.npcData[npcManager.dialogState[7] - 1][21] << 1) / 5, 2);
 
                if (npcManager.affectionPopup[2] == 0) {
                    drawOutlinedText(npcManager.npcData[npcManager.dialogState[7] - 1][20] + "", 0xffff00, barX + 62, originY + clipHeight - 20, graphics);
                } else {
                    // While affectionPopup[2] is set, the number bobs one pixel, switching every three
                    // ticks.
                    drawOutlinedText(npcManager.npcData[npcManager.dialogState[7] - 1][20] + "", 0xffff00, barX + 62, (originY + clipHeight - 20) - npcManager.affectionPopup[1] / 3 % 2, graphics);
                }
                // The change popup rises half a pixel per tick for up to 20 ticks. It then stops
                // bobbing by clearing affectionPopup[2].
                if (npcManager.affectionPopup[0] != 0 && npcManager.affectionPopup[1] <= 20) {
                    graphics.setColor(0xffffff);
                    npcManager.affectionPopup[1]++;
                    if (npcManager.affectionPopup[1] >= 10) {
                        setAlpha(255 - (npcManager.affectionPopup[1] - 9) * 20);
                    }
                    // Positive values get an explicit "+". Negative ones already carry their "-".
                    if (npcManager.affectionPopup[0] > 0) {
                        drawOutlinedText("+" + npcManager.affectionPopup[0], 0xffffff, barX + 2, (originY + clipHeight - 30) - npcManager.affectionPopup[1] / 2, graphics);
                    } else {
                        drawOutlinedText(npcManager.affectionPopup[0] + "", 0xffffff, barX + 2, (originY + clipHeight - 30) - npcManager.affectionPopup[1] / 2, graphics);
                    }
                    if (npcManager.affectionPopup[1] >= 10) {
                        setAlpha(255);
                    }
                    if (npcManager.affectionPopup[1] >= 20) {
                        npcManager.affectionPopup[2] = 0;
                    }
                }
            }
        }
    }

    /**
     * The text is drawn in the given color over four black copies offset by one pixel, giving an outline.
     * Anchor 0x14 is TOP | LEFT, so the top edge lands at y + textOffsetY.
     */
    public void drawOutlinedText(String text, int color, int x, int y, Graphics graphics) {
        graphics.setColor(0);
        graphics.drawString(text, x - 1, y + textOffsetY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x, y - 1 + textOffsetY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x + 1, y + textOffsetY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x, y + 1 + textOffsetY, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
        graphics.drawString(text, x, y + textOffsetY, Graphics.TOP | Graphics.LEFT);
    }

    public void drawTimer(Graphics graphics, int ticks, int ticksPerSecond) {
        graphics.setColor(16774359);
        graphics.fillRect((getWidth() - 40) / 2, originY, 40, 20);
        graphics.setColor(6098964);
        graphics.drawRect((getWidth() - 40) / 2, originY, 39, 19);
        graphics.setColor(12292683);
        graphics.drawRect((getWidth() - 40) / 2 + 1, originY + 1, 37, 17);
        graphics.setColor(16770206);
        graphics.drawRect((getWidth() - 40) / 2 + 2, originY + 2, 35, 15);
        graphics.setColor(0);
        // Integer division drops the fraction, and a ticksPerSecond of 0 throws. Anchor 0x18 is TOP | RIGHT.
        graphics.drawString((ticks / ticksPerSecond) + "\u79d2", (getWidth() - 40) / 2 + 33, originY + 3, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * The sheet is a grid ten frames wide with 16x16 cells on a 17-pixel pitch. Frame 23 is column
     * 3, row 2, so the sheet is shifted by (51, 34) under a one-cell clip. The clip is then reset
     * to the whole canvas.
     */
    public void drawSpriteFrame(Graphics graphics, Image image, int frameIndex, int x, int y) {
        int column = frameIndex % 10;
        int row = frameIndex / 10;
        graphics.setClip(x, y, 16, 16);
        graphics.drawImage(image, x - column * 17, y - row * 17, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    public void drawSpriteTile(Graphics graphics, Image image, int frameIndex, int x, int y) {
        int column = frameIndex % 10;
        int row = frameIndex / 10;
        graphics.setClip(x, y, 16, 16);
        graphics.drawImage(image, x - column * 17, y - row * 17, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    public void drawCell(Graphics graphics, int row, int col, int px, int py) {
        // Bit 2 of tileData on either object layer hides the ground tile and its item. A negative
        // layer value means the layer is empty.
        if ((cellLayers[row][col][0] < 0 || (tileData[cellLayers[row][col][0]] >> 2 & 1) == 0) && (cellLayers[row][col][1] < 0 || (tileData[cellLayers[row][col][1]] >> 2 & 1) == 0)) {
            if (cellIds[row][col] < 100) {
                drawSpriteTile(graphics, images.tileImage, cellIds[row][col], px, py);
            }
            if (cellIds[row][col] >= 100) {
                graphics.drawImage(images.workFrames[cellIds[row][col] - 100], px, py, Graphics.TOP | Graphics.LEFT);
            }
            // Edge markers are drawn only on tiles whose flag equals 32, and only while
            // gameMap.variant is below 5.
            if (tileFlags[0][cellIds[row][col]] == 32 && gameMap.variant<5) {
                drawEdgeMarkers(graphics, row, col, px, py);
            }
            // A cropGrid value of -1 means the cell has no item.
            if (cellIds[row][col] >= 100 && cropGrid[currentMap][row][col] > -1) {
                drawCropTile(graphics, row, col, px, py, cropGrid[currentMap][row][col]);
            }
        }
        for (int layer = 0; layer < 2; layer++) {
            // Layer 1 is drawn whenever it is present. Layer 0 is skipped when layer 1 has bit 2
            // set.
            if (cellLayers[row][col][layer] < 0 || layer != 1 && (layer != 0 || cellLayers[row][col][1] >= 0 && (tileData[cellLayers[row][col][1]] >> 2 & 1) != 0)) {
                continue;
            }
            if (currentMap != 50 || cellLayers[row][col][layer] != 100) {
                drawSpriteFrame(graphics, images.objectImage, cellLayers[row][col][layer], px, py);
            }
            // Outside hours 6 to 20, objects with bit 3 set record their position here. markerPositions
            // needs a row for each one until markerCount is reset.
            if ((hour >= 6 && hour < 21) || (tileData[cellLayers[row][col][layer]] >> 3 & 1) != 1) {
                continue;
            }
            markerPositions[markerCount][0] = px;
            markerPositions[markerCount][1] = py;
            markerCount++;
        }
        if (((player.questProgress[1] == -1) || eventFlags[16] == 3) && currentMap == 60 && row == 7 && col == 11) {
            graphics.drawImage(images.resideFrames[0], px, py, Graphics.TOP | Graphics.LEFT);
        }
        if (currentMap == 55 && eventFlags[26] >= 2) {
            if (row == 12 && (col == 13 || col == 15 || col == 17)) {
                // col / 2 / 8 gives frame 0 for columns 13 and 15, and frame 1 for column 17.
                graphics.drawImage(images.miniFrames[col / 2 / 8], px + 4, py - 9, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (row == 13 && (col == 13 || col == 15 || col == 17)) {
                graphics.drawImage(images.miniFrames[col / 2 / 8], px - 12, py - 9, Graphics.TOP | Graphics.LEFT);
                return;
            }
        } else if (currentMap == 56 && eventFlags[28] >= 2) {
            if ((row == 8 || row == 11 || row == 14) && col == 7) {
                graphics.drawImage(images.miniFrames[18], px, py + 14, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if ((row == 8 || row == 11 || row == 14) && col == 8) {
                graphics.drawImage(images.miniFrames[18], px, py - 2, Graphics.TOP | Graphics.LEFT);
                return;
            }
        }
    }

    // Night shading: the translucent strip is overlaid more times the darker the hour
    public void drawNightShade(Graphics graphics, int px, int py) {
        int passes = 0;
        if (!images.tileSmall || (hour < 21 ) && hour >= 6) {
            return;
        }
        if (hour >= 21 && hour < 24 || hour >= 5 && hour < 6) {
            passes = 12;
        } else if (hour >= 0 && hour < 5) {
            passes = 24;
        }
        for (int pass = 1; pass < passes; pass++) {
            graphics.drawRGB(overlayPixels, 0, 18, px, py, 17, 17, true);
        }
    }

    public void drawCropTile(Graphics graphics, int row, int col, int px, int py, short cropIndex) {
        // Stage -1 shows frame 58, and stage 0 shows frame 0 of the process sheet. Stages 1 to 4
        // read cropInfo column 3 + stage. Later stages add the column 7 overlay when field 9 is
        // positive, then draw the item's own frame.
        if (crops[cropIndex][2] == -1) {
            drawTileFrame(graphics, 0, 58, px, py, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (crops[cropIndex][2] == 0) {
            drawTileFrame(graphics, 1, 0, px, py, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (crops[cropIndex][2] < 5) {
            drawTileFrame(graphics, 1, cropInfo[crops[cropIndex][1]][3 + crops[cropIndex][2]], px, py, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (crops[cropIndex][9] > 0) {
            drawTileFrame(graphics, 1, cropInfo[crops[cropIndex][1]][7], px, py, Graphics.TOP | Graphics.LEFT);
        }
        drawTileFrame(graphics, 0, crops[cropIndex][1], px, py, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Anchor 3 (HCENTER | VCENTER), 36 (BOTTOM | LEFT) and 17 (TOP | HCENTER) shift the position
     * by tileSize. Any other value is treated as top-left.
     */
    public void drawTileFrame(Graphics graphics, int sheet, int frameIndex, int x, int y, int anchor) {
        int column = frameIndex % 10;
        int row = frameIndex / 10;
        switch (anchor) {
            case 3:
                x -= tileSize / 2;
                y -= tileSize / 2;
                break;

            case 36:
                y -= tileSize;
                break;

            case 17:
                x -= tileSize / 2;
                break;
        }
        graphics.setClip(x, y, 16, 16);
        if (sheet == 0) {
            graphics.drawImage(images.completeImage, x - column * 17, y - row * 17, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(images.processImage, x - column * 17, y - row * 17, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Each neighbour whose flag bit is set adds one frame, starting at edgeFrameBase and going up to
     * edgeFrameBase + 3. The bounds checks compare col with mapHeight and row with mapWidth.
     */
    public void drawEdgeMarkers(Graphics graphics, int row, int col, int x, int y) {
        if (col > 0 && (tileFlags[0][cellIds[row][col - 1]] >> 1 & 1) == 1) {
            int frameCol = edgeFrameBase % 10;
            int frameRow = edgeFrameBase / 10;
            graphics.setClip(x, y, 16, 16);
            graphics.drawImage(images.tileImage, x - frameCol * 17, y - frameRow * 17, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, getWidth(), getHeight());
        }
        if (col < mapHeight - 1 && (tileFlags[0][cellIds[row][col + 1]] & 1) == 1) {
            int frameCol = (edgeFrameBase + 1) % 10;
            int frameRow = (edgeFrameBase + 1) / 10;
            graphics.setClip(x, y, 16, 16);
            graphics.drawImage(images.tileImage, x - frameCol * 17, y - frameRow * 17, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, getWidth(), getHeight());
        }
        if (row < mapWidth - 1 && (tileFlags[0][cellIds[row + 1][col]] >> 3 & 1) == 1) {
            int frameCol = (edgeFrameBase + 2) % 10;
            int frameRow = (edgeFrameBase + 2) / 10;
            graphics.setClip(x, y, 16, 16);
            graphics.drawImage(images.tileImage, x - frameCol * 17, y - frameRow * 17, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, getWidth(), getHeight());
        }
        if (row > 0 && (tileFlags[0][cellIds[row - 1][col]] >> 2 & 1) == 1) {
            int frameCol = (edgeFrameBase + 3) % 10;
            int frameRow = (edgeFrameBase + 3) / 10;
            graphics.setClip(x, y, 16, 16);
            graphics.drawImage(images.tileImage, x - frameCol * 17, y - frameRow * 17, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, getWidth(), getHeight());
        }
    }
   static final byte BAR_HEIGHT = 16;
   static final byte BYTE_MAX = 127;
   int rows;
   boolean suspended;
   byte phase;
   public int[] itemValues;
   private int selectedIndex;

   /**
    * Paints one frame and also runs game logic, so this order is the order things happen each
    * frame. A pending key is handled before anything is drawn.
    */
   public void paintGameFrame(Graphics dc) {
      if (this.tutorialLesson == 1 && this.player.state == 4) {
         this.player.autoFish();
      } else if (this.pendingAction != -999 && this.state != 9) {
         if (this.npcManager.optionsPending == 0) {
            if (this.state == 6) {
               this.npcManager.handleDialogKey(this.pendingAction);
            } else if (this.state != 7 && this.eventFlags[30] == 0 && this.confirmPrice > 0) {
               this.handlePurchaseKey();
            } else if (this.state != 7 && this.eventFlags[30] == 0) {
               this.handleKeyAction();
            }
         }

         if (this.state == 1 || this.state == 13) {
            return;
         }
      }

      // A nonzero transition[3] replaces the world with a black screen and only the HUD is drawn.
      if (this.transition[3] == 0) {
         this.render(dc);
      }

      if (this.state != 6) {
         dc.setClip(this.originX, this.originY, this.clipWidth, this.clipHeight);
      } else {
         // In state 6 the bottom 16 rows, the same 16 as BAR_HEIGHT, stay outside the clip.
         dc.setClip(this.originX, this.originY, this.clipWidth, this.clipHeight - 16);
      }

      if (this.transition[3] == 0) {
         this.weatherEffects.drawEffects(dc, 0);
         if (this.currentMap >= 0 && this.currentMap <= 2) {
            this.petManager.paintLivestock(dc);
         }

         // The pet is drawn before the player when the player is to its right or moving right, so
         // the player overlaps it. The later pet test is the exact opposite, so the pet is never
         // drawn twice in one frame.
         if (this.currentMap == this.player.mapId && this.petManager.selected >= 0
            && (this.player.tileCol > this.petManager.tileCol || this.player.colOffset > 0)
            && this.eventFlags[12] != 2) {
            this.petManager.paintPet(dc);
         }

         if (this.currentMap == 50) {
            // Map 50 units are depth-sorted and drawn in two layers around the player. They are
            // only updated after the second layer.
            this.petManager.sortDrawOrder();
            this.petManager.paintUnits(dc, 0);
         }

         this.npcManager.drawNpcs(dc, 0);
         if (this.currentMap == this.player.mapId) {
            this.player.draw(dc, this.images);
         }

         if (this.petManager.selected >= 0
            && this.player.tileCol <= this.petManager.tileCol
            && this.player.colOffset <= 0
            && this.eventFlags[12] != 2) {
            this.petManager.paintPet(dc);
         }

         this.markVisible(this.player.tileRow, this.player.tileCol, this.player.rowOffset, this.player.colOffset, 0);

         if (this.petManager.selected >= 0 && this.eventFlags[12] != 2) {
            this.markVisible(this.petManager.tileRow, this.petManager.tileCol, this.petManager.pixelOffset[0], this.petManager.pixelOffset[1], 1);
         }

         if (this.currentMap == 50) {
            this.petManager.paintUnits(dc, 1);
            this.petManager.updateUnits();
         }

         this.drawVisibleCells(dc);
         this.weatherEffects.drawEffects(dc, 1);
         this.npcManager.drawNpcs(dc, 1);
         this.player.update();
         this.drawBanner(dc);
         if (this.eventFlags[15] == 3) {
            this.drawSlots(dc);
         }
      } else {
         dc.setColor(0);
         dc.fillRect(this.originX, this.originY, this.screenWidth, this.clipHeight);
         if (this.player.state == 10) {
            this.player.update();
         }

         this.drawBottomPanel(dc, false);
      }

      // With transition[0] at 0 the transition is drawn under the HUD, and with any other non-negative
      // value it is drawn over it; -1 skips both. The player's actionHint and hover text are
      // cleared on every such frame.
      if (this.transition[0]
         >= 0) {
         if (this.transition[0] == 0) {
            this.weatherEffects.drawTransition(dc);
         }

         this.drawBottomPanel(dc, false);
         this.player.actionHint = -1;
         this.player.hintText = "";
         if (this.transition[0] != 0) {
            this.weatherEffects.drawTransition(dc);
         }
      }

      if (this.currentMap == 59) {
         this.weatherEffects.drawSpotlight(dc);
         if (this.player.tileRow == 8 && this.player.tileCol == 19 && this.state != 6
            && this.npcManager.optionsPending == 0) {
            this.showDialog(99, 14, "钓鱼的开发人员");
         }
      }

      // The clip reaches 48 rows past the screen height so the panels drawn below are not clipped.
      dc.setClip(0, 0, this.screenWidth, this.screenHeight + 48);
      if (this.state != 6 && this.state != 9
         && !this.active) {
         // clockTiming[0] counts frames up to the limit in clockTiming[2]. On map 60 it only runs while
         // the player state is 5 or 9. Both are bytes, so the limit is at most 127.
         if (this.petCardShown == 0
            && (this.currentMap != 60 || this.player.state == 9 || this.player.state == 5)) {
            this.clockTiming[0]++;
         }

         if (this.clockTiming[0] >= this.clockTiming[2]
            && (this.currentMap != 60 || this.player.state == 9 || this.player.state == 5)
            && this.state != 6) {
            this.clockTiming[0] = 0;
            this.advanceClock(dc);
         }

         if (this.npcManager.optionsPending == 0) {
            this.drawMoneyPanel(dc);
            // npcData[..][15] picks the screen an NPC opens: 1-4 open menu screens 0-3, 5-7 open
            // intro screens 0-2, 8 opens the result screen, 9 runs a skill-gated event, and 10-11
            // open menu screens 7-8. NPCs whose npcData[..][0] is 60 open nothing. pendingScreenNpc is
            // cleared afterwards so the screen opens only once.
            if (this.npcManager.pendingScreenNpc >= 0 && this.npcManager.npcData[this.npcManager.pendingScreenNpc][15] > 0) {
               if (this.npcManager.npcData[this.npcManager.pendingScreenNpc][0] != 60) {
                  switch(this.npcManager.npcData[this.npcManager.pendingScreenNpc][15]) {
                     case 1:
                     case 2:
                     case 3:
                     case 4:
                        this.openMenuScreen(this.npcManager.npcData[this.npcManager.pendingScreenNpc][15] - 1);
                        break;
                     case 5:
                     case 6:
                     case 7:
                        this.openIntroScreen(this.npcManager.npcData[this.npcManager.pendingScreenNpc][15] - 5);
                        break;
                     case 8:
                        this.openResultScreen();
                        break;
                     case 9:
                        if (this.player.skillLevels[9] == 0) {
                           this.showDialog(39, 5, "");
                        } else if (this.eventFlags[14] == 0) {
                           this.gameMap.showPopup(30, 0, 0);
                        }
                        break;
                     case 10:
                     case 11:
                        this.openMenuScreen(this.npcManager.npcData[this.npcManager.pendingScreenNpc][15] - 3);
                  }
               }

               this.npcManager.pendingScreenNpc = -1;
            }
         }

         this.drawHealthBars(dc);
      }

      if (this.state == 5 && this.npcManager.optionsPending > 0) {
         this.npcManager.runTalkCommand();
      } else if (this.state == 7 && this.player.rowOffset == 0 && this.player.colOffset == 0 && this.transition[0] == -1) {
         this.npcManager.updateScript();
      }

      // A pending weather change waits until the player stands still and is then applied once.
      if (this.lastHour >= 0 && this.player.rowOffset == 0 && this.player.colOffset == 0) {
         this.updateDarkness(this.lastHour, true);
         this.lastHour = -1;
      }

      // A queued dialog is held until the player is idle and no other dialog is running.
      if (this.state == 5 && this.player.state == 0 && this.pendingDialog >= 0
         && this.npcManager.optionsPending == 0) {
         this.showDialog(0, this.pendingDialog, "");
         this.pendingDialog = -1;
      }
   }

   /**
    * Draws three value boxes, three tiles apart, starting at tile column 6 on row 3 and scrolled
    * with the map.
    */
   public void drawSlots(Graphics dc) {
      for(int i = 0; i < 3; ++i) {
         dc.setColor(16773599);
         dc.fillRect(
            this.originX + (6 + i * 3) * this.tileSize - this.scrollX - 10,
            this.originY + 3 * this.tileSize - this.scrollY,
            36,
            17
         );
         dc.setColor(2686986);
         dc.drawRect(
            this.originX + (6 + i * 3) * this.tileSize - this.scrollX - 10,
            this.originY + 3 * this.tileSize - this.scrollY,
            35,
            16
         );
         // Anchor 24 is TOP|RIGHT, so the number is right-aligned 33 pixels from the box's left
         // edge.
         dc.drawString(
            new StringBuffer().append(this.player.rewards[i]).append("").toString(),
            this.originX + (6 + i * 3) * this.tileSize - this.scrollX + 23,
            this.originY + 3 * this.tileSize - this.scrollY + 2 + this.textOffsetY,
            24
         );
      }

      // Count down the two refill timers and top up the matching reward when one runs out
      if (this.hour < 18 && this.state != 6) {
         // Timer rewards[3] refills rewards[0] and timer rewards[4] refills rewards[2] through i
         // << 1; rewards[1] is never topped up here. A timer restarts at 300 plus randomInt(350)
         // calls, and the top-up is always a multiple of 5.
         for(int i = 0; i < 2; ++i) {
            this.player.rewards[3 + i]--;
            if (this.player.rewards[3 + i] <= 0) {
               this.player.rewards[3 + i] = 300 + this.randomInt(350);
               this.player.rewards[i << 1] = this.player.rewards[i << 1]
                  + this.randomInt(2) * 5
                  + this.randomInt(4) * 10;
            }
         }
      }
   }

   /**
    * Builds the 100x98 lottery panel, centred on screen, into innerPanelImage. With regenerate false
    * the previous stats are kept and only the panel is redrawn.
    */
   public void buildLottery(boolean regenerate) {
      this.itemX = (this.getWidth() - 100) / 2;
      this.itemY = (this.getHeight() - 98) / 2;
      this.state = 10;
      this.images.loadLotto();
      this.cursorState[0] = 10;
      this.cursorState[1] = 0;
      // The previous cursorState[2] is kept in cursorState[4] before it is cleared.
      this.cursorState[4] = this.cursorState[2];
      this.cursorState[2] = 0;
      this.animFrame = 0;
      this.innerPanelImage = Image.createImage(100, 98);
      this.dialogGraphics = this.innerPanelImage.getGraphics();
      this.dialogGraphics.setFont(this.font);
      if (regenerate) {
         this.stats = new int[11][3];
         // stats[0][0] is the prize kind. 0 means money, with the amount in stats[0][2]; 1 means a
         // pet, with its index in stats[0][2].
         if (this.randomInt(100) <= 90) {
            this.stats[0][0] = 0;
            int roll;
            // Each money tier takes the rolls up to its bound. Rolls 0-1 pay 1000000, 2-3 pay
            // 500000, 4-7 pay 300000, and any roll above 50 pays 5000.
            if ((roll = this.randomInt(150)) <= 1) {
               this.stats[0][2] = 1000000;
            } else if (roll <= 3) {
               this.stats[0][2] = 500000;
            } else if (roll <= 7) {
               this.stats[0][2] = 300000;
            } else if (roll <= 12) {
               this.stats[0][2] = 100000;
            } else if (roll <= 20) {
               this.stats[0][2] = 50000;
            } else if (roll <= 50) {
               this.stats[0][2] = 10000;
            } else {
               this.stats[0][2] = 5000;
            }
         } else {
            this.stats[0][0] = 1;

            // Redraws until it lands on a pet whose petStats[..][0] is 0. If no such pet can be
            // drawn, this never ends.
            do {
               this.stats[0][2] = this.randomInt(this.petManager.loadedCount - 1);
            } while(this.petManager.petStats[this.stats[0][2]][0] != 0);
         }

         // Fills stats[1..6][0]. stats[2..6] are kept distinct by redrawing on a clash: j = 100
         // ends the scan and i-- repeats the draw. stats[1] is not part of that check.
         for(int i = 0; i < 6; ++i) {
            this.stats[1 + i][0] = this.randomInt(53);
            if (i > 1) {
               for(int j = 1; j < i; ++j) {
                  if (this.stats[1 + i][0] == this.stats[1 + j][0]) {
                     j = 100;
                     i--;
                  }
               }
            }
         }

         boolean duplicate = false;

         // duplicate is set when stats[1] matches any of stats[2..6]. stats[1] is the number shown
         // in the small box at the right of the panel.
         for(int i = 2; i <= 6; ++i) {
            if (this.stats[i][0] == this.stats[1][0]) {
               duplicate = true;
            }
         }

         if (!duplicate) {
            if (this.randomInt(100) <= 5) {
               this.stats[7][0] = this.stats[8][0] = this.stats[9][0] = 3;
            } else {
               this.stats[7][0] = this.stats[8][0] = this.stats[9][0] = this.randomInt(2);
            }
         } else {
            int symbol = this.randomInt(3);
            this.stats[7][0] = this.stats[8][0] = this.stats[9][0] = symbol;
            // One of stats[7] or stats[8] is overwritten with a shifted symbol; % 4 keeps it
            // within 0-3.
            this.stats[7 + this.randomInt(2)][0] = (symbol + 1 + this.randomInt(1)) % 4;
         }
      }

      this.dialogGraphics.setColor(6098964);
      this.dialogGraphics.fillRect(0, 0, 100, 98);
      this.dialogGraphics.setColor(16770206);
      this.dialogGraphics.fillRect(2, 2, 96, 94);
      this.dialogGraphics.setColor(7021825);
      this.dialogGraphics.drawRect(8, 4, 83, 19);
      this.dialogGraphics.setColor(16758357);
      this.dialogGraphics.drawRect(9, 5, 81, 17);
      this.dialogGraphics.setColor(9587200);
      this.dialogGraphics.drawLine(9, 22, 90, 22);
      this.dialogGraphics.drawLine(90, 6, 90, 22);
      this.dialogGraphics.setColor(13009473);
      this.dialogGraphics.fillRect(10, 6, 80, 16);
      this.dialogGraphics.setColor(8609567);
      this.dialogGraphics.drawRect(3, 26, 72, 19);
      this.dialogGraphics.setColor(16777215);
      this.dialogGraphics.drawLine(4, 27, 74, 27);
      this.dialogGraphics.setColor(16774359);
      this.dialogGraphics.fillRect(4, 28, 71, 17);
      this.dialogGraphics.setColor(16729275);
      this.dialogGraphics.drawRect(77, 26, 19, 19);
      this.drawTileFrame(this.dialogGraphics, 0, this.stats[1][0], 79, 28, Graphics.TOP | Graphics.LEFT);
      this.dialogGraphics.drawImage(this.images.menuFrames[0], 10, 6, Graphics.TOP | Graphics.LEFT);

      int i;
      for(i = 0; i < 5; ++i) {
         this.dialogGraphics.drawImage(this.images.workFrames[0], 4 + i * 19, 47, Graphics.TOP | Graphics.LEFT);
         this.drawTileFrame(this.dialogGraphics, 1, 0, 4 + i * 19, 47, Graphics.TOP | Graphics.LEFT);
      }

      this.dialogGraphics.setColor(14198089);

      for(i = 0; i < 3; ++i) {
         this.dialogGraphics.drawRect(38 + i * 20, 65, 17, 17);
         this.dialogGraphics.drawImage(this.images.menuFrames[9], 39 + i * 20, 66, Graphics.TOP | Graphics.LEFT);
      }

      this.dialogGraphics.setColor(8609567);
      this.dialogGraphics.drawRect(3, 85, 93, 9);
      this.dialogGraphics.setColor(16777215);
      this.dialogGraphics.drawLine(4, 86, 95, 86);
      this.dialogGraphics.setColor(16774359);
      this.dialogGraphics.fillRect(4, 87, 92, 7);
      this.dialogGraphics.drawImage(this.images.menuFrames[7], 6, 87, Graphics.TOP | Graphics.LEFT);
      this.dialogGraphics.drawImage(this.images.menuFrames[8], 71, 87, Graphics.TOP | Graphics.LEFT);
      this.dialogGraphics.drawImage(this.images.menuFrames[2], 9, 64, Graphics.TOP | Graphics.LEFT);
      this.dialogGraphics.setColor(0);
      if (this.stats[0][0] == 0) {
         String prize;
         // Amounts of 10000 or more show in units of 10000 by integer division, so 1000000 gives
         // "100万金". Smaller amounts show in thousands, so 5000 gives "5,000金".
         if (this.stats[0][2] >= 10000) {
            prize = new StringBuffer().append(this.stats[0][2] / 10000).append("万金").toString();
         } else {
            prize = new StringBuffer().append(this.stats[0][2] / 1000).append(",000金").toString();
         }

         // Anchor 24 right-aligns the text at x 74, inside the box that runs from 3 to 75.
         this.dialogGraphics.drawString(prize, 74, 29 + this.textOffsetY, Graphics.TOP | Graphics.RIGHT);
      } else if (this.stats[0][0] == 1) {
         this.dialogGraphics.drawString(this.petManager.petNames[this.stats[0][2]], 74, 29 + this.textOffsetY, Graphics.TOP | Graphics.RIGHT);
      }
   }

   /**
    * Opens mini-game kind 0, 1 or 2 on a 176x202 panel centred on screen. miniGameState holds the game's
    * state, and its size depends on the kind.
    */
   public void openMiniGame(int kind) {
      this.dialogX = (this.getWidth() - 176) / 2;
      this.dialogY = (this.getHeight() - 202) / 2;
      this.images.loadMini(kind);
      this.images.loadMoney();
      this.state = 11;
      this.miniGameKind = (byte)kind;
      // The current sound is kept in soundState[2] before soundState[0] is set to -1.
      this.soundPlayer.soundState[2] = this.soundPlayer.soundState[0];
      this.soundPlayer.soundState[0] = -1;
      this.cursorState[0] = 100;
      int panelHeight = 175;
      // Kind 2 gets a panel 17 pixels taller: 192 instead of 175.
      if (kind == 2) {
         panelHeight += 17;
      }

      this.dialogImage = Image.createImage(176, 202);
      this.dialogGraphics = this.dialogImage.getGraphics();
      this.dialogGraphics.setFont(this.font);
      this.dialogGraphics.setColor(8937242);
      this.dialogGraphics.fillRect(3, 3, 170, 196);
      this.dialogGraphics.setColor(6098964);
      this.dialogGraphics.fillRect(5, 5, 166, panelHeight);
      this.dialogGraphics.setColor(14333551);
      this.dialogGraphics.drawRect(7, 7, 161, panelHeight - 5);
      this.dialogGraphics.setColor(8673024);
      this.dialogGraphics.drawRect(8, 8, 160, panelHeight - 6);
      this.dialogGraphics.setColor(12292683);
      this.dialogGraphics.fillRect(8, 8, 160, panelHeight - 6);
      this.soundPlayer.play(15 + kind, false);
      switch(kind) {
         case 0:
            this.dialogGraphics.setColor(6098964);
            this.dialogGraphics.fillRect(15, 10, 146, 35);
            this.dialogGraphics.setColor(8937242);
            this.dialogGraphics.fillRect(17, 12, 142, 31);
            this.dialogGraphics.drawImage(this.images.miniFrames[1], 27, 49, Graphics.TOP | Graphics.LEFT);
            this.dialogGraphics.drawImage(this.images.miniFrames[1], 134, 49, Graphics.TOP | Graphics.LEFT);
            this.dialogGraphics.drawImage(this.images.miniFrames[2], 42, 49, Graphics.TOP | Graphics.LEFT);
            this.dialogGraphics.drawImage(this.images.miniFrames[2], 42, 104, Graphics.TOP | Graphics.LEFT);
            this.dialogGraphics.setColor(10976823);
            this.dialogGraphics.drawRect(26, 48, 123, 71);
            this.dialogGraphics.setColor(8673024);
            this.dialogGraphics.drawRect(42, 64, 91, 39);

            for(int i = 0; i < 3; ++i) {
               this.dialogGraphics.drawImage(this.images.miniFrames[3], 43 + i * 30, 68, Graphics.TOP | Graphics.LEFT);
            }

            this.dialogGraphics.drawImage(this.images.miniFrames[4], 58, 119, Graphics.TOP | Graphics.LEFT);
            this.dialogGraphics.setColor(6098964);
            this.dialogGraphics.fillRect(15, 146, 146, 27);
            this.dialogGraphics.setColor(8937242);
            this.dialogGraphics.drawRect(17, 148, 141, 22);
            this.dialogGraphics.setColor(2625028);
            this.dialogGraphics.fillRect(18, 149, 140, 21);
            this.paintMoneyBar(this.dialogGraphics);
            // miniGameState for kind 0 holds the phase in [0] (-1 until started), a frame tick in [1],
            // and the three reel symbols in [2..4], which are used as itemFrames indices.
            this.miniGameState = new byte[5];
            this.miniGameState[0] = -1;

            for(int i = 0; i < 3; ++i) {
               this.miniGameState[2 + i] = (byte)this.randomInt(2);
            }
            break;
         case 1:
            this.dialogGraphics.setColor(6098964);
            this.dialogGraphics.fillRect(15, 10, 146, 35);
            this.dialogGraphics.setColor(8937242);
            this.dialogGraphics.fillRect(17, 12, 142, 31);
            this.dialogGraphics.setColor(14199137);
            this.dialogGraphics.drawRect(50, 51, 75, 20);
            this.dialogGraphics.drawRect(50, 83, 75, 51);
            this.dialogGraphics.setColor(6098964);
            this.dialogGraphics.drawRect(51, 52, 73, 18);
            this.dialogGraphics.drawRect(51, 84, 17, 49);
            this.dialogGraphics.drawRect(51, 84, 56, 49);
            this.dialogGraphics.drawRect(51, 84, 73, 49);
            this.dialogGraphics.setColor(14271372);
            this.dialogGraphics.drawRect(52, 53, 71, 16);
            this.dialogGraphics.drawRect(69, 85, 37, 47);
            this.dialogGraphics.setColor(16772301);
            this.dialogGraphics.fillRect(53, 54, 70, 15);
            this.dialogGraphics.fillRect(70, 86, 36, 46);
            this.dialogGraphics.setColor(13619872);
            this.dialogGraphics.fillRect(52, 85, 16, 16);
            this.dialogGraphics.fillRect(108, 85, 16, 16);
            this.dialogGraphics.setColor(12435839);
            this.dialogGraphics.fillRect(52, 101, 16, 16);
            this.dialogGraphics.fillRect(108, 101, 16, 16);
            this.dialogGraphics.setColor(11251798);
            this.dialogGraphics.fillRect(52, 117, 16, 16);
            this.dialogGraphics.fillRect(108, 117, 16, 16);
            this.dialogGraphics.setColor(1708549);
            this.dialogGraphics.fillRect(7, 148, 162, 30);
            this.dialogGraphics.drawImage(this.images.miniFrames[1], 26, 83, Graphics.TOP | Graphics.LEFT);
            this.dialogGraphics.drawImage(this.images.miniFrames[2], 134, 83, Graphics.TOP | Graphics.LEFT);
            this.dialogGraphics.drawImage(this.images.seedFrames[3], 78, 96, Graphics.TOP | Graphics.LEFT);
            this.dialogGraphics.setColor(8937242);
            this.dialogGraphics.drawString("/ 20", 88, 55 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
            this.paintMoneyBar(this.dialogGraphics);
            this.miniGameState = new byte[11];
            this.miniGameState[0] = 0;
            this.miniGameState[2] = (byte)this.randomInt(57);

            // Repeats the draw until miniGameState[3] differs from miniGameState[2].
            for(int i = 0; i < 1; ++i) {
               this.miniGameState[3] = (byte)this.randomInt(57);
               if (this.miniGameState[2] == this.miniGameState[3]) {
                  i--;
               }
            }

            this.miniGameState[4] = 30;
            break;
         case 2:
            byte[] petIds = new byte[3];

            try {
               // The slots start at -1 so the distinctness check does not match slots not yet
               // filled. With the default 0, pet 0 could never be picked for the first two slots.
               petIds[2] = -1;
               petIds[1] = -1;
               petIds[0] = -1;

               // Pick three distinct pets
               for(int i = 0; i < 3; ++i) {
                  petIds[i] = (byte)this.randomInt(5);

                  for(int j = 0; j < 3; ++j) {
                     if (i != j && petIds[i] == petIds[j]) {
                        i--;
                        j = 3;
                     }
                  }
               }

               for(int i = 0; i < 3; ++i) {
                  // Any failure while reading is swallowed by the catch. The dialog is still drawn
                  // with whichever frames had been loaded.
                  InputStream stream = getResource(
                     this.getClass(),
                     new StringBuffer().append("/Data/Pet/").append(petIds[i]).append(".pet").toString()
                  );
                  byte[] data = new byte[stream.available()];
                  stream.read(data, 0, data.length);
                  stream.close();
                  // Image entries start 28 bytes into the file.
                  int offset = 28;

                  // Each entry is a length followed by image bytes; entries 12 to 15 are kept
                  for(int entry = 0; entry < 16; ++entry) {
                     int length = this.readIntLE(data, offset);
                     offset += 4;
                     if (entry >= 12) {
                        // Pet i's four frames go to miniFrames[7 + 4i] through [10 + 4i], so pet 0
                        // uses 7-10 and pet 2 uses 15-18.
                        this.images.miniFrames[7 + (i << 2) + (entry - 12)] = Image.createImage(
                           data, offset, length
                        );
                     }

                     offset += length;
                  }
               }
            } catch (Exception ignored) {
            }

            this.dialogGraphics.setColor(6098964);
            this.dialogGraphics.fillRect(15, 10, 146, 35);
            this.dialogGraphics.setColor(8937242);
            this.dialogGraphics.fillRect(17, 12, 142, 31);
            this.dialogGraphics.setColor(6098964);
            this.dialogGraphics.fillRect(8, 54, 160, 98);
            this.dialogGraphics.fillRect(9, 165, 158, 20);

            int i;
            for(i = 0; i < 13; ++i) {
               this.dialogGraphics.drawImage(this.images.miniFrames[6], 10 + i * 12, 56, Graphics.TOP | Graphics.LEFT);
               this.dialogGraphics.drawImage(this.images.miniFrames[6], 10 + i * 12, 138, Graphics.TOP | Graphics.LEFT);
            }

            this.dialogGraphics.drawImage(this.images.miniFrames[2], 88, 56, Graphics.TOP | Graphics.HCENTER);
            this.dialogGraphics.setColor(2261760);
            this.dialogGraphics.fillRect(10, 70, 10, 66);
            this.dialogGraphics.setColor(11580774);
            this.dialogGraphics.fillRect(12, 72, 6, 62);
            this.dialogGraphics.fillRect(20, 70, 146, 66);
            this.dialogGraphics.setColor(13619872);
            this.dialogGraphics.drawRect(20, 71, 145, 64);
            this.dialogGraphics.drawRect(21, 72, 143, 62);
            this.dialogGraphics.drawRect(21, 92, 143, 22);
            this.dialogGraphics.drawRect(21, 93, 143, 20);
            this.dialogGraphics.setColor(15721153);
            this.dialogGraphics.drawRect(36, 71, 3, 63);
            this.dialogGraphics.setColor(6251051);
            this.dialogGraphics.drawRect(37, 72, 1, 61);
            this.dialogGraphics.setColor(0);
            this.dialogGraphics.fillRect(10, 166, 156, 18);

            for(i = 0; i < 3; ++i) {
               this.dialogGraphics.drawImage(
                  this.images.miniFrames[3 + i], 29, 78 + i * 21, 17
               );
            }

            // miniGameState for kind 2 keeps the three pet ids in [12..14] and three random values in
            // [7..9].
            this.miniGameState = new byte[15];
            this.miniGameState[12] = petIds[0];
            this.miniGameState[13] = petIds[1];
            this.miniGameState[14] = petIds[2];

            for(i = 0; i < 3; ++i) {
               this.miniGameState[7 + i] = (byte)this.randomInt(3);
            }

            this.player.rewards = new int[2];
      }

      if (this.player.emoteIcons[0] == 0) {
         this.player.emoteIcons[0] = -1;
      }

      this.player.emoteIcons[2] = -1;
   }

   /**
    * Draws and advances the kind-0 slot game by one frame. miniGameState[0] runs from -1 (waiting)
    * through 0-2 (reels stopped so far) to 3 (showing the outcome) and 4 (finished). miniGameState[1]
    * counts frames within a phase.
    */
   public void drawSlotGame(Graphics graphics) {
      graphics.drawImage(this.dialogImage, this.dialogX, this.dialogY, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(16777215);
      if (this.miniGameState[0] == -1) {
         graphics.drawString("请开始!", this.dialogX + 20, this.dialogY + 153 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
      }

      if (this.miniGameState[0] < 3) {
         switch(this.miniGameState[0]) {
            case 0:
               graphics.drawString("发挥你的实力吧!", this.dialogX + 20, this.dialogY + 153 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
               break;
            case 1:
               graphics.drawString("已经有一个停止了.", this.dialogX + 20, this.dialogY + 153 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
               break;
            case 2:
               // In phase 2 only the first two reels have stopped, so only they are compared.
               if (this.miniGameState[2] == this.miniGameState[3]) {
                  graphics.drawString(
                     "到目前为止进展顺利~", this.dialogX + 20, this.dialogY + 153 + this.textOffsetY, 20
                  );
               } else {
                  graphics.drawString("看来已经泄气了~", this.dialogX + 20, this.dialogY + 153 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
               }
         }

         this.miniGameState[1]++;
         // Values 8 and 53 (Canvas.FIRE and Canvas.KEY_NUM5) skip the 40-frame wait and advance at
         // once, including the step from -1 to 0.
         if (this.pendingAction != Canvas.FIRE && this.pendingAction != Canvas.KEY_NUM5) {
            if (this.miniGameState[1] >= 40) {
               this.miniGameState[0]++;
               this.miniGameState[1] = 0;
            }
         } else {
            this.miniGameState[0]++;
            this.miniGameState[1] = 0;
         }
      } else if (this.miniGameState[0] == 3) {
         if (this.miniGameState[2] == this.miniGameState[3] && this.miniGameState[2] == this.miniGameState[4]) {
            graphics.drawString("哇!! 太棒了!!", this.dialogX + 20, this.dialogY + 153 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
         } else if (this.miniGameState[2] != this.miniGameState[3]
            && this.miniGameState[2] != this.miniGameState[4]
            && this.miniGameState[3] != this.miniGameState[4]) {
            graphics.drawString(
               "想抽到全部是很难的.",
               this.dialogX + 20,
               this.dialogY + 153 + this.textOffsetY,
               20
            );
         } else {
            graphics.drawString("可惜~就差一个~", this.dialogX + 20, this.dialogY + 153 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
         }

         this.miniGameState[1]++;
         // The outcome stays up for 20 frames, since the tick was reset to 0 on entering phase 3.
         if (this.miniGameState[1] >= 20) {
            this.miniGameState[0] = 4;
         }
      }

      // The pending key is consumed every frame, so each value acts only once.
      this.pendingAction = -999;
      // Keep spinning the reels that have not stopped yet
      if (this.miniGameState[0] >= 0) {
         // Reels from index miniGameState[0] onward are still spinning; % 3 keeps each symbol a valid
         // itemFrames index from 0 to 2. Nothing spins while waiting at -1.
         for(int i = this.miniGameState[0]; i < 3; ++i) {
            this.miniGameState[2 + i] = (byte)((this.miniGameState[2 + i] + 1 + this.randomInt(1)) % 3);
         }
      }

      for(int i = 0; i < 3; ++i) {
         graphics.drawImage(
            this.images.itemFrames[this.miniGameState[2 + i]],
            this.dialogX + 49 + i * 30,
            this.dialogY + 75,
            20
         );
      }

      // Three equal reels pay 3000 and count a win in coins[4]. Every outcome then leaves the
      // game.
      if (this.miniGameState[0] == 4) {
         if (this.miniGameState[2] == this.miniGameState[3] && this.miniGameState[2] == this.miniGameState[4]) {
            this.coins[4]++;
            this.showNotice("获得3000金!", 0);
            this.coins[0] += 3000;
         }

         this.closeMiniGame();
      }
   }
    Graphics letterPanelGraphics;

    // Reaction mini-game: cues are shown and the player answers with keys 1/3/7/9.
    public void drawRaiseLowerGame(Graphics graphics)
    {
        graphics.drawImage(dialogImage, dialogX, dialogY, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        graphics.drawString((new StringBuffer()).append("").append(miniGameState[1] + 1).toString(), dialogX + 85, dialogY + 55 + textOffsetY, Graphics.TOP | Graphics.RIGHT);
        switch(miniGameState[0])
        {
        case 0:
            // Phase flow: 0 (intro) then 5 (50 frames showing both cards) then 6 (30 frames) then
            // 1 (random wait) then 2 (a round).
            miniGameState[4]--;
            if(miniGameState[4] <= 0)
            {
                miniGameState[0] = 5;
                miniGameState[4] = 50;
            }
            graphics.setColor(0xffffff);
            graphics.drawString("\u52A0\u6CB9\u5427~", dialogX + 8, dialogY + 150 + textOffsetY, Graphics.TOP | Graphics.LEFT);
            break;

        case 1:
            miniGameState[4]--;
            if(miniGameState[4] <= 0)
                startRound();
            break;

        case 2:
            graphics.setColor(0xaaaaff);
            graphics.drawString(cropNames[miniGameState[2 + miniGameState[5]]], dialogX + 8, dialogY + 150 + textOffsetY, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffffff);
            graphics.drawString(choices[miniGameState[6]], dialogX + 8 + font2.stringWidth(cropNames[miniGameState[2 + miniGameState[5]]]), dialogY + 150 + textOffsetY, Graphics.TOP | Graphics.LEFT);
            if(miniGameState[7] >= 0)
            {
                graphics.setColor(0xaaffaa);
                graphics.drawString(cropNames[miniGameState[2 + miniGameState[7]]], dialogX + 8, dialogY + 164 + textOffsetY, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0xffffff);
                graphics.drawString(choices[miniGameState[8]], dialogX + 8 + font2.stringWidth(cropNames[miniGameState[2 + miniGameState[7]]]), dialogY + 164 + textOffsetY, Graphics.TOP | Graphics.LEFT);
            }
            switch(pendingAction)
            {
            // Each slot takes only its first answer per round, because the value is only written
            // while it is still 0.
            case Canvas.KEY_NUM1:
                if(miniGameState[9] == 0)
                {
                    miniGameState[9] = -1;
                    soundPlayer.play(7, false);
                }
                break;

            case Canvas.KEY_NUM3:
                if(miniGameState[10] == 0)
                {
                    miniGameState[10] = -1;
                    soundPlayer.play(7, false);
                }
                break;

            case Canvas.KEY_NUM7:
                if(miniGameState[9] == 0)
                {
                    miniGameState[9] = 1;
                    soundPlayer.play(7, false);
                }
                break;

            case Canvas.KEY_NUM9:
                if(miniGameState[10] == 0)
                {
                    miniGameState[10] = 1;
                    soundPlayer.play(7, false);
                }
                break;
            }
            miniGameState[4]--;
            if(miniGameState[4] <= 0)
            {
                // miniGameState[9] and [10] are the answers for the two slots: -1 from keys 1/3, +1 from
                // keys 7/9, 0 if unanswered. Codes 0 and 1 need the cued slot at -1 or +1 and the
                // other slot untouched. Codes 2 and 3 need both untouched.
                if(miniGameState[6] == 0 && miniGameState[9 + miniGameState[5]] == -1 && miniGameState[9 + (miniGameState[5] + 1) % 2] == 0)
                    miniGameState[0] = 4;
                else
                if(miniGameState[6] == 1 && miniGameState[9 + miniGameState[5]] == 1 && miniGameState[9 + (miniGameState[5] + 1) % 2] == 0)
                    miniGameState[0] = 4;
                else
                if((miniGameState[6] == 2 || miniGameState[6] == 3) && miniGameState[9] == 0 && miniGameState[10] == 0)
                    miniGameState[0] = 4;
                else
                if((miniGameState[6] == 4 && miniGameState[9 + miniGameState[5]] == -1) || (miniGameState[6] == 5 && miniGameState[9 + miniGameState[5]] == 1) || ((miniGameState[6] == 6 || miniGameState[6] == 7 || miniGameState[6] == 8) && miniGameState[9 + miniGameState[5]] == 0))
                    if(miniGameState[8] == 0 && miniGameState[9 + miniGameState[7]] == -1)
                        miniGameState[0] = 4;
                    else
                    if(miniGameState[8] == 1 && miniGameState[9 + miniGameState[7]] == 1)
                        miniGameState[0] = 4;
                    else
                    if((miniGameState[8] == 2 || miniGameState[8] == 3) && miniGameState[9 + miniGameState[7]] == 0)
                        miniGameState[0] = 4;
                // Success shows the praise phase for 20 frames. Any other outcome falls through to
                // phase 3 for 30 frames.
                miniGameState[4] = 20;
                if(miniGameState[0] == 4)
                    soundPlayer.play(9, false);
                else
                {
                    miniGameState[0] = 3;
                    soundPlayer.play(10, false);
                    miniGameState[4] = 30;
                }
            }
            break;

        case 3:
            graphics.setColor(0xffffff);
            graphics.drawString("\u597D\u50CF\u9519\u4E86~", dialogX + 8, dialogY + 150 + textOffsetY, Graphics.TOP | Graphics.LEFT);
            miniGameState[4]--;
            if(miniGameState[4] <= 0)
            {
                miniGameState[0] = 1;
                // Payout on a miss is 50 per round won, e.g. 7 wins gives 350 coins. The phase and
                // timer set just before are discarded, since closeMiniGame clears miniGameState.
                miniGameState[4] = (byte)(15 + randomInt(15));
                showNotice((new StringBuffer()).append(miniGameState[1] * 50).append("\u5F97\u5230\u91D1\u5E01").toString(), 0);
                coins[0] += miniGameState[1] * 50;
                closeMiniGame();
            }
            break;

        case 4:
            graphics.setColor(0xffffff);
            graphics.drawString("\u505A\u7684\u4E0D\u9519~", dialogX + 8, dialogY + 150 + textOffsetY, Graphics.TOP | Graphics.LEFT);
            miniGameState[4]--;
            if(miniGameState[4] <= 0)
            {
                miniGameState[1]++;
                miniGameState[0] = 1;
                miniGameState[4] = (byte)(15 + randomInt(15));
                // Reaching 20 wins ends the game with the fixed 1200 bonus and one more coins[4].
                if(miniGameState[1] >= 20)
                {
                    coins[4]++;
                    showNotice("\u83B7\u5F971200\u91D1", 0);
                    coins[0] += 1200;
                    closeMiniGame();
                }
            }
            break;

        case 5:
            miniGameState[4]--;
            if(miniGameState[4] <= 0)
            {
                miniGameState[0] = 6;
                miniGameState[4] = 30;
            }
            graphics.setColor(0xaaaaff);
            graphics.drawString(cropNames[miniGameState[2]], dialogX + 8, dialogY + 150 + textOffsetY, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffffff);
            graphics.drawString("\u548C ", dialogX + 8 + font2.stringWidth(cropNames[miniGameState[2]]), dialogY + 150 + textOffsetY, Graphics.TOP | Graphics.LEFT);
            if(miniGameState[7] >= 0)
            {
                graphics.setColor(0xaaffaa);
                graphics.drawString(cropNames[miniGameState[3]], dialogX + 8, dialogY + 164 + textOffsetY, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0xffffff);
                graphics.drawString("\u5440~", dialogX + 8 + font2.stringWidth(cropNames[miniGameState[3]]), dialogY + 164 + textOffsetY, Graphics.TOP | Graphics.LEFT);
            }
            break;

        case 6:
            miniGameState[4]--;
            if(miniGameState[4] <= 0)
            {
                miniGameState[0] = 1;
                miniGameState[4] = (byte)(15 + randomInt(15));
            }
            graphics.setColor(0xffffff);
            graphics.drawString("\u597D~\u73B0\u5728\u5F00\u59CB~", dialogX + 8, dialogY + 150 + textOffsetY, Graphics.TOP | Graphics.LEFT);
            break;
        }
        // closeMiniGame may have run above and set miniGameState to null. It also sets state to 5, so this
        // check is what keeps the slot sprites from being drawn from a null array.
        if(state != 5)
        {
            // Answer value times 16 shifts the sprite: -1 draws it 16 px higher, +1 draws it 16 px
            // lower.
            drawTileFrame(graphics, 0, miniGameState[2], dialogX + 52, dialogY + 101 + miniGameState[9] * 16, 0x14);
            drawTileFrame(graphics, 0, miniGameState[3], dialogX + 108, dialogY + 101 + miniGameState[10] * 16, 0x14);
        }
    }

    // Pet race: the player picks one of three pets and wins if it finishes first.
    public void drawRaceScreen(Graphics graphics)
    {
        graphics.drawImage(dialogImage, dialogX, dialogY, Graphics.TOP | Graphics.LEFT);
        // Race layout: [1..3] distance per racer, [4..6] walk frame 0..3, [7..9] idle ticks, [10]
        // chosen racer, [11] phase timer, [12..14] pet index per lane. Racers are right-anchored
        // at 165 minus distance, so they move left. Each racer has 4 frames starting at
        // miniFrames[7 + 4*i].
        for(int i = 0; i < 3; i++)
            graphics.drawImage(images.miniFrames[7 + (i << 2) + miniGameState[4 + i]], dialogX + 165 - miniGameState[1 + i], dialogY + 90 + i * 21, Graphics.BOTTOM | Graphics.RIGHT);

        graphics.setColor(0xffffff);
        if(miniGameState[0] <= 1)
        {
            for(int j = 0; j < 3; j++)
            {
                miniGameState[7 + j]++;
                // Before the start, every 4 ticks each racer toggles between frames 0 and 3.
                if(miniGameState[7 + j] >= 4)
                {
                    miniGameState[7 + j] = 0;
                    if(miniGameState[4 + j] == 0)
                        miniGameState[4 + j] = 3;
                    else
                        miniGameState[4 + j] = 0;
                }
            }

        }
        // The marker goes into the back buffer, so it persists after the row is painted over on
        // selection.
        dialogGraphics.drawImage(images.miniFrames[3 + miniGameState[10]], 29, 78 + miniGameState[10] * 21, Graphics.TOP | Graphics.HCENTER);
        switch(miniGameState[0])
        {
        case 0:
            graphics.drawImage(images.miniFrames[0], dialogX + 12, dialogY + 78 + miniGameState[10] * 21, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("\u8BF7\u9009\u62E9\u5BA0\u7269.", dialogX + 12, dialogY + 168 + textOffsetY, Graphics.TOP | Graphics.LEFT);
            if(isActionKey(10))
            {
                miniGameState[10]--;
                if(miniGameState[10] < 0)
                    miniGameState[10] = 2;
            } else
            if(isActionKey(11))
                miniGameState[10] = (byte)((miniGameState[10] + 1) % 3);
            else
            if(isActionKey(14))
            {
                dialogGraphics.setColor(0x94b900);
                dialogGraphics.fillRect(22, 73 + miniGameState[10] * 21, 14, 19);
                dialogGraphics.fillRect(40, 73 + miniGameState[10] * 21, 124, 19);
                miniGameState[0] = 1;
                miniGameState[11] = 0;
            }
            // Keys are consumed every frame in this phase, so a press never reaches handleScreenKey().
            pendingAction = -999;
            break;

        case 1:
            miniGameState[11]++;
            if(miniGameState[11] <= 30)
                graphics.drawString("\u597D~\u6BD4\u8D5B\u5F00\u59CB!!", dialogX + 12, dialogY + 168 + textOffsetY, Graphics.TOP | Graphics.LEFT);
            else
            if(6 - (miniGameState[11] - 20) / 10 == 0)
                graphics.drawString("\u51FA\u53D1!", dialogX + 12, dialogY + 168 + textOffsetY, Graphics.TOP | Graphics.LEFT);
            else
                graphics.drawString((new StringBuffer()).append(6 - (miniGameState[11] - 20) / 10).append("!").toString(), dialogX + 12, dialogY + 168 + textOffsetY, Graphics.TOP | Graphics.LEFT);
            if(miniGameState[11] >= 89)
                miniGameState[0] = 2;
            break;

        case 2:
            for(int k = 0; k < 3; k++)
                if(randomInt(100) <= 60)
                {
                    // Distance grows by 1 at frame 2 and again when the frame wraps to 0, so 2 per
                    // 4-frame cycle.
                    miniGameState[4 + k]++;
                    if(miniGameState[4 + k] >= 4)
                    {
                        miniGameState[4 + k] = 0;
                        miniGameState[1 + k]++;
                    } else
                    if(miniGameState[4 + k] == 2)
                        miniGameState[1 + k]++;
                    // Distances are bytes and stop at 127, so this finish value must stay at or
                    // below 127.
                    if(miniGameState[1 + k] >= 165 - images.miniFrames[7 + (k << 2)].getWidth() - 34)
                    {
                        miniGameState[0] = 3;
                        // Setting k to 3 ends the loop, so only the first racer to cross counts
                        // and later lanes do not move that frame.
                        k = 3;
                        miniGameState[11] = 0;
                        computeLeader();
                    }
                }

            // player.rewards[0] counts 0..3 so the leader is recomputed every 4 frames.
            player.rewards[0] = (player.rewards[0] + 1) % 4;
            if(player.rewards[0] == 0)
                computeLeader();
            graphics.drawString((new StringBuffer()).append("\u9886\u5148\u7684\u662F").append(petManager.petNames[miniGameState[12 + player.rewards[1]]]).append("!").toString(), dialogX + 12, dialogY + 168 + textOffsetY, Graphics.TOP | Graphics.LEFT);
            break;

        case 3:
            miniGameState[11]++;
            graphics.drawString("\u6BD4\u8D5B\u7ED3\u675F~~!!!!!\u7B2C\u4E00\u540D\u662F~", dialogX + 12, dialogY + 168 + textOffsetY, Graphics.TOP | Graphics.LEFT);
            if(miniGameState[11] >= 20)
            {
                miniGameState[0] = 4;
                miniGameState[11] = 0;
            }
            break;

        case 4:
            miniGameState[11]++;
            graphics.drawString((new StringBuffer()).append(petManager.petNames[miniGameState[12 + player.rewards[1]]]).append("!").toString(), dialogX + 12, dialogY + 168 + textOffsetY, Graphics.TOP | Graphics.LEFT);
            if(miniGameState[11] >= 20)
            {
                miniGameState[0] = 5;
                miniGameState[11] = 0;
            }
            break;

        case 5:
            miniGameState[11]++;
            // A win needs the leader from computeLeader to equal the chosen lane.
            if(player.rewards[1] == miniGameState[10])
                graphics.drawString("\u795D\u8D3A~!~!", dialogX + 12, dialogY + 168 + textOffsetY, Graphics.TOP | Graphics.LEFT);
            else
                graphics.drawString("\u5F88\u53EF\u60DC~!", dialogX + 12, dialogY + 168 + textOffsetY, Graphics.TOP | Graphics.LEFT);
            if(miniGameState[11] >= 20)
            {
                if(player.rewards[1] == miniGameState[10])
                {
                    coins[4]++;
                    showNotice("\u83B7\u5F972000\u91D1", 0);
                    coins[0] += 2000;
                }
                closeMiniGame();
            }
            break;
        }
    }

    // Stores the index of the racer with the least distance left in player.rewards[1].
    public void computeLeader()
    {
        // Compares distance left (165 - width - run). A tie between racers 0 and 1 goes to racer 0,
        // and a tie with racer 2 to racer 2.
        if(165 - images.miniFrames[7].getWidth() - miniGameState[1] <= 165 - images.miniFrames[11].getWidth() - miniGameState[2] && 165 - images.miniFrames[7].getWidth() - miniGameState[1] < 165 - images.miniFrames[15].getWidth() - miniGameState[3])
        {
            player.rewards[1] = 0;
            return;
        }
        if(165 - images.miniFrames[11].getWidth() - miniGameState[2] < 165 - images.miniFrames[7].getWidth() - miniGameState[1] && 165 - images.miniFrames[11].getWidth() - miniGameState[2] < 165 - images.miniFrames[15].getWidth() - miniGameState[3])
        {
            player.rewards[1] = 1;
            return;
        } else
        {
            player.rewards[1] = 2;
            return;
        }
    }

    /**
     * After 10 wins, instruction codes move to the two-part set (4 and up). Those codes also pick
     * the second slot in [7] and its instruction in [8]. Simple rounds set [7] to -1, which hides
     * the second line.
     */
    public void startRound()
    {
        miniGameState[0] = 2;
        miniGameState[4] = 30;
        miniGameState[5] = (byte)randomInt(1);
        if(miniGameState[1] >= 10)
            miniGameState[6] = (byte)(4 + randomInt(4));
        else
            miniGameState[6] = (byte)randomInt(3);
        if(miniGameState[6] >= 4)
        {
            miniGameState[7] = (byte)((miniGameState[5] + 1) % 2);
            miniGameState[8] = (byte)randomInt(3);
        } else
        {
            miniGameState[7] = -1;
        }
        // Both answers reset to 0 so keys are accepted again in the new round.
        miniGameState[9] = 0;
        miniGameState[10] = 0;
    }

    public void closeMiniGame()
    {
        // Frees the mini-game images and buffers. The true flags make the main view and HUD
        // repaint.
        images.miniFrames = null;
        dialogImage = null;
        dialogGraphics = null;
        miniGameState = null;
        redrawRequested = true;
        topBarDirty = true;
        state = 5;
        barDrawn = true;
    }

    public void openIntroScreen(int page)
    {
        // Centres the 176x202 dialog, e.g. a 240x320 screen gives 32, 59. Smaller screens give
        // negative offsets.
        dialogX = (getWidth() - 176) / 2;
        dialogY = (getHeight() - 202) / 2;
        state = 10;
        images.chFrames = null;
        player.lastAnimation = -1;
        dialogImage = Image.createImage(176, 202);
        dialogGraphics = dialogImage.getGraphics();
        dialogGraphics.setFont(font);
        cursorState[0] = 8;
        cursorState[2] = 0;
        cursorState[4] = (byte)page;
        images.loadSkill();
        images.loadMoney();
        paintSkillList(dialogGraphics);
        soundPlayer.play(8, false);
    }

    public void openResultScreen()
    {
        dialogX = (getWidth() - 176) / 2;
        dialogY = (getHeight() - 202) / 2;
        state = 10;
        images.chFrames = null;
        player.lastAnimation = -1;
        images.processImage = null;
        images.completeImage = null;
        // Unloads process and complete images for this screen. closeScreen reloads crop images
        // when cursorState[0] is 9.
        images.loadPet(petManager.loadedCount);
        cursorState[0] = 9;
        cursorState[3] = 0;
        cursorState[2] = 0;
        dialogImage = Image.createImage(176, 202);
        dialogGraphics = dialogImage.getGraphics();
        dialogGraphics.setFont(font);
        paintTitleFrame(dialogGraphics);
        soundPlayer.play(8, false);
    }

    public void openMenuScreen(int page)
    {
        dialogX = (getWidth() - 176) / 2;
        dialogY = (getHeight() - 202) / 2;
        state = 10;
        images.chFrames = null;
        player.lastAnimation = -1;
        dialogImage = Image.createImage(176, 202);
        dialogGraphics = dialogImage.getGraphics();
        dialogGraphics.setFont(font);
        images.loadShop();
        switch(page)
        {
        // Unlisted values leave cursorState as it was and paint no panel, but still create the
        // buffer and play the sound.
        default:
            break;

        case 0:
        case 1:
        case 2:
        case 3:
        case 7:
        case 8:
            cursorState[0] = 5;
            cursorState[4] = (byte)page;
            cursorState[1] = 0;
            cursorState[3] = 0;
            // Pages 7 and 8 open with cursorState[1] at 1 instead of 0.
            if(cursorState[4] == 7 || cursorState[4] == 8)
            {
                cursorState[1] = 1;
                cursorState[2] = 0;
            }
            paintPanel(dialogGraphics, 0);
            break;

        case 4:
            cursorState[0] = 7;
            cursorState[1] = 1;
            cursorState[3] = 0;
            cursorState[2] = 0;
            paintPanel(dialogGraphics, 1);
            break;

        case 5:
            cursorState[0] = 11;
            cursorState[1] = 1;
            cursorState[3] = 0;
            cursorState[2] = 0;
            paintPanel(dialogGraphics, 1);
            break;

        case 6:
            cursorState[0] = 12;
            cursorState[1] = 1;
            cursorState[3] = 0;
            cursorState[2] = 0;
            paintPanel(dialogGraphics, 1);
            break;
        }
        soundPlayer.play(8, false);
    }

    public void paintScreen(Graphics graphics)
    {
        // Only one modal handler runs per frame. The dialog is drawn only when none of them is
        // active.
        if(optionsOpen)
            handleOptionsKey();
        else
        if(helpShown)
        {
            handleHelpPageKey();
        } else
        {
            if(inSlotMenu)
            {
                handleSlotMenu();
                animOffsets[8] = (animOffsets[8] + 1) % 4;
                pendingAction = -999;
                // The slot menu may have closed to the main view, so nothing else runs this frame.
                if(state == 5)
                    return;
            }
        }
        if(!optionsOpen && !helpShown && !inSlotMenu)
        {
            graphics.drawImage(dialogImage, dialogX, dialogY, Graphics.TOP | Graphics.LEFT);
            if(cursorState[0] == 10)
                graphics.drawImage(innerPanelImage, itemX, itemY, Graphics.TOP | Graphics.LEFT);
            if(state == 10)
                paintPage(graphics);
            if(letterPanelReady)
                graphics.drawImage(innerPanelImage, getWidth() / 2, dialogY + 101, Graphics.HCENTER | Graphics.VCENTER);
        }
        if(!optionsOpen)
        {
            // The script only advances when the player is at rest and transition[0] is -1.
            if((tutorialLesson == 0 || tutorialLesson == 3) && player.rowOffset == 0 && player.colOffset == 0 && transition[0] == -1)
                npcManager.updateScript();
            // -999 means no pending key. State 9 never forwards keys to handleScreenKey().
            if(state != 9 && pendingAction != -999)
            {
                // While the letter panel is shown, any key only closes it and is consumed.
                if(letterPanelReady)
                {
                    letterPanelReady = false;
                    innerPanelImage = null;
                    letterPanelGraphics = null;
                    pendingAction = -999;
                    return;
                }
                handleScreenKey();
            }
        }
    }

    public void openScreen(int screen)
    {
        dialogX = (getWidth() - 176) / 2;
        dialogY = (getHeight() - 202) / 2;
        state = 10;
        cursorState[0] = (byte)screen;
        // Screen 4 keeps its previous cursorState[1].
        if(screen != 4)
            cursorState[1] = 0;
        images.chFrames = null;
        player.lastAnimation = -1;
        // Reuses an existing back buffer, so reopening keeps its contents until paintMainScreen
        // redraws them.
        if(dialogImage == null)
        {
            dialogImage = Image.createImage(176, 202);
            dialogGraphics = dialogImage.getGraphics();
            dialogGraphics.setFont(font);
        }
        images.loadMainUi();
        if(player.questProgress[1] == 0)
            gameMap.loadQuest(player.questProgress[0]);
        paintMainScreen(dialogGraphics);
    }

    public void buildPetCard(int unit)
    {
        petCardImage = Image.createImage(134, 132);
        petCardGraphics = petCardImage.getGraphics();
        petCardGraphics.setFont(font);
        petCardGraphics.setColor(0x5d1014);
        // drawRect covers width+1 by height+1 pixels, so 133x131 outlines the whole 134x132 image.
        petCardGraphics.drawRect(0, 0, 133, 131);
        petCardGraphics.setColor(0xd3c08e);
        petCardGraphics.drawRect(3, 3, 127, 125);
        petCardGraphics.setColor(0xbb924b);
        petCardGraphics.fillRect(5, 5, 124, 55);
        petCardGraphics.setColor(0xead190);
        petCardGraphics.fillRect(5, 61, 124, 66);
        petCardGraphics.setColor(0x6d4900);
        petCardGraphics.drawRect(1, 1, 131, 129);
        petCardGraphics.drawRect(4, 4, 125, 123);
        petCardGraphics.drawLine(5, 60, 128, 60);
        petCardGraphics.drawRect(7, 34, 119, 21);
        petCardGraphics.drawRect(56, 9, 21, 21);
        petCardGraphics.setColor(0xfdf9e1);
        petCardGraphics.fillRect(8, 35, 118, 20);
        petCardGraphics.fillRect(57, 10, 20, 20);
        petCardGraphics.setColor(0xefe2c1);
        petCardGraphics.drawRect(2, 2, 129, 127);
        petCardGraphics.fillRect(7, 63, 120, 62);
        petCardGraphics.drawImage(petManager.sprites[unit][4], 67, 28, Graphics.BOTTOM | Graphics.HCENTER);
        petCardGraphics.setColor(0x5d1014);
        petCardGraphics.drawString(petManager.petNames[petManager.units[unit][5]], 67, 34 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER);
        petManager.drawWrappedText(petCardGraphics, 10, 66, petManager.petStats[petManager.units[unit][5]][2], 110);
        petCardShown = 1;
    }

    public void closeScreen()
    {
        // Screen 9 unloaded the crop images on open, so they are reloaded here.
        if(cursorState[0] == 9)
            images.loadCropImages();
        state = 5;
        dialogImage = null;
        dialogGraphics = null;
        images.moneyFrames = null;
        images.menuFrames = null;
        images.loadChFrames(0, 0);
        hasResult = true;
        redrawRequested = true;
        topBarDirty = true;
        images.skillImage = null;
        gameMap.questImage = null;
        gameMap.questName = null;
        barDrawn = true;
        soundPlayer.play(8, false);
        innerPanelImage = null;
        letterPanelGraphics = null;
        eventFlags[44] = 0;
    }

    // Maps the pending key code to a logical action: 10 up, 11 down, 12 left, 13 right, 14 fire, 15 soft key.
    public boolean isActionKey(int action)
    {
        // Digits 2, 8, 4, 6 and 5 map to up, down, left, right and fire. Only up, down and the
        // soft key also accept negative codes.
        switch(action)
        {
        case 10:
            if(pendingAction == Canvas.UP || pendingAction == Canvas.KEY_NUM2 || pendingAction == -1)
                return true;
            break;

        case 11:
            if(pendingAction == Canvas.DOWN || pendingAction == Canvas.KEY_NUM8 || pendingAction == -2)
                return true;
            break;

        case 12:
            if(pendingAction == Canvas.LEFT || pendingAction == Canvas.KEY_NUM4)
                return true;
            break;

        case 13:
            if(pendingAction == Canvas.RIGHT || pendingAction == Canvas.KEY_NUM6)
                return true;
            break;

        case 14:
            if(pendingAction == Canvas.FIRE || pendingAction == Canvas.KEY_NUM5)
                return true;
            break;

        case 15:
            if(pendingAction == LEFT_SOFT_KEY)
                return true;
            break;
        }
        return false;
    }
	boolean loading;
	
	public void handleScreenKey()
	{
		if (this.pendingAction == RIGHT_SOFT_KEY) //按下右软键
		{
			switch (this.cursorState[0])
			{
			case 10:
				if (this.pendingAction == RIGHT_SOFT_KEY)
				{
					if (this.cursorState[2] >= 10)
					{
						// Screen 10 exits by freeing the panel images and clearing the bag slot
						// held in cursorState[4].
						this.dialogImage = this.innerPanelImage = null; //释放缓冲图片
						this.inventory[this.cursorState[4]][0] = this.inventory[this.cursorState[4]][1] = -1;
						this.openScreen(2);
						// Screen 2 reopens in item mode with the cursor on that slot.
						this.cursorState[2] = this.cursorState[4]; //现在指向的位置
						this.cursorState[1] = 1;
					}
				}
				// The reset is done here because the return skips the shared reset at the end.
				this.pendingAction = -999;
				return;
			case 11:
				break;
			default:
				//不做任何响应
			}

			//在不同的界面下，按下对应的按钮响应
			if (this.pendingAction == RIGHT_SOFT_KEY
					&& this.cursorState[0] != 11
					&& (this.cursorState[0] != 10 || this.stats[10][2] > 20)) //点击返回键,返回上一个界面
			{
				this.closeScreen();
				if (this.cursorState[0] == 10)
				{
					this.openScreen(2);
					this.cursorState[2] = this.cursorState[4]; //现在指向的位置
					this.cursorState[1] = 1;
				}
			}
		} else if (this.cursorState[0] <= 4)
		{
			// Keys 9/49 or key 12 at tab level cycle tabs 0..4 with wraparound. Each switch resets
			// the mode and column.
			if (this.pendingAction == Canvas.GAME_A || this.pendingAction == Canvas.KEY_NUM1 || (this.cursorState[1] == 0 && this.isActionKey(12))) //标签左移
			{
				this.cursorState[0]--;
				if (this.cursorState[0] < 0)
					this.cursorState[0] = 4;
				this.cursorState[1] = this.cursorState[3] = 0;
				this.paintMainScreen(this.dialogGraphics);
			} else if (this.pendingAction == Canvas.GAME_B || this.pendingAction == Canvas.KEY_NUM3 || (this.cursorState[1] == 0 && this.isActionKey(13))) //标签右移
			{
				this.cursorState[0]++;
				if (this.cursorState[0] > 4)
					this.cursorState[0] = 0;
				this.cursorState[1] = this.cursorState[3] = 0;
				this.paintMainScreen(this.dialogGraphics);
			} else if (this.cursorState[1] == 0 && this.isActionKey(11)) //选中标签
			{
				this.cursorState[1] = 1;
				this.cursorState[2] = this.cursorState[3] = 0;
			} else if (this.cursorState[1] > 0)
			{
				switch (this.cursorState[0])
				{
				case 0: //标签1
					if (this.cursorState[1] == 1) //选中标签后，还没有选定的物品
					{
						if (this.isActionKey(11)) //选中物品
						{
							this.cursorState[1] = 2;
						} else if (this.isActionKey(10)) //取消选中标签
						{
							this.cursorState[1] = 0;
						} else if (this.isActionKey(14))
						{
							if (this.petManager.selected >= 0)
								this.gameMap.showPopup(55, 0, 0);
						}
					} else if (this.cursorState[1] == 2)
					{
						switch (this.pendingAction)
						{
						case Canvas.UP:
						case Canvas.KEY_NUM2: //上移
							// Tab 0 is a 4-column by 3-row grid of 12 cells.
							this.cursorState[2] -= 4;
							break;
						case Canvas.RIGHT:
						case Canvas.KEY_NUM6: //后移
							this.cursorState[2]++;
							break;
						case Canvas.LEFT:
						case Canvas.KEY_NUM4: //前移
							this.cursorState[2]--;
							break;
						case Canvas.DOWN:
						case Canvas.KEY_NUM8: //下移
							this.cursorState[2] += 4;
							break;
						}
						// Left from cell 0 returns to tab selection. Other moves below 0 wrap to
						// cell 11.
						if (this.cursorState[2] < 0) //反向移动
						{
							if (this.isActionKey(10)) //左移
							{
								this.cursorState[1] = 1;
								this.cursorState[2] = 0;
							} else
								this.cursorState[2] = 12 - 1;
						} else if (this.cursorState[2] >= 12) //正向移动
						{
							// For example, cell 9 moved down is 13, which becomes 1.
							this.cursorState[2] -= 12;
						}
					}
					break;
				case 1:
					if (this.pendingAction == Canvas.KEY_NUM0 && this.seeds[this.cursorState[2]][0] >= 0)
					{
						this.gameMap.showPopup(65, 0, 0);
					} else if (this.isActionKey(14))
					{
						// Swapping with slot 0 lets any card be moved to the front.
						if (this.seeds[this.cursorState[2]][0] >= 0)
						{
							//与第一个位置的卡片交换
							byte[] swapped = new byte[2];
							swapped[0] = this.seeds[this.cursorState[2]][0];
							swapped[1] = this.seeds[this.cursorState[2]][1];
							this.seeds[this.cursorState[2]][0] = this.seeds[0][0];
							this.seeds[this.cursorState[2]][1] = this.seeds[0][1];
							this.seeds[0][0] = swapped[0];
							this.seeds[0][1] = swapped[1];
							this.drawGrid(18, 36, 0, this.dialogGraphics);
						}
					} else
						this.moveCursorGrid();
					break;
				case 2: //标签3
					if (this.pendingAction == Canvas.KEY_NUM0 && this.inventory[this.cursorState[2]][0] >= 0)
					{
						// Kinds 80 and up cannot be discarded. Other kinds ask for confirmation
						// with popup 23.
						if (this.inventory[this.cursorState[2]][0] >= 80)
						{
							this.showNotice("不能丢弃.", 1);
						} else
							this.gameMap.showPopup(23, 0, 0);
					} else
						this.handleGridAction(36);
					break; //此函数集合了八个按键的所有动作
				case 3: //标签4
					switch (this.pendingAction)
					{
					case Canvas.FIRE:
					case Canvas.KEY_NUM5: //确定键
					case LEFT_SOFT_KEY:
						// Row 0 opens the panel when coins[5] >= 0. Otherwise this reads eventFlags[31
						// + (row-1)*5], which is eventFlags[26] for row 0.
						if (this.cursorState[2] == 0 && this.coins[5] >= 0)
						{
							this.drawLetterPanel();
						} else if (this.eventFlags[31 + (this.cursorState[2] - 1) * 5] == -1)
						{
							this.gameMap.showPopup(68, 0, 0);
						}
						break;
					case Canvas.UP:
					case Canvas.KEY_NUM2: //上移
						this.cursorState[2]--;
						break;
					case Canvas.DOWN:
					case Canvas.KEY_NUM8: //下移
						this.cursorState[2]++;
						break;
					case Canvas.LEFT:
					case Canvas.KEY_NUM4: //前移
						this.cursorState[3]--;
						break;
					case Canvas.RIGHT:
					case Canvas.KEY_NUM6: //后移
						this.cursorState[3]++;
						break;
					}
					// Moving up past row 0 leaves the tab. Rows wrap forward, and columns clamp at
					// 0 and wrap to 0.
					if (this.cursorState[2] < 0) //反向移动
					{
						this.cursorState[1] = this.cursorState[2] = 0;
					} else if (this.cursorState[2] >= 2) //正向移动
					{
						this.cursorState[2] = 0;
					}
					if (this.cursorState[3] < 0) //反向移动
					{
						this.cursorState[3] = 0;
					} else if (this.cursorState[3] >= 2) //正向移动
					{
						this.cursorState[3] = 0;
					}
					break;
				case 4: //系统操作标签
					switch (this.pendingAction)
					{
					case LEFT_SOFT_KEY:
					case Canvas.KEY_NUM5:
					case Canvas.FIRE: //确定键
						switch (this.cursorState[2])
						{
						case 0: // 存储
							this.saveToRecordStore(true);
							break;
						case 1: // 读取
							this.loadSaveSlots();
							break;
						case 2: // 主菜单
							this.showOptions();
							break;
						case 3: // 帮助
							this.cursorState[2] = 0;
							this.showHelp();
							break;
						case 4: // 退出
							this.releaseResources();
							break;
						}
						break;
					case Canvas.UP:
					case Canvas.KEY_NUM2: //上移
						this.cursorState[2]--;
						break;
					case Canvas.DOWN:
					case Canvas.KEY_NUM8: //下移
						this.cursorState[2]++;
						break;
					}
					// Rows 0..4 match the actions above. Moving up from row 0 leaves the tab.
					if (this.cursorState[2] < 0) //反向移动
					{
						this.cursorState[1] = this.cursorState[2] = 0;
					} else if (this.cursorState[2] >= 5) //正向移动
					{
						this.cursorState[2] = 0;
					}
					break;
				}
			}
		} else if (this.cursorState[0] == 5 || this.cursorState[0] == 6)
		{
			if (this.pendingAction == Canvas.GAME_A || this.pendingAction == Canvas.KEY_NUM1 || (this.cursorState[1] == 0 && this.isActionKey(12))) //标签左移
			{
				// Buy and sell tabs toggle only for shops below 7.
				if (this.cursorState[4] < 7)
				{
					if (this.cursorState[0] == 5)
					{
						this.cursorState[0] = 6;
					} else
						this.cursorState[0] = 5;
					this.cursorState[1] = this.cursorState[3] = 0;
					this.paintPanel(this.dialogGraphics, 0);
				}
			} else if (this.pendingAction == Canvas.GAME_B || this.pendingAction == Canvas.KEY_NUM3 || (this.cursorState[1] == 0 && this.isActionKey(13))) //标签右移
			{
				if (this.cursorState[4] < 7)
				{
					if (this.cursorState[0] == 5)
					{
						this.cursorState[0] = 6;
					} else
						this.cursorState[0] = 5;
					this.cursorState[1] = this.cursorState[3] = 0;
					this.paintPanel(this.dialogGraphics, 0);
				}
			} else if (this.cursorState[1] == 0 && this.isActionKey(11)) //选中标签
			{
				this.cursorState[1] = 1;
				this.cursorState[2] = this.cursorState[3] = 0;
			} else if (this.cursorState[1] > 0)
			{
				int temp;
				switch (this.cursorState[0])
				{
				case 5: //购买
					if (this.isActionKey(14))
					{
						if (this.cursorState[4] < 7)
						{
							if (this.shopStock[this.cursorState[4]][this.cursorState[2]][0] >= 0)
							{
								// The buy price is base cropStats[kind][6] plus the level as a
								// percent, truncated. For example, base 200 at level 10 gives 200
								// + 20 = 220.
								temp = this.cropStats[this.shopStock[this.cursorState[4]][this.cursorState[2]][0]][6] + this.cropStats[this.shopStock[this.cursorState[4]][this.cursorState[2]][0]][6] * this.shopStock[this.cursorState[4]][this.cursorState[2]][1] / 100;
								if (this.petManager.skillId >= 9 && this.petManager.skillId <= 11)
									temp -= temp * (10 * (petManager.skillId - 8)) / 100;
								if (this.coins[0] < temp)
								{
									this.showNotice("资金不足.", 1);
								} else
								{
									this.plantSeed(temp);
									this.paintMoneyBar(this.dialogGraphics);
									this.drawGrid(18, 30, 2, this.dialogGraphics);
								}
							}
						} else if (this.cursorState[4] == 7)
						{
							if (this.shopStock[4][this.cursorState[2]][0] >= 0)
							{
								// Shop 7 sells kinds 60 and up at ((k-60)%5+1)*450 + (k-60)/5*200,
								// times 13. For example, kind 67 gives (3*450 + 200)*13 = 20150.
								int price = (((this.shopStock[4][this.cursorState[2]][0] - 60) % 5 + 1) * 450 + (this.shopStock[4][this.cursorState[2]][0] - 60) / 5 * 200) * 13;
								// Funds are checked before space. findFreeSlot is called again
								// below for the actual slot.
								if (this.coins[0] < price)
								{
									this.showNotice("资金不足.", 1);
								} else if (this.player.findFreeSlot(0) == -1)
								{
									this.showNotice("背包已满.", 1);
								} else
								{
									this.coins[0] -= price;
									temp = this.player.findFreeSlot(0);
									this.inventory[temp][0] = this.shopStock[4][this.cursorState[2]][0];
									// Items from shop 7 always arrive at level 10.
									this.inventory[temp][1] = 10;
									// Only the kind is set to -1, which is enough to mark the slot
									// empty.
									this.shopStock[4][this.cursorState[2]][0] = -1;
									this.paintMoneyBar(this.dialogGraphics);
									this.drawGrid(18, 30, 3, this.dialogGraphics);
								}
							}
						} else if (this.cursorState[4] == 8)
						{
							if (this.shopStock[5][this.cursorState[2]][0] >= 0)
							{
								// Shop 8 charges 13 times the item's sell value, and the bought
								// item keeps its level.
								int price = (this.cropStats[this.shopStock[5][this.cursorState[2]][0]][7] + this.cropStats[this.shopStock[5][this.cursorState[2]][0]][7] * this.shopStock[5][this.cursorState[2]][1] / 100) * 13;
								if (this.coins[0] < price)
								{
									this.showNotice("资金不足.", 1);
								} else if (this.player.findFreeSlot(0) == -1)
								{
									this.showNotice("背包已满.", 1);
								} else
								{
									this.coins[0] -= price;
									temp = this.player.findFreeSlot(0);
									this.inventory[temp][0] = this.shopStock[5][this.cursorState[2]][0];
									this.inventory[temp][1] = this.shopStock[5][this.cursorState[2]][1];
									this.shopStock[5][this.cursorState[2]][0] = -1;
									this.paintMoneyBar(this.dialogGraphics);
									this.drawGrid(18, 30, 4, this.dialogGraphics);
								}
							}
						}
					} else
						this.moveCursorGrid();
					break;
				case 6: //出售背包中的物品
					if (this.isActionKey(14))
					{
						if (this.inventory[this.cursorState[2]][0] >= 0)
						{
							// Kinds below 60 sell at full value in shop 3 and at 80% elsewhere.
							// For example, a value of 220 gives 176.
							if (this.inventory[this.cursorState[2]][0] < 60)
							{
								if (this.cursorState[4] == 3)
									this.coins[0] += this.cropStats[this.inventory[this.cursorState[2]][0]][7] + this.cropStats[this.inventory[this.cursorState[2]][0]][7] * this.inventory[this.cursorState[2]][1] / 100;
								else
									this.coins[0] += (this.cropStats[this.inventory[this.cursorState[2]][0]][7] + this.cropStats[this.inventory[this.cursorState[2]][0]][7] * this.inventory[this.cursorState[2]][1] / 100) * 80 / 100;
								this.inventory[this.cursorState[2]][0] = -1;
								this.inventory[this.cursorState[2]][1] = -1;
								this.paintMoneyBar(this.dialogGraphics);
								this.drawGrid(18, 30, 1, this.dialogGraphics);
							} else if (this.inventory[this.cursorState[2]][0] < 75)
							{
								// Kinds 60..74 sell for ((k-60)%5+1)*300 + (k-60)/5*200. For
								// example, kind 67 gives 900 + 200 = 1100.
								this.coins[0] += ((this.inventory[this.cursorState[2]][0] - 60) % 5 + 1) * 300 + (this.inventory[this.cursorState[2]][0] - 60) / 5 * 200;
								this.inventory[this.cursorState[2]][0] = -1;
								this.inventory[this.cursorState[2]][1] = -1;
								this.paintMoneyBar(this.dialogGraphics);
								this.drawGrid(18, 30, 1, this.dialogGraphics);
							} else if (this.inventory[this.cursorState[2]][0] >= 100)
							{
								this.coins[0] += this.prices[this.inventory[this.cursorState[2]][0] - 100];
								this.inventory[this.cursorState[2]][0] = -1;
								this.inventory[this.cursorState[2]][1] = -1;
								this.paintMoneyBar(this.dialogGraphics);
								this.drawGrid(18, 30, 1, this.dialogGraphics);
							} else
								this.showNotice("请选择农作物", 1);
						}
					} else
						this.handleGridAction(30);
					break; //此函数集合了八个按键的所有动作
				}
			}
		} else if (this.cursorState[0] == 7 || this.cursorState[0] == 11 || this.cursorState[0] == 12)
		{
			// Screens 7, 11 and 12 use up one crop (kind below 60) from the bag.
			if (this.isActionKey(14))
			{
				if (this.inventory[this.cursorState[2]][0] >= 0)
				{
					if (this.inventory[this.cursorState[2]][0] < 60)
					{
						this.closeScreen();
						if (this.tutorialLesson == 3)
							this.state = 7;

						if (this.cursorState[0] == 11)
						{
							// rewards[0..5] hold three kind/level pairs, with the chosen bag item
							// as the middle pair. rewards[6..8] receive their values.
							this.player.rewards[0] = this.randomInt(57);
							this.player.rewards[1] = 1 + this.randomInt(98);
							this.player.rewards[2] = this.inventory[this.cursorState[2]][0];
							this.player.rewards[3] = this.inventory[this.cursorState[2]][1];
							this.player.rewards[4] = this.randomInt(57);
							this.player.rewards[5] = 1 + this.randomInt(98);
							for (int b = 0; b < 3; b++)
							{
								// b<<1 selects pair b. The value is cropStats[kind][7] plus the
								// level as a percent.
								this.player.rewards[6 + b] = this.cropStats[this.player.rewards[b << 1]][7] + this.cropStats[this.player.rewards[b << 1]][7] * this.player.rewards[1 + (b << 1)] / 100;
								// Kinds below 54 get +30% when kind%18 is 16 or 17, or when
								// kind%18/4 equals modes[1]. For example, kind 22 has 22%18 = 4
								// and 4/4 = 1, so a value of 150 becomes 195 when modes[1] is 1.
								if (this.player.rewards[b << 1] < 54 && (this.player.rewards[b << 1] % 18 >= 16 || this.player.rewards[b << 1] % 18 / 4 == this.modes[1]))
								{
									this.player.rewards[6 + b] += this.player.rewards[6 + b] * 30 / 100; //符合条件时加成30%
								}
							}
							this.eventFlags[29] = 3;
							this.npcManager.loadAnimation(110);
						} else if (this.cursorState[0] == 12)
						{
							// A currentMap of 0 or 1 picks that livestock row, and any other value
							// picks row 2.
							if (this.currentMap == 0)
								this.petManager.livestock[0][this.player.penSlot][1] = this.inventory[this.cursorState[2]][0];
							else if (this.currentMap == 1)
								this.petManager.livestock[1][this.player.penSlot][1] = this.inventory[this.cursorState[2]][0];
							else
								this.petManager.livestock[2][this.player.penSlot][1] = this.inventory[this.cursorState[2]][0];
						} else
						{
							int cropValue = this.cropStats[this.inventory[this.cursorState[2]][0]][7] + this.cropStats[this.inventory[this.cursorState[2]][0]][7] * this.inventory[this.cursorState[2]][1] / 100;
							this.startAction(cropValue);
							this.soundPlayer.play(13, false);
						}
						// The item is removed after each of the three uses.
						this.inventory[this.cursorState[2]][0] = -1; //清空背包格子
						this.inventory[this.cursorState[2]][1] = -1;
					} else
					{
						this.showNotice("请选择农作物.", 1);
					}
				}
			} else
				this.handleGridAction(30);
		} else if (this.cursorState[0] == 8) //学习技能界面
		{
			switch (this.pendingAction)
			{
			case Canvas.FIRE:
			case Canvas.KEY_NUM5: //确定键
			case LEFT_SOFT_KEY:
				// skillOffers[screen][row] is {skill id, remaining learn count}. A count of 0 or
				// less means nothing is left to learn.
				if (this.skillOffers[this.cursorState[4]][this.cursorState[2]][1] <= 0)
					this.showNotice("已学会.", 1);
				else if (this.gameMap.skillPrices[(this.skillOffers[this.cursorState[4]][this.cursorState[2]][0] << 2) + this.player.skillLevels[this.skillOffers[this.cursorState[4]][this.cursorState[2]][0]]] > this.coins[0])
					this.showNotice("资金不足.", 1);
				else
				{
					this.coins[0] -= this.gameMap.skillPrices[(this.skillOffers[this.cursorState[4]][this.cursorState[2]][0] << 2) + this.player.skillLevels[this.skillOffers[this.cursorState[4]][this.cursorState[2]][0]]];
					this.player.skillLevels[this.skillOffers[this.cursorState[4]][this.cursorState[2]][0]]++;
					this.skillOffers[this.cursorState[4]][this.cursorState[2]][1]--;
					this.paintMoneyBar(this.dialogGraphics);
					this.paintSkillList(this.dialogGraphics);
					this.showNotice("学会" + this.gameMap.skillNames[this.skillOffers[this.cursorState[4]][this.cursorState[2]][0]], 0);
				}
				break;
			case Canvas.UP:
			case Canvas.KEY_NUM2: //上移
				this.cursorState[2]--;
				// Rows 0..4 wrap both ways.
				if (this.cursorState[2] < 0)
					this.cursorState[2] = 4;
				break;
			case Canvas.DOWN:
			case Canvas.KEY_NUM8: //下移
				this.cursorState[2]++;
				if (this.cursorState[2] >= 5)
					this.cursorState[2] = 0;
				break;
			}
		} else if (this.cursorState[0] == 9) //宠物选择
		{
			switch (this.pendingAction)
			{
			case Canvas.FIRE:
			case Canvas.KEY_NUM5: //确定键
			case LEFT_SOFT_KEY:
				// alreadyOwned is set when any of the 15 units already has this pet index in column 5.
				boolean alreadyOwned = false;
				for (int b = 0; b < 15; b++)
					if (this.petManager.units[b][5] == this.cursorState[2])
						alreadyOwned = true;
				// Pets whose petStats[i][0] is 0 have a price in petStats[i][1]. If the player
				// cannot afford it, popup 69 is shown unless the pet is a duplicate.
				if (this.petManager.petStats[this.cursorState[2]][0] == 0)
				{
					if (this.petManager.unitCount >= 15)
					{
						this.showNotice("宠物数量已满。", 1);
					} else if (this.coins[0] < this.petManager.petStats[this.cursorState[2]][1])
					{
						if (alreadyOwned)
						{
							this.showNotice("已有相同的宠物。", 1);
						} else
						{
							this.gameMap.showPopup(69, 0, 0);
						}
					} else
					{
						if (alreadyOwned)
						{
							this.showNotice("已有相同的宠物。", 1);
						} else
							this.gameMap.showPopup(22, 0, 0);
					}
				} else
				{
					if (this.petManager.unitCount >= 15)
					{
						this.showNotice("宠物数量已满。", 1);
					} else if (alreadyOwned)
					{
						this.showNotice("已有相同的宠物。", 1);
					} else
						this.gameMap.showPopup(22, 0, 0);
				}
				break;
			case Canvas.UP:
			case Canvas.KEY_NUM2: //上移
				this.cursorState[2]--;
				break;
			case Canvas.DOWN:
			case Canvas.KEY_NUM8: //下移
				this.cursorState[2]++;
				break;
			}
			// cursorState[3] is the top of a 5-row list window.
			if (this.cursorState[2] - this.cursorState[3] < 0 && this.cursorState[3] > 0)
				this.cursorState[3]--;
			// Moving down past the end returns to row 0. Moving up from row 0 goes to the last
			// row, and the check below scrolls it into view. For example, with 8 loaded, -1
			// becomes 7 with top 3.
			if (this.cursorState[2] >= petManager.loadedCount)
				this.cursorState[2] = this.cursorState[3] = 0;
			else if (this.cursorState[2] < 0)
				this.cursorState[2] = (byte) (this.petManager.loadedCount - 1);
			if (this.cursorState[2] - this.cursorState[3] > 4)
				this.cursorState[3] = (byte) (this.cursorState[2] - 4);
		} else if (this.cursorState[0] == 10)
		{
			handleLotteryKey();
		}
		this.pendingAction = -999;
	}
	
	/**
	 * 生成信息面板图片：标题名称与逐字排版的文字内容
	 */
	public void drawLetterPanel()
	{
		// The first two characters of questText are an NPC index, where a negative value selects
		// the fixed name. parseInt throws if they are not a number.
		int npcId = Integer.parseInt(this.gameMap.questText.substring(0, 2));
		String letterText = this.gameMap.questText.substring(2, this.gameMap.questText.length());
		this.innerPanelImage = Image.createImage(106, 120);
		this.letterPanelGraphics = this.innerPanelImage.getGraphics();
		this.letterPanelGraphics.setFont(this.font);
		this.letterPanelGraphics.setColor(0x5D1014);
		this.letterPanelGraphics.fillRect(0, 0, 106, 120);
		this.letterPanelGraphics.setColor(0xEFE2C1);
		letterPanelGraphics.drawRect(1, 1, 103, 117);
		if (npcId >= 0)
			this.letterPanelGraphics.drawString(this.npcManager.npcNames[npcId], 4, 6 + this.textOffsetY, Graphics.LEFT | Graphics.TOP);
		else
			this.letterPanelGraphics.drawString("洛伊", 4, 6 + this.textOffsetY, Graphics.LEFT | Graphics.TOP);
		int tx, ty;
		tx = 4;
		ty = 24;
		this.letterPanelGraphics.setColor(0xFFFFFF);
		// The text is drawn one character at a time so it can wrap anywhere. A line wraps once x
		// reaches 90, and lines are 18 px apart.
		for (int b = 0; b < letterText.length(); b++)
		{
			// Widths are measured with font2 while drawing uses font, so the two should match.
			this.letterPanelGraphics.drawString(letterText.substring(b, b + 1), tx, ty + this.textOffsetY, Graphics.LEFT | Graphics.TOP);
			//行首的空格不占宽度
			if (!((letterText.substring(b, b + 1).equals(" ") && tx == 4)))
				tx += this.font2.stringWidth(letterText.substring(b, b + 1));

			if (tx >= 106 - 16)
			{
				tx = 4;
				ty += 18;
			}
		}
		// paintFrame shows this panel only after the image is complete.
		this.letterPanelReady = true;
	}

	/**
	 * This is a 40-cell grid of 8 columns by 5 rows. Left at a negative index leaves the grid, and
	 * any other move wraps.
	 */
	public void moveCursorGrid()
	{
		//选择物品
		switch (this.pendingAction)
		{
		case Canvas.UP:
		case Canvas.KEY_NUM2: //上移
			this.cursorState[2] -= 8;
			break;
		case Canvas.RIGHT:
		case Canvas.KEY_NUM6: //后移
			this.cursorState[2]++;
			break;
		case Canvas.LEFT:
		case Canvas.KEY_NUM4: //前移
			this.cursorState[2]--;
			break;
		case Canvas.DOWN:
		case Canvas.KEY_NUM8: //下移
			this.cursorState[2] += 8;
			break;
		}
		if (this.cursorState[2] < 0)
		{
			if (this.isActionKey(10)) //左移
			{
				this.cursorState[1] = 0;
				this.cursorState[2] = this.cursorState[3] = 0;
			} else
				this.cursorState[2] = 39;
		} else if (this.cursorState[2] >= 40)
		{
			// For example, 37+8 = 45 wraps to 5.
			this.cursorState[2] = (byte) (this.cursorState[2] % 40);
		}
	}

	/**
	 * The bag grid has 9 rows of 8 cells (72), with 5 rows visible. cursorState[3] is the top
	 * visible row.
	 */
	public void handleGridAction(int gridY)
	{
		switch (this.pendingAction)
		{
		case Canvas.UP:
		case Canvas.KEY_NUM2: //上移
			this.cursorState[2] -= 8;
			break;
		case Canvas.RIGHT:
		case Canvas.KEY_NUM6: //后移
			this.cursorState[2]++;
			break;
		case Canvas.LEFT:
		case Canvas.KEY_NUM4: //前移
			this.cursorState[2]--;
			break;
		case Canvas.DOWN:
		case Canvas.KEY_NUM8: //下移
			this.cursorState[2] += 8;
			break;
		case Canvas.FIRE:
		case Canvas.KEY_NUM5: //确定键
		case LEFT_SOFT_KEY:
			if (this.inventory[this.cursorState[2]][0] >= 0)
			{
				// Kinds 75..99 and above 101 are special items. Kinds below 75, and kinds 100 and
				// 101, open popup 3 instead.
				if (this.inventory[this.cursorState[2]][0] >= 75 && (this.inventory[this.cursorState[2]][0] < 100 || this.inventory[this.cursorState[2]][0] > 101))
				{
					if (this.inventory[this.cursorState[2]][0] == 75)
					{
						// Kind 75 is consumed only when a free seed slot exists. The save runs
						// after the bag is cleared, and the return skips the bounds and scrolling
						// below.
						if (this.player.findEmptySeedSlot() >= 0)
						{
							this.inventory[this.cursorState[2]][0] = this.inventory[this.cursorState[2]][1] = -1;
							this.buildLottery(true);
							this.saveToRecordStore(false);
							return;
						} else
						{
							this.showNotice("种子数量已满。", 1);
						}
					} else if (this.inventory[this.cursorState[2]][0] == 83)
					{
						this.showDialog(0, 209 + 352, "");
					}
				} else
				{
					this.gameMap.popupCancellable = true;
					this.gameMap.showPopup(3, 0, 0);
				}
			}
			break;
		}
		if (this.cursorState[2] < 0)
		{
			if (this.isActionKey(10)) //左移
			{
				this.cursorState[1] = 0;
				this.cursorState[2] = this.cursorState[3] = 0;
			} else
			{
				// Wrapping back lands on the last cell, 71, with top row 4, so rows 4..8 are
				// shown.
				this.cursorState[2] = 9 * 8 - 1;
				this.cursorState[3] = 18 / 2 - 5;
				this.drawGrid(18, gridY, 1, this.dialogGraphics);
			}
		} else if (this.cursorState[2] >= 9 * 8)
		{
			// Wrapping forward returns to the same column in the first row with the view at the
			// top. For example, 68+8 = 76 becomes 4.
			this.cursorState[2] = (byte) (this.cursorState[2] % (9 * 8));
			this.cursorState[3] = 0;
			this.drawGrid(18, gridY, 1, this.dialogGraphics);
		}

		//光标超出可见的5行时滚动
		if ((this.cursorState[2] - (this.cursorState[3] << 3)) >= 40)
		{
			this.cursorState[3]++;
			this.drawGrid(18, gridY, 1, this.dialogGraphics);
		} else if ((this.cursorState[2] - (this.cursorState[3] << 3)) < 0)
		{
			this.cursorState[3]--;
			this.drawGrid(18, gridY, 1, this.dialogGraphics);
		}
	}
  int stateFlag;
  byte[] byteTable;

  /**
   * Paints the cursor and selection overlay for the menu page in cursorState[0]. Painting also
   * changes state: page 3 advances the arrow counter, and page 10 steps the reels, grants the
   * reward and saves, so the animation speed follows the repaint rate.
   */
  public void paintPage(Graphics graphics)
  {
    String seasonText = "";String priceText;
    switch (this.cursorState[0])
    {
    case 2: 
      // Scroll marker. The step is 77 / ((72 - 40) / 8) = 77 / 4 = 19 px in integer math, so
      // position 4 would land at 36 + 76. It is pinned to 113 (36 + 77) so the marker reaches the
      // end of the track.
      if (this.cursorState[3] == 4) {
        graphics.drawImage(this.images.menuFrames[28], this.dialogX + 155, this.dialogY + 113, Graphics.TOP | Graphics.LEFT);
      } else {
        graphics.drawImage(this.images.menuFrames[28], this.dialogX + 155, this.dialogY + 36 + 
          77 / ((72 - 40) / 8) * this.cursorState[3], 20);
      }
      break;
    case 6: 
    case 7: 
    case 11: 
    case 12: 
      if (this.cursorState[3] == 4) {
        graphics.drawImage(this.images.menuFrames[17], this.dialogX + 155, this.dialogY + 107, Graphics.TOP | Graphics.LEFT);
      } else {
        // Same 19 px step as page 2. Position 4 is pinned to 107, which is 30 + 77.
        graphics.drawImage(this.images.menuFrames[17], this.dialogX + 155, this.dialogY + 30 + 
          77 / ((72 - 40) / 8) * this.cursorState[3], 20);
      }
      break;
    case 9: 
      // The last position is pinned. Otherwise loadedCount - 5 is used as a divisor, so it must
      // not be zero whenever the else branch runs.
      if (this.cursorState[3] == this.petManager.loadedCount - 5) {
        graphics.drawImage(this.images.menuFrames[4], this.dialogX + 14, this.dialogY + 136, Graphics.TOP | Graphics.LEFT);
      } else {
        graphics.drawImage(this.images.menuFrames[4], this.dialogX + 14, this.dialogY + 38 + 104 / (this.petManager.loadedCount - 5) * this.cursorState[3], Graphics.TOP | Graphics.LEFT);
      }
      break;
    }
    if (this.cursorState[0] < 5)
    {
      if (this.cursorState[1] == 0)
      {
        if (this.cursorState[0] < 5) {
          graphics.drawImage(this.images.menuFrames[17], this.dialogX + 66 + 
            this.cursorState[0] * 19, this.dialogY + 20, 20);
        }
      }
      else {
        switch (this.cursorState[0])
        {
        case 0: 
          if (this.cursorState[1] == 1)
          {
            graphics.setColor(16711680);
            graphics.drawRect(this.dialogX + 36, this.dialogY + 53, 21, 21);
            graphics.drawImage(this.images.menuFrames[17], this.dialogX + 54, this.dialogY + 70, Graphics.TOP | Graphics.LEFT);
          }
          else
          {
            graphics.setColor(16711680);
            // Four columns 36 px apart and rows 20 px apart. Index 5 gives column 1, row 1, so the
            // box sits at +71 across and +99 down.
            graphics.drawRect(this.dialogX + 35 + this.cursorState[2] % 4 * 36, this.dialogY + 79 + 
              this.cursorState[2] / 4 * 20, 17, 17);
            graphics.drawImage(this.images.menuFrames[17], this.dialogX + 48 + this.cursorState[2] % 4 * 36, this.dialogY + 93 + 
              this.cursorState[2] / 4 * 20, 20);
            // A level of 0 means the skill is not learned, so only the placeholder text is shown.
            if (this.player.skillLevels[this.cursorState[2]] > 0)
            {
              graphics.setColor(0);
              
              drawSpriteFrame(graphics, this.images.skillImage, this.cursorState[2], this.dialogX + 36 + 
                this.cursorState[2] % 4 * 36, this.dialogY + 80 + this.cursorState[2] / 4 * 20);
              
              graphics.drawString(this.gameMap.skillNames[this.cursorState[2]], this.dialogX + 17, this.dialogY + 145 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
              graphics.setColor(6098964);
              graphics.drawString(this.gameMap.skillDescs[this.cursorState[2]], this.dialogX + 17, this.dialogY + 161 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
              graphics.drawString("Lv." + this.player.skillLevels[this.cursorState[2]], this.dialogX + 161, this.dialogY + 145 + this.textOffsetY, Graphics.TOP | Graphics.RIGHT);
            }
            else
            {
              graphics.setColor(13018966);
              graphics.drawString("未学习", this.dialogX + 17, this.dialogY + 145 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
            }
          }
          break;
        case 1: 
          graphics.setColor(16777215);
          // Eight columns with 17 px cells. Index 10 gives column 2, row 1, so the cell starts at
          // +52 across and +53 down.
          graphics.fillRect(this.dialogX + 18 + this.cursorState[2] % 8 * 17, this.dialogY + 36 + 
            this.cursorState[2] / 8 * 17, 16, 16);
          // A negative id in the first byte marks an empty slot.
          if (this.seeds[this.cursorState[2]][0] >= 0)
          {
            // Card ids come in groups of 18, and id / 18 picks both the seed frame and the terrain
            // text below. Id 40 falls in group 2.
            graphics.drawImage(this.images.seedFrames[(this.seeds[this.cursorState[2]][0] / 18)], this.dialogX + 26 + this.cursorState[2] % 8 * 17, this.dialogY + 44 + 
              this.cursorState[2] / 8 * 17, 3);
            
            drawTileFrame(graphics, 0, this.seeds[this.cursorState[2]][0], this.dialogX + 14, this.dialogY + 140, 20);
            graphics.setColor(0);
            // The grade in byte 1 is shown only once skill 7 has a level. Without it the name is
            // drawn lower, in the centred spot.
            if (this.player.skillLevels[7] > 0)
            {
              graphics.drawString(this.cropNames[this.seeds[this.cursorState[2]][0]], this.dialogX + 32, this.dialogY + 132 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
              graphics.drawString("等级 (" + this.seeds[this.cursorState[2]][1] + ")", this.dialogX + 32, this.dialogY + 148 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
              graphics.drawString(this.cropNames[this.seeds[this.cursorState[2]][0]], this.dialogX + 32, this.dialogY + 141 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
            }
            if (this.seeds[this.cursorState[2]][0] >= 0)
            {
              // bit mask of the four seasons; 15 means every season
              if (this.cropInfo[this.seeds[this.cursorState[2]][0]][0] != 15) {
                for (int season = 0; season < 4; season++) {
                  // Bit n selects labels[n], joined with commas. A mask of 5 (binary 0101) gives
                  // labels[0] and labels[2].
                  if ((this.cropInfo[this.seeds[this.cursorState[2]][0]][0] >> season & 0x1) == 1)
                  {
                    if (seasonText.length() > 0) {
                      seasonText = seasonText + ",";
                    }
                    seasonText = seasonText + this.labels[season];
                  }
                }
              } else {
                seasonText = "四季";
              }
            }
            graphics.drawString(seasonText, this.dialogX + 158, this.dialogY + 132 + this.textOffsetY, Graphics.TOP | Graphics.RIGHT);
            
            graphics.setColor(6098964);
            if (this.seeds[this.cursorState[2]][0] / 18 == 0) {
              graphics.drawString("平原", this.dialogX + 158, this.dialogY + 148 + this.textOffsetY, Graphics.TOP | Graphics.RIGHT);
            } else if (this.seeds[this.cursorState[2]][0] / 18 == 1) {
              graphics.drawString("沿海", this.dialogX + 158, this.dialogY + 148 + this.textOffsetY, Graphics.TOP | Graphics.RIGHT);
            } else if (this.seeds[this.cursorState[2]][0] / 18 == 2) {
              graphics.drawString("山岭", this.dialogX + 158, this.dialogY + 148 + this.textOffsetY, Graphics.TOP | Graphics.RIGHT);
            } else if (this.seeds[this.cursorState[2]][0] / 18 == 3) {
              graphics.drawString("全地带", this.dialogX + 158, this.dialogY + 148 + this.textOffsetY, Graphics.TOP | Graphics.RIGHT);
            }
          }
          graphics.drawImage(this.images.menuFrames[17], this.dialogX + 26 + this.cursorState[2] % 8 * 17, this.dialogY + 46 + 
            this.cursorState[2] / 8 * 17, 20);
          

          break;
        case 2: 
          graphics.setColor(16777215);
          // Rows are shifted up by the scroll offset in cursorState[3], so the highlight follows
          // the scrolled list.
          graphics.fillRect(this.dialogX + 18 + this.cursorState[2] % 8 * 17, this.dialogY + 36 + (this.cursorState[2] / 8 - this.cursorState[3]) * 17, 16, 16);
          

          drawCardInfo(graphics, 0);
          
          graphics.drawImage(this.images.menuFrames[17], this.dialogX + 26 + this.cursorState[2] % 8 * 17, this.dialogY + 46 + (this.cursorState[2] / 8 - this.cursorState[3]) * 17, Graphics.TOP | Graphics.LEFT);
          
          break;
        case 3: 
          graphics.setColor(16774359);
          if (this.cursorState[2] == 0) {
            graphics.fillRect(this.dialogX + 17, this.dialogY + 40, 142, 57);
          } else if (this.cursorState[2] == 1) {
            graphics.fillRect(this.dialogX + 17, this.dialogY + 115, 142, 58);
          }
          break;
        case 4: 
          graphics.setColor(6098964);
          graphics.drawRect(this.dialogX + 23, this.dialogY + 42 + this.cursorState[2] * 26, 130, 19);
          graphics.setColor(15389072);
          graphics.drawRect(this.dialogX + 24, this.dialogY + 43 + this.cursorState[2] * 26, 128, 17);
          graphics.setColor(16774359);
          graphics.fillRect(this.dialogX + 25, this.dialogY + 44 + this.cursorState[2] * 26, 127, 16);
          graphics.setColor(7162112);
          // Anchor 17 is HCENTER | TOP, so the label is centred on x + 88.
          graphics.drawString(this.buttonLabels[this.cursorState[2]], this.dialogX + 88, this.dialogY + 42 + this.cursorState[2] * 26 + this.textOffsetY / 2, Graphics.TOP | Graphics.HCENTER);
          
          graphics.drawImage(this.images.menuFrames[17], this.dialogX + 110, this.dialogY + 53 + this.cursorState[2] * 26, Graphics.TOP | Graphics.LEFT);
        
        }
      }
      if (this.cursorState[0] == 3)
      {
        if (this.player.questProgress[1] == 0)
        {
          graphics.setColor(6098964);
          graphics.drawRect(this.dialogX + 134, this.dialogY + 47, 20, 20);
          graphics.setColor(13540417);
          graphics.drawRect(this.dialogX + 135, this.dialogY + 48, 18, 18);
          graphics.drawImage(this.gameMap.questImage, this.dialogX + 20, this.dialogY + 70, Graphics.BOTTOM | Graphics.LEFT);
          

          graphics.setColor(0);
          graphics.drawString(this.npcManager.npcNames[this.gameMap.questNpcId], this.dialogX + 85, this.dialogY + 52 + this.textOffsetY / 2, Graphics.TOP | Graphics.HCENTER);
          graphics.setColor(13876872);
          graphics.drawLine(this.dialogX + 21, this.dialogY + 71, this.dialogX + 154, this.dialogY + 71);
          graphics.setColor(16776436);
          graphics.drawLine(this.dialogX + 21, this.dialogY + 72, this.dialogX + 154, this.dialogY + 72);
          graphics.setColor(5910528);
          graphics.drawString(this.gameMap.questName, this.dialogX + 23, this.dialogY + 79 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
          if (this.gameMap.itemId >= 0)
          {
            graphics.setColor(7162112);
            graphics.fillRect(this.dialogX + 136, this.dialogY + 49, 17, 17);
            graphics.drawImage(this.images.itemFrames[(4 + this.gameMap.itemId)], this.dialogX + 140, this.dialogY + 66, Graphics.BOTTOM | Graphics.LEFT); } else {
            graphics.setColor(13876872);
            graphics.fillRect(this.dialogX + 136, this.dialogY + 49, 17, 17);
            graphics.drawImage(this.images.menuFrames[32], this.dialogX + 140, this.dialogY + 66, Graphics.BOTTOM | Graphics.LEFT);
          }
        } else {
          graphics.setColor(6042113);
          graphics.drawString("没有任务", this.dialogX + 88, this.dialogY + 60 + this.textOffsetY / 2, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setColor(13876872);
        graphics.drawLine(this.dialogX + 21, this.dialogY + 144, this.dialogX + 154, this.dialogY + 144);
        graphics.setColor(16776436);
        graphics.drawLine(this.dialogX + 21, this.dialogY + 145, this.dialogX + 154, this.dialogY + 145);
        // each request takes five bytes in eventFlags, starting at 31
        byte questSlot = this.cursorState[3];
        int ownedCount = 0;
        if (this.eventFlags[(31 + questSlot * 5)] == -1)
        {
          graphics.setColor(6098964);
          graphics.drawString(this.npcManager.npcNames[this.eventFlags[(32 + questSlot * 5)]], this.dialogX + 20, this.dialogY + 150 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
          




          graphics.setColor(0);
          // Kind 0 counts the crop id directly. Kind 1 counts a fish at 60 + id. Kinds 2 to 4
          // ignore the item byte: they take the label at kind - 2 and count id 100 + kind - 2.
          switch (this.eventFlags[(33 + questSlot * 5)])
          {
          case 0: 
            graphics.drawString(this.cropNames[this.eventFlags[(34 + questSlot * 5)]], this.dialogX + 151, this.dialogY + 116 + this.textOffsetY, Graphics.TOP | Graphics.RIGHT);
            

            ownedCount = this.player.countItems(this.eventFlags[(34 + questSlot * 5)]);
            break;
          case 1: 
            graphics.drawString(this.fishNames[this.eventFlags[(34 + questSlot * 5)]], this.dialogX + 151, this.dialogY + 116 + this.textOffsetY, Graphics.TOP | Graphics.RIGHT);
            

            ownedCount = this.player.countItems(60 + this.eventFlags[(34 + questSlot * 5)]);
            break;
          case 2: 
          case 3: 
          case 4: 
            graphics.drawString(this.cardLabels[(this.eventFlags[(33 + questSlot * 5)] - 2)], this.dialogX + 151, this.dialogY + 116 + this.textOffsetY, Graphics.TOP | Graphics.RIGHT);
            

            ownedCount = this.player.countItems(100 + this.eventFlags[(33 + questSlot * 5)] - 2);
          }
          // One colour when the player owns at least the required count, another when short.
          if (ownedCount >= this.eventFlags[(35 + questSlot * 5)]) {
            graphics.setColor(2237183);
          } else {
            graphics.setColor(3368499);
          }
          graphics.drawString("x" + this.eventFlags[(35 + questSlot * 5)], this.dialogX + 151, this.dialogY + 129 + this.textOffsetY, Graphics.TOP | Graphics.RIGHT);
        }
        

        if (this.cursorState[1] > 0)
        {
          switch (this.cursorState[2])
          {
          case 0: 
            graphics.drawImage(this.images.menuFrames[17], this.dialogX + 148, this.dialogY + 70, Graphics.TOP | Graphics.LEFT);
            

            return;
          case 1: 
            graphics.drawImage(this.images.menuFrames[17], this.dialogX + 148, this.dialogY + 153, Graphics.TOP | Graphics.LEFT);
            
            // cursorState[4] cycles 0 to 9, so cursorState[4] / 5 nudges both arrows outward by 0
            // or 1 px. The 8 by 11 clip keeps each arrow image to a single frame.
            graphics.setClip(this.dialogX + 18 - this.cursorState[4] / 5, this.dialogY + 139, 8, 11);
            graphics.drawImage(this.images.menuFrames[11], this.dialogX + 18 - this.cursorState[4] / 5, this.dialogY + 139, Graphics.TOP | Graphics.LEFT);
            
            // This clip window starts 10 px to the right of the image origin, so only that part of
            // menuFrames[12] shows.
            graphics.setClip(this.dialogX + 142 + 10 + this.cursorState[4] / 5, this.dialogY + 139, 8, 11);
            graphics.drawImage(this.images.menuFrames[12], this.dialogX + 142 + this.cursorState[4] / 5, this.dialogY + 139, Graphics.TOP | Graphics.LEFT);
            
            // The full-screen clip must be restored, or everything painted later would be cut to
            // the arrow window.
            graphics.setClip(0, 0, getWidth(), getHeight());
            this.cursorState[4] = ((byte)((this.cursorState[4] + 1) % 10));
          }
          
        }
        
      }
      
    }
    else if (this.cursorState[0] <= 6)
    {
      // Pages 5 and 6 map to tabs 0 and 1, each 20 px apart.
      int tabIndex = this.cursorState[0] - 5;
      if (this.cursorState[1] == 0)
      {
        graphics.drawImage(this.images.menuFrames[14], this.dialogX + 60 + tabIndex * 20, this.dialogY + 19, Graphics.TOP | Graphics.LEFT);

      }
      else
      {
        if (this.cursorState[0] == 5)
        {
          graphics.setColor(16777215);
          graphics.fillRect(this.dialogX + 18 + this.cursorState[2] % 8 * 17, this.dialogY + 30 + (this.cursorState[2] / 8 - this.cursorState[3]) * 17, 16, 16);
          // Values 0 to 6 of cursorState[4] index shopStock directly. Value 7 lists fish from
          // shopStock[4], and value 8 uses shopStock[5] with sell prices.
          if (this.cursorState[4] < 7)
          {
            if (this.shopStock[this.cursorState[4]][this.cursorState[2]][0] >= 0)
            {
              graphics.drawImage(this.images.seedFrames[(this.shopStock[this.cursorState[4]][this.cursorState[2]][0] / 18)], this.dialogX + 26 + this.cursorState[2] % 8 * 17, this.dialogY + 38 + (this.cursorState[2] / 8 - this.cursorState[3]) * 17, Graphics.HCENTER | Graphics.VCENTER);
              



              drawTileFrame(graphics, 0, this.shopStock[this.cursorState[4]][this.cursorState[2]][0], this.dialogX + 13, this.dialogY + 132, 20);
              
              graphics.setColor(0);
              graphics.drawString(this.cropNames[this.shopStock[this.cursorState[4]][this.cursorState[2]][0]], this.dialogX + 34, this.dialogY + 133 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
              // Grade bands run from 0 to 33 for low, 34 to 66 for middle and anything above for
              // high.
              if (this.shopStock[this.cursorState[4]][this.cursorState[2]][1] <= 33)
              {
                graphics.setColor(39168);
                graphics.drawString("(下级)", this.dialogX + 160, this.dialogY + 133 + this.textOffsetY, Graphics.TOP | Graphics.RIGHT);
              }
              else if (this.shopStock[this.cursorState[4]][this.cursorState[2]][1] <= 66)
              {
                graphics.setColor(153);
                graphics.drawString("(中级)", this.dialogX + 160, this.dialogY + 133 + this.textOffsetY, Graphics.TOP | Graphics.RIGHT);
              }
              else
              {
                graphics.setColor(10027008);
                graphics.drawString("(上级)", this.dialogX + 160, this.dialogY + 133 + this.textOffsetY, Graphics.TOP | Graphics.RIGHT);
              }
              graphics.setColor(2687502);
              
              if (this.cropInfo[this.shopStock[this.cursorState[4]][this.cursorState[2]][0]][0] != 15)
              {
                for (int season = 0; season < 4; season++) {
                  if ((this.cropInfo[this.shopStock[this.cursorState[4]][this.cursorState[2]][0]][0] >> season & 0x1) == 1)
                  {
                    if (seasonText.length() > 0) {
                      seasonText = seasonText + ",";
                    }
                    seasonText = seasonText + this.labels[season];
                  }
                }
              }
              else
              {
                seasonText = "四季";
              }
              graphics.drawString(seasonText, this.dialogX + 20, this.dialogY + 155 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
              
              // Price is the base plus the base times the grade percent. Base 200 at grade 50
              // gives 200 + 10000 / 100 = 300. Multiplying before dividing keeps small bases from
              // rounding to nothing.
              int price = this.cropStats[this.shopStock[this.cursorState[4]][this.cursorState[2]][0]][6] + this.cropStats[this.shopStock[this.cursorState[4]][this.cursorState[2]][0]][6] * this.shopStock[this.cursorState[4]][this.cursorState[2]][1] / 100;
              

              // Skills 9, 10 and 11 give 10, 20 and 30 percent off. A price of 300 with skill 10
              // becomes 300 - 60 = 240.
              if ((this.petManager.skillId >= 9) && (this.petManager.skillId <= 11)) {
                price -= price * (10 * (this.petManager.skillId - 8)) / 100;
              }
              graphics.drawString(price + "", this.dialogX + 160, this.dialogY + 160 + this.textOffsetY, Graphics.TOP | Graphics.RIGHT);
            }
          } else if (this.cursorState[4] == 7) {
            if (this.shopStock[4][this.cursorState[2]][0] >= 0)
            {
              // Fish ids start at 60. Every five fish share one item frame, picked by (id - 60) /
              // 5.
              graphics.drawImage(this.images.itemFrames[((this.shopStock[4][this.cursorState[2]][0] - 60) / 5)], this.dialogX + 26 + this.cursorState[2] % 8 * 17, this.dialogY + 38 + (this.cursorState[2] / 8 - this.cursorState[3]) * 17, Graphics.HCENTER | Graphics.VCENTER);
              

              graphics.drawImage(this.images.itemFrames[((this.shopStock[4][this.cursorState[2]][0] - 60) / 5)], this.dialogX + 13, this.dialogY + 132, Graphics.TOP | Graphics.LEFT);
              graphics.setColor(0);
              graphics.drawString(this.fishNames[(this.shopStock[4][this.cursorState[2]][0] - 60)], this.dialogX + 34, this.dialogY + 133 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
              
              // With f = id - 60, the price is (f % 5 + 1) * 450 + f / 5 * 200. For f = 7 that is
              // 3 * 450 + 200 = 1550, and the line below shows 1550 * 13 = 20150.
              int fishPrice = ((this.shopStock[4][this.cursorState[2]][0] - 60) % 5 + 1) * 450 + (this.shopStock[4][this.cursorState[2]][0] - 60) / 5 * 200;
              
              graphics.drawString(fishPrice * 13 + "", this.dialogX + 160, this.dialogY + 159 + this.textOffsetY, Graphics.TOP | Graphics.RIGHT);
            }
          } else if ((this.cursorState[4] == 8) && 
            (this.shopStock[5][this.cursorState[2]][0] >= 0))
          {
            drawTileFrame(graphics, 0, this.shopStock[5][this.cursorState[2]][0], this.dialogX + 26 + this.cursorState[2] % 8 * 17, this.dialogY + 38 + (this.cursorState[2] / 8 - this.cursorState[3]) * 17, 3);
            




            drawTileFrame(graphics, 0, this.shopStock[5][this.cursorState[2]][0], this.dialogX + 13, this.dialogY + 132, 20);
            
            graphics.setColor(0);
            graphics.drawString(this.cropNames[this.shopStock[5][this.cursorState[2]][0]], this.dialogX + 34, this.dialogY + 133 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
            
            // Sell price is (base + base * grade / 100) * 13. Base 40 at grade 50 gives (40 + 20)
            // * 13 = 780.
            int sellPrice = (this.cropStats[this.shopStock[5][this.cursorState[2]][0]][7] + this.cropStats[this.shopStock[5][this.cursorState[2]][0]][7] * this.shopStock[5][this.cursorState[2]][1] / 100) * 13;
            

            graphics.drawString(sellPrice + "", this.dialogX + 160, this.dialogY + 159 + this.textOffsetY, Graphics.TOP | Graphics.RIGHT);
          }
        }
        else if (this.cursorState[0] == 6)
        {
          graphics.setColor(16777215);
          graphics.fillRect(this.dialogX + 18 + this.cursorState[2] % 8 * 17, this.dialogY + 30 + (this.cursorState[2] / 8 - this.cursorState[3]) * 17, 16, 16);
          

          drawCardInfo(graphics, 1);
        }
        

        graphics.drawImage(this.images.menuFrames[14], this.dialogX + 26 + this.cursorState[2] % 8 * 17, this.dialogY + 40 + (this.cursorState[2] / 8 - this.cursorState[3]) * 17, Graphics.TOP | Graphics.LEFT);

      }
      
    }
    else if ((this.cursorState[0] == 7) || (this.cursorState[0] == 11) || (this.cursorState[0] == 12))
    {

      graphics.setColor(16777215);
      graphics.fillRect(this.dialogX + 18 + this.cursorState[2] % 8 * 17, this.dialogY + 30 + (this.cursorState[2] / 8 - this.cursorState[3]) * 17, 16, 16);
      

      drawCardInfo(graphics, 2);
      
      graphics.drawImage(this.images.menuFrames[14], this.dialogX + 26 + this.cursorState[2] % 8 * 17, this.dialogY + 40 + (this.cursorState[2] / 8 - this.cursorState[3]) * 17, Graphics.TOP | Graphics.LEFT);

    }
    else if (this.cursorState[0] == 8)
    {
      graphics.setColor(16777215);
      graphics.fillRect(this.dialogX + 7, this.dialogY + 35 + this.cursorState[2] * 21, 162, 18);
      
      // A negative skill id leaves the row as an empty black square.
      if (this.skillOffers[this.cursorState[4]][this.cursorState[2]][0] >= 0)
      {
        drawSpriteFrame(graphics, this.images.skillImage, this.skillOffers[this.cursorState[4]][this.cursorState[2]][0], this.dialogX + 8, this.dialogY + 36 + this.cursorState[2] * 21);
        

        graphics.setColor(2625028);
        graphics.drawString(this.gameMap.skillDescs[this.skillOffers[this.cursorState[4]][this.cursorState[2]][0]], this.dialogX + 8, this.dialogY + 149 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
        // A remaining value of 0 or less in byte 1 means the skill is fully learned, so no price
        // is shown.
        if (this.skillOffers[this.cursorState[4]][this.cursorState[2]][1] <= 0) {
          graphics.drawString(this.gameMap.skillNames[this.skillOffers[this.cursorState[4]][this.cursorState[2]][0]] + " 已学会", this.dialogX + 28, this.dialogY + 38 + this.cursorState[2] * 21 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
        } else {
          // four price entries per skill, indexed by the current level
          if (this.gameMap.skillPrices[(this.skillOffers[this.cursorState[4]][this.cursorState[2]][0] << 2) + this.player.skillLevels[this.skillOffers[this.cursorState[4]][this.cursorState[2]][0]]] > this.coins[0]) {
            // Red marks a price above the coins in hand.
            graphics.setColor(16711680);
          }
          graphics.drawString(this.gameMap.skillNames[this.skillOffers[this.cursorState[4]][this.cursorState[2]][0]] + (this.player.skillLevels[this.skillOffers[this.cursorState[4]][this.cursorState[2]][0]] + 1), this.dialogX + 28, this.dialogY + 38 + this.cursorState[2] * 21 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
          

          // Amounts are written in 万 (10000) and 千 (1000) units, and lower digits are dropped.
          // 25000 shows as 2万5千, 30000 as 3万, 8500 as 8千, and anything under 1000 as 0千.
          if (this.gameMap.skillPrices[(this.skillOffers[this.cursorState[4]][this.cursorState[2]][0] << 2) + this.player.skillLevels[this.skillOffers[this.cursorState[4]][this.cursorState[2]][0]]] >= 10000)
          {
            if (this.gameMap.skillPrices[(this.skillOffers[this.cursorState[4]][this.cursorState[2]][0] << 2) + this.player.skillLevels[this.skillOffers[this.cursorState[4]][this.cursorState[2]][0]]] % 10000 == 0)
            {
              priceText = this.gameMap.skillPrices[(this.skillOffers[this.cursorState[4]][this.cursorState[2]][0] << 2) + this.player.skillLevels[this.skillOffers[this.cursorState[4]][this.cursorState[2]][0]]] / 10000 + "万";
            }
            else
            {
              priceText = this.gameMap.skillPrices[(this.skillOffers[this.cursorState[4]][this.cursorState[2]][0] << 2) + this.player.skillLevels[this.skillOffers[this.cursorState[4]][this.cursorState[2]][0]]] / 10000 + "万" + this.gameMap.skillPrices[(this.skillOffers[this.cursorState[4]][this.cursorState[2]][0] << 2) + this.player.skillLevels[this.skillOffers[this.cursorState[4]][this.cursorState[2]][0]]] % 10000 / 1000 + "千";
            }
          }
          else
          {
            priceText = this.gameMap.skillPrices[(this.skillOffers[this.cursorState[4]][this.cursorState[2]][0] << 2) + this.player.skillLevels[this.skillOffers[this.cursorState[4]][this.cursorState[2]][0]]] / 1000 + "千";
          }
          graphics.drawString(priceText + "金", this.dialogX + 170, this.dialogY + 38 + this.cursorState[2] * 21 + this.textOffsetY, Graphics.TOP | Graphics.RIGHT);
        }
        
      }
      else
      {
        graphics.setColor(0);
        graphics.fillRect(this.dialogX + 18, this.dialogY + 36 + this.cursorState[2] * 21, 16, 16);
      }
    }
    else if (this.cursorState[0] == 9)
    {
      graphics.setColor(16777215);
      // List rows are 24 px tall, and cursorState[3] is the first visible row.
      graphics.fillRect(this.dialogX + 23, this.dialogY + 33 + (this.cursorState[2] - this.cursorState[3]) * 24, 20, 20);
      
      // Always draws five rows from the scroll offset, so petFrames needs at least cursorState[3]
      // + 5 entries.
      for (int row = 0; row < 5; row++)
      {
        graphics.drawImage(this.images.petFrames[(this.cursorState[3] + row)], this.dialogX + 33, this.dialogY + 52 + row * 24, Graphics.BOTTOM | Graphics.HCENTER);
      }
      graphics.drawImage(this.images.menuFrames[5], this.dialogX + 38, this.dialogY + 45 + (this.cursorState[2] - this.cursorState[3]) * 24, Graphics.TOP | Graphics.LEFT);
      

      // Red when the pet's price in petStats[..][1] is more than the coins in hand, else black.
      if (this.coins[0] < this.petManager.petStats[this.cursorState[2]][1]) {
        graphics.setColor(16711680);
      } else {
        graphics.setColor(0);
      }
      graphics.drawString(this.petManager.petStats[this.cursorState[2]][1] + "", this.dialogX + 114, this.dialogY + 156 + this.textOffsetY, Graphics.TOP | Graphics.RIGHT);
      
      graphics.setColor(0);
      graphics.drawString(this.petManager.petNames[this.cursorState[2]], this.dialogX + 103, this.dialogY + 36 + this.textOffsetY, Graphics.TOP | Graphics.HCENTER);
      this.petManager.drawWrappedText(graphics, this.dialogX + 62, this.dialogY + 60, this.petManager.petStats[this.cursorState[2]][2], 80);
    }
    else if (this.cursorState[0] == 10)
    {
      if (this.cursorState[2] < 5) {
        // cursorState[1] % 4 / 2 swaps between two frames every two ticks. Reels 0 to 4 sit in the
        // first row 19 px apart, and reels 5 to 7 in the second row 20 px apart.
        graphics.drawImage(this.images.menuFrames[(3 + this.cursorState[1] % 4 / 2)], this.itemX + 9 + this.cursorState[2] * 19, this.itemY + 42 + this.animFrame / 2, Graphics.TOP | Graphics.LEFT);
      } else if (this.cursorState[2] < 8) {
        graphics.drawImage(this.images.menuFrames[(5 + this.cursorState[1] % 4 / 2)], this.itemX + 44 + (this.cursorState[2] - 5) * 20, this.itemY + 64 + this.animFrame / 2, Graphics.TOP | Graphics.LEFT);
      }
      // While reels spin, animFrame cycles 0 to 3, giving a 0 or 1 px bob. After the eighth reel
      // it counts up to 20, which acts as a pause before the reward.
      if (this.cursorState[2] < 8) {
        this.animFrame = ((this.animFrame + 1) % 4);
      } else if (this.animFrame < 20) {
        this.animFrame += 1;
      }
      if (this.cursorState[1] > 0)
      {
        // A nonzero cursorState[1] means the current reel is spinning. After 12 ticks its result
        // is stamped into the off-screen dialogGraphics and the next reel starts.
        this.cursorState[1] += 1;
        if (this.cursorState[1] >= 12)
        {
          if (this.cursorState[2] < 5)
          {
            this.dialogGraphics.drawImage(this.images.workFrames[1], 4 + this.cursorState[2] * 19, 47, Graphics.TOP | Graphics.LEFT);
            // The first five reels show tiles from stats[2] to stats[6]. The last three show seed
            // frames from stats[7] to stats[9].
            drawTileFrame(this.dialogGraphics, 0, this.stats[(2 + this.cursorState[2])][0], 4 + this.cursorState[2] * 19, 47, Graphics.TOP | Graphics.LEFT);
          }
          else
          {
            this.dialogGraphics.drawImage(this.images.workFrames[0], 39 + (this.cursorState[2] - 5) * 20, 66, Graphics.TOP | Graphics.LEFT);
            
            this.dialogGraphics.drawImage(this.images.seedFrames[this.stats[(this.cursorState[2] - 5 + 7)][0]], 39 + (this.cursorState[2] - 5) * 20, 66, Graphics.TOP | Graphics.LEFT);
          }
          this.cursorState[1] = 0;
          this.cursorState[2] += 1;
        }
      }
      
      // all reels stopped: hand out the reward once
      if (this.animFrame == 20)
      {
        this.animFrame += 1;
        // Three matching values in stats[7] to stats[9] award a seed. Any other result pays out
        // coins or a pet, based on stats[0].
        if ((this.stats[7][0] == this.stats[8][0]) && (this.stats[8][0] == this.stats[9][0]))
        {
          int emptySlot;
          // With no free slot the player gets only the notice, and nothing is granted.
          if ((emptySlot = this.player.findEmptySeedSlot()) == -1)
          {
            showNotice("种子已满所以没有奖励.", 1);
          }
          else
          {
            if (this.stats[7][0] == 3)
            {
              // Value 3 draws from ids offset from 54. Other values pick an id inside that value's
              // 18-id group, the same grouping used for the seed frames.
              this.seeds[emptySlot][0] = ((byte)(54 + randomInt(3)));
            }
            else
            {
              this.seeds[emptySlot][0] = ((byte)(this.stats[7][0] * 18 + randomInt(17)));
            }
            // New seeds get a grade offset from 50.
            this.seeds[emptySlot][1] = ((byte)(50 + randomInt(49)));
            showNotice("获得" + this.cropNames[this.seeds[emptySlot][0]] + "种子", 0);
          }
        }
        else if (this.stats[0][0] == 0)
        {
          showNotice(this.stats[0][2] + "获得金币", 0);
          
          this.coins[0] += this.stats[0][2];
        }
        else if (this.petManager.unitCount >= 15)
        {
          showNotice("宠物已满所以没有奖励", 1);
        }
        else
        {
          this.petManager.addUnit(this.stats[0][2]);
          
          this.petManager.unitCount += 1;
          showNotice("获得" + this.petManager.petNames[this.stats[0][2]], 0);
        }
        // Position 10 is past every reel, so neither the reel drawing nor the tick counting runs
        // again.
        this.cursorState[2] = 10;
        // Saves right away so the reward is kept even if the game is left before the next save.
        saveToRecordStore(false);
      }
    }
  }

    public void handleLotteryKey() {
        // The && binds tighter than the ||, so keys are handled when the latch in cursorState[1]
        // is clear and the counter is below 10, or whenever the counter is past 20, regardless of
        // the latch.
        if (cursorState[1] == 0 && stats[10][2] < 10 || stats[10][2] > 20) {
            switch (pendingAction) {
                // Key code 53 is Canvas.KEY_NUM5. Selections 8 and 9 fall through without action.
                case Canvas.FIRE:
                case Canvas.KEY_NUM5:
                    if (cursorState[2] < 8) {
                        cursorState[1] = 1;
                        stats[10][2]++;
                        return;
                    }
                    if (cursorState[2] >= 10) {
                        dialogImage = null;
                        innerPanelImage = null;
                        // 선택된 칸 비우기
                        inventory[cursorState[4]][1] = -1;
                        inventory[cursorState[4]][0] = -1;
                        openScreen(2);
                        cursorState[2] = cursorState[4];
                        cursorState[1] = 1;
                        return;
                    }
                    break;
                // Key code 48 is Canvas.KEY_NUM0. It draws five frames from stats rows 2–6 at x =
                // 4, 23, 42, 61, 80, and three icons from stats rows 7–9 at x = 39, 59, 79.
                case Canvas.KEY_NUM0:
                    if (cursorState[2] < 8) {
                        for (int i = 0; i < 5; i++) {
                            dialogGraphics.drawImage(this.images.workFrames[1], 4 + i * 19, 47,
                                    Graphics.TOP | Graphics.LEFT);
                            drawTileFrame(dialogGraphics, 0, this.stats[2 + i][0], 4 + i * 19, 47,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        for (int i = 0; i < 3; i++) {
                            dialogGraphics.drawImage(this.images.workFrames[0], 39 + i * 20, 66,
                                    Graphics.TOP | Graphics.LEFT);
                            dialogGraphics.drawImage(this.images.seedFrames[this.stats[i + 7][0]], 39 + i * 20, 66,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        // Moving the selection to 8 stops later presses from drawing the same
                        // boxes again.
                        cursorState[2] = 8;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void drawCardInfo(Graphics graphics, int mode) {
        // Tile codes map as follows: below 60 is a card, 60–74 a fish in image groups of five, 75
        // the single item, 80–99 an iItemFrames entry, and 100 and up an itemFrames entry from 19
        // on. Codes 76–79 draw nothing. The 100 test must stay ahead of the 80 test, or high codes
        // would index iItemFrames.
        if (inventory[cursorState[2]][0] >= 0) {
            if (mode == 0) {
                if (inventory[cursorState[2]][0] < 60) {
                    // The grid cell is column cursorState[2] % 8 and row cursorState[2] / 8 minus
                    // the scroll row in cursorState[3], 17 px apart. For example, index 19 with
                    // scroll 1 lands at column 3, row 1, so the offset is 26 + 51 on x and 44 + 17
                    // on y.
                    drawTileFrame(graphics, 0, this.inventory[cursorState[2]][0], dialogX
                            + 26 + cursorState[2] % 8 * 17, dialogY
                            + 44
                            + (cursorState[2] / 8 - cursorState[3])
                            * 17, Graphics.HCENTER | Graphics.VCENTER);
                    drawTileFrame(graphics, 0, this.inventory[cursorState[2]][0], dialogX
                    + 14, dialogY + 140, Graphics.TOP
                    | Graphics.LEFT);

                    String name = this.cropNames[this.inventory[cursorState[2]][0]];
                    if (player.skillLevels[7] > 0) {
                        name = name + "("+ this.inventory[cursorState[2]][1] +")";
                    }
                    graphics.setColor(0);
                    graphics.drawString(name, dialogX + 32, dialogY + 141 + textOffsetY,
                            Graphics.TOP | Graphics.LEFT);
                } else if (inventory[cursorState[2]][0] < 75) {
                    graphics.drawImage(
                            this.images.itemFrames[(inventory[cursorState[2]][0] - 60) / 5],
                            dialogX + 26 + cursorState[2] % 8 * 17, dialogY + 44
                            + (cursorState[2] / 8 - cursorState[3]) * 17,
                            Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(
                            this.images.itemFrames[(inventory[cursorState[2]][0] - 60) / 5],
                            dialogX + 14, dialogY + 140, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0);
                    graphics.drawString(
                            this.fishNames[inventory[cursorState[2]][0] - 60], dialogX
                            + 32,
                            dialogY + 141 + textOffsetY, Graphics.TOP | Graphics.LEFT);
                } else if (inventory[cursorState[2]][0] == 75) {
                    graphics.drawImage(this.images.itemFrames[3], dialogX + 26
                            + cursorState[2] % 8 * 17, dialogY + 44
                            + (cursorState[2] / 8 - cursorState[3]) * 17, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(this.images.itemFrames[3], dialogX + 15, dialogY + 140,
                            Graphics.TOP | Graphics.LEFT);

                    graphics.setColor(0);
                    graphics.drawString(this.itemNames[0], dialogX + 32, dialogY + 141
                            + textOffsetY, Graphics.TOP | Graphics.LEFT);
                } else if (inventory[cursorState[2]][0] >= 100) {
                    graphics.drawImage(this.images.itemFrames[(19) + (inventory[cursorState[2]][0] - 100)], dialogX + 26
                            + cursorState[2] % 8 * 17, dialogY + 44
                            + (cursorState[2] / 8 - cursorState[3]) * 17, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(this.images.itemFrames[(19) + (inventory[cursorState[2]][0] - 100)], dialogX + 15, dialogY + 140,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0);
                    graphics.drawString(cardLabels[(inventory[cursorState[2]][0] - 100)], dialogX + 32, dialogY + 141
                            + textOffsetY, Graphics.TOP | Graphics.LEFT);
                } else if (inventory[cursorState[2]][0] >= 80) {
                    graphics.drawImage(
                            this.images.iItemFrames[inventory[cursorState[2]][0] - 80],
                            dialogX + 26 + cursorState[2] % 8 * 17, dialogY + 44
                            + (cursorState[2] / 8 - cursorState[3]) * 17,
                            Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(
                            this.images.iItemFrames[inventory[cursorState[2]][0] - 80],
                            dialogX + 15, dialogY + 140, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0);
                    // Codes 80–99 take names from itemNames[5] to itemNames[24], since entry 0
                    // belongs to code 75.
                    graphics.drawString(this.itemNames[inventory[cursorState[2]][0] - 75],
                            dialogX + 32, dialogY + 141 + textOffsetY,
                            Graphics.TOP | Graphics.LEFT);
                }
            } else {
                /**
                 * 세부 정보 그리기
                 */
                if (inventory[cursorState[2]][0] < 60) {
                    // The detail layout sits 6 px higher than the list layout (38 against 44) to
                    // leave room for the price or region line under the name.
                    drawTileFrame(graphics, 0, this.inventory[cursorState[2]][0], dialogX
                            + 26 + cursorState[2] % 8 * 17, dialogY
                            + 38
                            + (cursorState[2] / 8 - cursorState[3])
                            * 17, Graphics.HCENTER | Graphics.VCENTER);
                    drawTileFrame(graphics, 0, this.inventory[cursorState[2]][0], dialogX
                    + 14, dialogY + 132, Graphics.TOP
                    | Graphics.LEFT);

                    graphics.setColor(0);
                    graphics.drawString(this.cropNames[this.inventory[cursorState[2]][0]],
                            dialogX + 32, dialogY + 133 + textOffsetY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("("+ this.inventory[cursorState[2]][1]+")", dialogX + 160,
                            dialogY + 133 + textOffsetY, Graphics.TOP | Graphics.RIGHT);

                    if (mode == 1) {
                        int price;
                        if (this.cursorState[4] == 3) {
                            // The price is the base price in cropStats column 7 plus the tile's
                            // second value taken as a percent of it, with integer division
                            // truncating. For a base of 200 and a value of 15, that gives 200 + 30
                            // = 230. When cursorState[4] is not 3, the result is then cut to 80%,
                            // so 230 becomes 184.
                            price = this.cropStats[this.inventory[cursorState[2]][0]][7] + (this.cropStats[this.inventory[cursorState[2]][0]][7]
                            * this.inventory[cursorState[2]][1] / 100);
                        } else {
                            // 그 외에는 80% 가격
                            price = (this.cropStats[this.inventory[cursorState[2]][0]][7] + (this.cropStats[this.inventory[cursorState[2]][0]][7]
                            * this.inventory[cursorState[2]][1] / 100)) * 80 / 100;
                        }
                        graphics.drawString(String.valueOf(price) + "\u91d1", dialogX
                                + 160, dialogY + 159 + textOffsetY, Graphics.TOP
                                | Graphics.RIGHT);
                    } else {
                        // Card codes 0 to 59 fall into four region labels in bands of 18: 0–17,
                        // 18–35, 36–53, and 54–59. The default branch is only reachable for codes
                        // outside the card range.
                        switch (this.inventory[cursorState[2]][0] / 18) {
                            case 0:
                                graphics.drawString("\u5e73\u539f", dialogX + 160, dialogY + 156
                                        + textOffsetY, Graphics.TOP | Graphics.RIGHT);
                                break;
                            case 1:
                                graphics.drawString("\u6cbf\u6d77", dialogX + 160, dialogY + 156
                                        + textOffsetY, Graphics.TOP | Graphics.RIGHT);
                                break;
                            case 2:
                                graphics.drawString("\u5c71\u5cad", dialogX + 160, dialogY
                                        + 156 + textOffsetY, Graphics.TOP
                                        | Graphics.RIGHT);
                                break;
                            case 3:
                                graphics.drawString("\u5168\u5730\u5e26", dialogX + 160, dialogY + 156 + textOffsetY, Graphics.TOP
                                        | Graphics.RIGHT);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (inventory[cursorState[2]][0] < 75) {
                    graphics.drawImage(
                            this.images.itemFrames[(inventory[cursorState[2]][0] - 60) / 5],
                            dialogX + 26 + cursorState[2] % 8 * 17, dialogY + 38
                            + (cursorState[2] / 8 - cursorState[3]) * 17,
                            Graphics.HCENTER | Graphics.VCENTER);

                    graphics.drawImage(
                            this.images.itemFrames[(inventory[cursorState[2]][0] - 60) / 5],
                            dialogX + 14, dialogY + 132, Graphics.TOP | Graphics.LEFT);

                    graphics.setColor(0);
                    graphics.drawString(this.fishNames[inventory[cursorState[2]][0] - 60], dialogX + 32, dialogY
                            + 133 + textOffsetY, Graphics.TOP | Graphics.LEFT);
                    int fishIndex, fishPrice;
                    fishIndex = inventory[cursorState[2]][0] - 60;
                    // The fish price grows by 300 within each group of five and by 200 per group.
                    // For example, fishIndex = 7 gives (2 + 1) * 300 + 1 * 200 = 1100. The range runs from
                    // 300 at fishIndex = 0 to 1900 at fishIndex = 14.
                    fishPrice = (fishIndex % 5 + 1) * 300 + fishIndex / 5 * 200;
                    graphics.drawString(String.valueOf(fishPrice) + "\u91d1", dialogX + 160, dialogY + 159
                            + textOffsetY, Graphics.TOP | Graphics.RIGHT);
                } else if (inventory[cursorState[2]][0] == 75) {
                    graphics.drawImage(this.images.itemFrames[3], dialogX + 26
                            + cursorState[2] % 8 * 17, dialogY + 38
                            + (cursorState[2] / 8 - cursorState[3]) * 17, Graphics.HCENTER | Graphics.VCENTER);

                    graphics.drawImage(this.images.itemFrames[3], dialogX + 14, dialogY + 132,
                            Graphics.TOP | Graphics.LEFT);

                    graphics.setColor(0);
                    graphics.drawString(this.itemNames[0], dialogX + 32, dialogY + 133
                            + textOffsetY, Graphics.TOP | Graphics.LEFT);
                } else if (inventory[cursorState[2]][0] >= 100) {
                    graphics.drawImage(this.images.itemFrames[(19) + (inventory[cursorState[2]][0] - 100)], dialogX + 26
                            + cursorState[2] % 8 * 17, dialogY + 38
                            + (cursorState[2] / 8 - cursorState[3]) * 17, Graphics.HCENTER | Graphics.VCENTER);

                    graphics.drawImage(this.images.itemFrames[(19) + (inventory[cursorState[2]][0] - 100)], dialogX + 15, dialogY + 132,
                            Graphics.TOP | Graphics.LEFT);

                    graphics.setColor(0);
                    graphics.drawString(cardLabels[(inventory[cursorState[2]][0] - 100)], dialogX + 32, dialogY
                            + 133 + textOffsetY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(String.valueOf(this.prices[inventory[cursorState[2]][0] - 100]) + "\u91d1", dialogX
                            + 160, dialogY + 159 + textOffsetY, Graphics.TOP | Graphics.RIGHT);
                } else if (inventory[cursorState[2]][0] >= 80) {
                    graphics.drawImage(
                            this.images.iItemFrames[inventory[cursorState[2]][0] - 80],
                            dialogX + 26 + cursorState[2] % 8 * 17, dialogY + 38
                            + (cursorState[2] / 8 - cursorState[3]) * 17,
                            Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(
                            this.images.iItemFrames[inventory[cursorState[2]][0] - 80],
                            dialogX + 14, dialogY + 132, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0);
                    graphics.drawString(this.itemNames[inventory[cursorState[2]][0] - 75], dialogX + 32,
                            dialogY + 133 + textOffsetY,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public void createDialogImage() {
        // The dialog is a fixed 176 × 202 image, and every offset drawn into dialogGraphics
        // assumes that size.
        dialogImage = Image.createImage(176, 202);
        dialogGraphics = dialogImage.getGraphics();
        dialogGraphics.setFont(font);
        // 출력 좌표 초기화
        this.itemX = (this.getWidth() - 176) / 2;
        this.itemY = (this.getHeight() - 202) / 2;

        dialogGraphics.setColor(0xbb924b);
        dialogGraphics.drawRect(1, 1, 173, 199);
        dialogGraphics.setColor(0xead190);
        dialogGraphics.fillRect(2, 2, 172, 198);

        dialogGraphics.setColor(0x5a1010);
        //대화상자 바깥 테두리
        dialogGraphics.drawRect(0, 0, 175, 201);

        dialogGraphics.drawRect(7, 7, 161, 187);
        dialogGraphics.drawRect(7, 30, 161, 148);
        dialogGraphics.setColor(0xce9c41);
        dialogGraphics.drawRect(8, 8, 159, 21);
        dialogGraphics.drawRect(8, 31, 159, 146);
        dialogGraphics.drawRect(8, 179, 159, 14);
        dialogGraphics.setColor(0xa2782c);
        //제목줄과 아래줄 배경
        dialogGraphics.fillRect(9, 9, 158, 20);
        dialogGraphics.fillRect(9, 180, 158, 13);
        dialogGraphics.setColor(0xefe2c1);
        //대화상자 본문 배경
        dialogGraphics.fillRect(9, 32, 158, 145);
    }

    public void loadSaveSlots() {
        //기록 슬롯 데이터 자료 읽기
        this.saveSlots = new byte[3][5];
        //RMS 정보 읽기
        byte[] data;
        // A save record holds eventFlags as one byte each, modes as one byte each, shortData as two
        // bytes each, coins as four bytes each, and then 12 trailing bytes. For example, lengths
        // 10, 3, 20 and 5 give 10 + 3 + 40 + 20 = 73 bytes before the trailing block, so saveSize
        // is 85.
        int saveSize =
                this.eventFlags.length +
                        this.modes.length + (this.shortData.length << 1) + (this.coins.length << 2) + 12;
        // Any failure here marks the slot empty with -1 in entry 0, and drawSaveSlot keys on that
        // value. Failures include a store that does not exist (opened with create set to false), a
        // missing record 1, or a record too short for the offsets. The other four entries keep
        // their zero values.
        for (int i = 0; i < 3; i++) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("TF2_Save" + i, false);
                data = new byte[saveSize];
                data = rs.getRecord(1);
                rs.closeRecordStore();
                // The three bytes right after eventFlags are the saved year, the month index into
                // labels, and the day. The year is stored zero-based and shown plus one.
                this.saveSlots[i][0] = data[this.eventFlags.length];
                this.saveSlots[i][1] = data[this.eventFlags.length + 1];
                this.saveSlots[i][2] = data[this.eventFlags.length + 2];
                // The hour and minute are the ints at offsets 4 and 8 of the trailing 12-byte
                // block, and they are cut down to a byte. With the example sizes above, they are
                // read at 77 and 81.
                this.saveSlots[i][3] = (byte) readIntLE(data, this.eventFlags.length + this.modes.length
                        + (this.shortData.length << 1) + (this.coins.length << 2) + 4);
                this.saveSlots[i][4] = (byte) readIntLE(data, this.eventFlags.length + this.modes.length
                        + (this.shortData.length << 1) + (this.coins.length << 2) + 8);
            } catch (Exception error) {
                // 기록이 없는 슬롯
                try {
                    rs.closeRecordStore();
                } catch (Exception e2) {
                }
                this.saveSlots[i][0] = -1;
            }
        }
        this.titleMenu[3] = 0;
        this.titleMenu[4] = 0;
        inSlotMenu = true;
        // createBuffer replaces dialogGraphics, so it has to run before anything is drawn into the
        // dialog.
        createDialogImage();
        // Menu set 2 must be loaded before menuFrames is read.
        this.images.loadMenu(2);
        dialogGraphics.drawImage(this.images.menuFrames[0], 88, 9, Graphics.HCENTER | Graphics.TOP);
        dialogGraphics.drawImage(this.images.menuFrames[1], 153, 178, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < 3; i++) {
            // 기록 슬롯 표시
            drawSaveSlot(this.dialogGraphics, i, 0, 0, 0);
        }
    }

    /**
     * The slotIndex parameter is the slot 0–2, and each slot row is 44 px tall from y 38. A
     * highlighted value of 0 draws the plain look and any other value the highlighted look.
     * offsetX and offsetY shift the whole slot.
     */
    public void drawSaveSlot(Graphics graphics, int slotIndex, int highlighted, int offsetX, int offsetY) {
        graphics.setColor(0x5a1010);
        graphics.drawRect(offsetX + 23, offsetY + 38 + slotIndex * 44, 131, 44);
        graphics.setColor(0xce9c41);
        graphics.drawRect(offsetX + 24, offsetY + 39 + slotIndex * 44, 129, 42);
        if (highlighted == 0) {
            graphics.setColor(0x69480c);
        } else {
            graphics.setColor(0xfff5dc);
        }
        graphics.fillRect(offsetX + 25, offsetY + 40 + slotIndex * 44, 128, 41);

        if (highlighted == 0) {
            graphics.setColor(0x96640c);
        } else {
            graphics.setColor(0x5a1010);
        }
        if (this.saveSlots[slotIndex][0] >= 0) {
            //날짜 기록. 정보 기록 그리기
            if (highlighted == 0) {
                graphics.drawImage(this.images.menuFrames[2], offsetX
                        + 40, offsetY + 81 + slotIndex * 44, Graphics.BOTTOM
                        | Graphics.LEFT);
            } else {
                // The highlighted slot animates its icon from animOffsets[8], stepping one frame
                // every two counts.
                graphics.drawImage(this.images.menuFrames[2 + (this.animOffsets[8] / 2)], offsetX + 40,
                        offsetY + 81 + slotIndex * 44, Graphics.BOTTOM | Graphics.LEFT);
            }
            // When highlighted, the text is drawn first one pixel right and down in a lighter
            // colour and then again on top, giving a shadow.
            if (highlighted == 1) {
                graphics.setColor(0xce9c41);
                graphics.drawString(
                        String.valueOf(this.saveSlots[slotIndex][0] + 1) + "\u5e74 " + this.labels[this.saveSlots[slotIndex][1]] + " " + this.saveSlots[slotIndex][2] + "\u65e5",
                        offsetX + 151, offsetY + 48 + slotIndex * 44 + this.textOffsetY, Graphics.TOP |
                                Graphics.RIGHT);
                graphics.drawString(
                        String.valueOf(this.saveSlots[slotIndex][3]) + "\u65f6 "
                                + String.valueOf(this.saveSlots[slotIndex][4]) + "\u5206",
                        offsetX + 151, offsetY + 64 + slotIndex * 44 + this.textOffsetY, Graphics.TOP |
                                Graphics.RIGHT);
                graphics.setColor(0x5a1010);
            }
            graphics.drawString(
                    String.valueOf(this.saveSlots[slotIndex][0] + 1) + "\u5e74 " + this.labels[this.saveSlots[slotIndex][1]] + " "
                            + this.saveSlots[slotIndex][2] + "\u65e5",
                    offsetX + 150, offsetY + 47 + slotIndex * 44 + this.textOffsetY, Graphics.TOP |
                            Graphics.RIGHT);
            graphics.drawString(
                    String.valueOf(this.saveSlots[slotIndex][3]) + "\u65f6 "
                            + String.valueOf(this.saveSlots[slotIndex][4]) + "\u5206",
                    offsetX + 150, offsetY + 63 + slotIndex * 44 + this.textOffsetY, Graphics.TOP |
                            Graphics.RIGHT);
        } else {
            // Empty slots show one of two labels depending on whether state is 10.
            if (this.state == 10) {
                graphics
                        .drawString("-\u7a7a-", offsetX + 88, offsetY
                                + 54 + slotIndex * 44 + this.textOffsetY / 2, Graphics.TOP |
                                Graphics.HCENTER);
            } else {
                graphics.drawString("-\u65b0\u7684\u5f00\u59cb-", offsetX + 88, offsetY
                        + 54 + slotIndex * 44 + this.textOffsetY / 2, Graphics.TOP |
                        Graphics.HCENTER);
            }
        }
    }

    int confirmPrice;
    int confirmPromptId;

    public void openTicketPurchase(int price, int promptId) {
        this.itemX = (this.getWidth() - 176) / 2;
        this.itemY = (this.getHeight() - 202) / 2;

        // confirmPromptId chooses the branch in completePurchase.
        this.confirmPrice = price; // the price
        this.confirmPromptId = promptId;

        this.scrollY = 0;
        this.optionsOpen = true;
        this.confirmChoice = 0;
        // Clearing the latch lets the next key press through.
        this.cursorState[1] = 0;
    }

    /**
     * The save runs after every prompt, including ids with no branch.
     */
    public void completePurchase() {
        switch (this.confirmPromptId) {
            case 0:
                // 선택한 카드 추가
                this.petManager.addUnit(this.cursorState[2]);
                this.petManager.unitCount++;
                break;
            case 1:
                // 하트
                this.inventory[this.player.findFreeSlot(0)][0] = 75;
                break;
            case 2:
                // 하트*5
                for (int i = 0; i < 5; i++) {
                    this.inventory[this.player.findFreeSlot(0)][0] = 75;
                }
                break;
            default:
                break;
        }
        //자료 기록
        saveToRecordStore(false);
    }

    /** Keys on the purchase panel: left/right choose, fire on 是 pays and buys, 否 or the right soft key closes. */
    public void handlePurchaseKey() {
        if (isActionKey(12) || isActionKey(13)) {
            confirmChoice = (confirmChoice + 1) % 2;
        } else if (isActionKey(14) || pendingAction == RIGHT_SOFT_KEY) {
            if (confirmChoice == 0 && pendingAction != RIGHT_SOFT_KEY) {
                if (coins[0] >= confirmPrice) {
                    coins[0] -= confirmPrice;
                    completePurchase();
                } else {
                    showNotice("资金不足.", 1);
                }
            }
            optionsOpen = false;
            confirmPrice = 0;
        }
        pendingAction = -999;
    }

    public void showRank() {
        createDialogImage();
// 카드 정보 표시
        this.images.loadMenu(3);
        dialogGraphics.drawImage(this.images.menuFrames[0], 86, 10, Graphics.HCENTER | Graphics.TOP);
        dialogGraphics.drawImage(this.images.menuFrames[1], 153, 178, Graphics.HCENTER | Graphics.TOP);
        this.rankShown = true;
// 변수 초기화
        this.cursorState[1] = 0;
        this.cursorState[2] = 0;
        this.cursorState[3] = 0;
    }

    public void selectSlot(int slotIndex) {
        this.itemX = (this.getWidth() - 176) / 2;
        this.itemY = (this.getHeight() - 202) / 2;

        this.cursorState[1] = 0;
        // The slot index is stored as a byte, so it must fit in -128 to 127.
        this.cursorState[2] = (byte) slotIndex;
        this.initialized2 = true;
    }

    public void showHelp() {
        //도움말 정보
        this.helpShown = true;
        createDialogImage();
        //도움말 그리기
        this.images.loadMenu(1);
        dialogGraphics.drawImage(this.images.menuFrames[0], 86, 10, Graphics.HCENTER | Graphics.TOP);
        dialogGraphics.drawImage(this.images.menuFrames[1], 140, 178, Graphics.HCENTER | Graphics.TOP);
        //버튼
        dialogGraphics.drawImage(this.images.menuFrames[2], 10, 181, Graphics.TOP | Graphics.LEFT);
        dialogGraphics.drawImage(this.images.menuFrames[3], 166, 181, Graphics.TOP | Graphics.RIGHT);
        drawHelpPage();
    }

    public void showAbout() {
        this.aboutShown = true;
        createDialogImage();
        this.images.loadMenu(1);
        dialogGraphics.drawImage(this.images.menuFrames[4], 86, 10, Graphics.HCENTER | Graphics.TOP);
        dialogGraphics.drawImage(this.images.menuFrames[1], 153, 178, Graphics.HCENTER | Graphics.TOP);
        dialogGraphics.setColor(0x000000);

        //화면 중앙
        dialogGraphics.drawImage(this.images.menuFrames[5],
                this.dialogImage.getWidth() / 2, 38, Graphics.TOP | Graphics.HCENTER
        );
    }

    public void drawHelpPage() {
        dialogGraphics.setColor(0xefe2c1);
        dialogGraphics.fillRect(9, 32, 158, 145);

        // Pages 15 and 16 are drawn from menu images instead of the text resource, and they fix
        // the page count at 15.
        if (this.cursorState[2] == 15 || this.cursorState[2] == 16) {
            if (this.cursorState[2] == 15) {
                this.cursorState[4] = 15;
                dialogGraphics.setColor(0x000000);
                dialogGraphics.drawImage(
                        this.images.menuFrames[4], (this.dialogImage.getWidth() - 34) / 2, 54,
                        Graphics.TOP | Graphics.LEFT);
                dialogGraphics.drawImage(
                        this.images.menuFrames[5], (this.dialogImage.getWidth() - 83) / 2 - 2, 81,
                        Graphics.TOP | Graphics.LEFT);
                dialogGraphics.drawImage(
                        this.images.menuFrames[6], (this.dialogImage.getWidth() - 64) / 2, 104,
                        Graphics.TOP | Graphics.LEFT);
                dialogGraphics.drawImage(
                        this.images.menuFrames[7], (this.dialogImage.getWidth() - 56) / 2, 139,
                        Graphics.TOP | Graphics.LEFT);
                //페이지 번호 그리기
                dialogGraphics.setColor(0xa2782c);
                // The title band behind the page number is refilled first so that a shorter number
                // does not leave digits from the previous page.
                dialogGraphics.fillRect(124, 15, 43, 12);           //페이지 번호 넣을 배경 인쇄

                dialogGraphics.setColor(0xffffff);
                dialogGraphics.setFont(this.font);
                dialogGraphics.drawString(
                        "<" + (this.cursorState[2] + 1) + "/" + this.cursorState[4] + ">", 166,
                        16 + this.textOffsetY,
                        Graphics.TOP | Graphics.RIGHT);
                // The dialog font is used only for the page number and is swapped back to font2
                // right after.
                dialogGraphics.setFont(this.font2);
            } else {
                // 게임 정보 표 페이지
                this.cursorState[4] = 15;
                dialogGraphics.setColor(0x00B6FF);
                dialogGraphics.fillRect(9, 32, 158, 145);
                dialogGraphics.setColor(0xFFFFFF);
                dialogGraphics.drawRect(9, 32, 157, 144);
                for (int i = 0; i < 5; i++) {
                    dialogGraphics.drawLine(9, 56 + (i * 24), 166, 56 + (i * 24));
                }
                dialogGraphics.drawLine(84, 32, 84, 176);
                dialogGraphics.setColor(0x000000);
                dialogGraphics.drawString("\u540d       \u79f0", 47, 38, Graphics.TOP | Graphics.HCENTER);
                dialogGraphics.drawString("\u4f7f \u7528 \u7b49 \u7ea7", 47, 62, Graphics.TOP | Graphics.HCENTER);
                dialogGraphics.drawString("\u5236 \u4f5c \u65e5 \u671f", 47, 86, Graphics.TOP | Graphics.HCENTER);
                dialogGraphics.drawString("\u5546       \u53f7", 47, 110, Graphics.TOP | Graphics.HCENTER);
                dialogGraphics.drawString("\u4ea7\u54c1\u5206\u7c7b\u53f7", 47, 134, Graphics.TOP | Graphics.HCENTER);
                dialogGraphics.drawString("\u4ea7\u54c1\u5e8f\u53f7", 47, 158, Graphics.TOP | Graphics.HCENTER);
                dialogGraphics.drawString("\u5f00\u5fc3\u519c\u573a2", 125, 38, Graphics.TOP | Graphics.HCENTER);
                dialogGraphics.drawString("12\u5c81\u4ee5\u4e0b", 125, 62, Graphics.TOP | Graphics.HCENTER);
                dialogGraphics.drawString("2008.01.31", 125, 86, Graphics.TOP | Graphics.HCENTER);
                dialogGraphics.drawString("(\u682a)EXAMPLESOFT", 125, 110, Graphics.TOP | Graphics.HCENTER);
                dialogGraphics.drawImage(this.images.menuFrames[8], 125, 136, Graphics.TOP | Graphics.HCENTER);
                dialogGraphics.drawImage(this.images.menuFrames[9], 125, 160, Graphics.TOP | Graphics.HCENTER);

                //페이지 번호 그리기
                dialogGraphics.setColor(0xa2782c);
                dialogGraphics.fillRect(124, 15, 43, 12);           //페이지 번호 넣을 배경 인쇄

                dialogGraphics.setColor(0xffffff);
                dialogGraphics.setFont(this.font);
                dialogGraphics.drawString(
                        "<" + (this.cursorState[2] + 1) + "/" + this.cursorState[4] + ">", 166,
                        16 + this.textOffsetY,
                        Graphics.TOP | Graphics.RIGHT);
                dialogGraphics.setFont(this.font2);
            }
            return;
        }
        //페이지를 임시로 저장할 변수 선언
        String fileContent = "";
        String[] paragraphs = new String[8];

        // If loading fails, fileContent stays empty, so only an empty title is drawn, and
        // cursorState[4] keeps whatever count it held before.
        try {
            //도움말 설명 텍스트 파일 불러오기
            InputStream inputStream = getResource(this.getClass(), "/Data/Explan.dat");

            byte[] buffer = new byte[inputStream.available()];

            inputStream.read(buffer, 0, buffer.length);
            //사용한 스트림 닫기
            inputStream.close();

            //텍스트 데이터 위치 읽기
            this.cursorState[4] = (byte) readIntLE(buffer, 0);

            // The resource starts with the page count as an int, followed by one (start, length)
            // int pair per page. Page 2, for example, reads its start at byte 20 and its length at
            // byte 24.
            int startAddress = readIntLE(buffer, 4 + (this.cursorState[2] << 3));
            int readLength = readIntLE(buffer, 8 + (this.cursorState[2] << 3));
            //버퍼 읽기
            byte[] fileData = new byte[readLength];
            System.arraycopy(buffer, startAddress, fileData, 0, readLength);
            //문자열 디코딩
            fileContent = this.decoder.decode(fileData);
        } catch (Exception error) {
        }
        //페이지 번호 그리기
        dialogGraphics.setColor(0xa2782c);
        dialogGraphics.fillRect(124, 15, 43, 12);           //페이지 번호 넣을 배경 인쇄

        dialogGraphics.setColor(0xffffff);
        dialogGraphics.setFont(this.font);
        dialogGraphics.drawString(
                "<" + (this.cursorState[2] + 1) + "/" + this.cursorState[4] + ">", 166,
                16 + this.textOffsetY,
                Graphics.TOP | Graphics.RIGHT);
        dialogGraphics.setFont(this.font2);

        //나뉜 단락 수
        int paragraphCount = 0;
        paragraphs[0] = "";
        //자료 분리
        for (int i = 0; i < fileContent.length(); i++) {
            if (fileContent.substring(i, i + 1).equals("@")) {
                //여기서 단락을 분리
                paragraphCount++;
                paragraphs[paragraphCount] = "";
            } else {
                paragraphs[paragraphCount] += fileContent.substring(i, i + 1);
            }
        }
        //타이틀 그리기
        dialogGraphics.setColor(0xbb1111);
        dialogGraphics.drawString(paragraphs[0], 10, 36 + this.textOffsetY,
                Graphics.TOP | Graphics.LEFT);
        //도움말 내용 그리기
        dialogGraphics.setColor(0x000000);
        // Lines are spaced 19 px apart from y 56, so seven lines end near y 170, inside the body
        // that ends at 176.
        for (int i = 0; i < paragraphCount; i++) {
            dialogGraphics.drawString(paragraphs[i + 1], 11, 56 + i * 19 + this.textOffsetY,
                    Graphics.TOP | Graphics.LEFT);

        }
    }

    public void showOptions() {
        createDialogImage();
        this.images.loadMenu(0);
        this.optionsOpen = true;
        dialogGraphics.drawImage(this.images.menuFrames[0], 88, 10, Graphics.HCENTER | Graphics.TOP);
        dialogGraphics.drawImage(this.images.menuFrames[1], 153, 178, Graphics.HCENTER | Graphics.TOP);

//변수 초기화
        this.cursorState[2] = 0;
        drawOptionLevels();
    }

    public void drawOptionLevels() {
        dialogGraphics.setColor(0xefe2c1);
        dialogGraphics.fillRect(9, 32, 158, 145);

//자료 출력
        int b = 0;
        // Resetting b on the middle pass puts frames 10 and 12 on rows 0 and 1, at y 85 and 114,
        // which match the two rows of marks below. Frame 11 is never drawn.
        for (int i = 0; i < 3; i++) {
            if (i == 1) {
                b = 0;
            } else if (i != 1) {
//별그래프
                dialogGraphics.drawImage(this.images.menuFrames[10 + i], 33, 85 + b * 29,
                        Graphics.HCENTER | Graphics.TOP);
            }
            b++;
        }
        for (int j = 0; j < 5; j++) {
            // options[0] and options[2] give the count of frame-2 marks on their rows, and
            // the remaining positions up to five get frame 3. Values of five or more fill the
            // whole row.
            if (this.options[0] > j) {
                dialogGraphics
                        .drawImage(this.images.menuFrames[2], 69 + j * 18, 85,
                                Graphics.TOP | Graphics.LEFT);
            } else {
                dialogGraphics.drawImage(this.images.menuFrames[3], 69 + j * 18,
                        85, Graphics.TOP | Graphics.LEFT);
            }
            if (this.options[2] > j) {
                dialogGraphics.drawImage(this.images.menuFrames[2], 69 + j * 18,
                        114, Graphics.TOP | Graphics.LEFT);
            } else {
                dialogGraphics.drawImage(this.images.menuFrames[3], 69 + j * 18,
                        114, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

  public void paintMainScreen(Graphics graphics)
  {
       graphics.setColor(6098964);
       graphics.fillRect(0, 0, dialogImage.getWidth(), dialogImage.getHeight());
       graphics.setColor(12292683);
       graphics.fillRect(2, 3, dialogImage.getWidth() - 4, dialogImage.getHeight() - 6);
       graphics.fillRect(3, 2, dialogImage.getWidth() - 6, dialogImage.getHeight() - 4);
       // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so this pair mirrors around x 3 and x 173.
       graphics.drawImage(images.menuFrames[11], 3, 9, Graphics.TOP | Graphics.LEFT);
       graphics.drawImage(images.menuFrames[12], 173, 9, Graphics.TOP | Graphics.RIGHT);
       graphics.setColor(15389072);
       graphics.fillRect(13, 27, 151, 147);
       // Ten 15-pixel pieces cover the 150-pixel width from x 13. The side loop uses eight
       // 18-pixel pieces to cover 144 pixels from y 27.
       for(int i = 0; i < 150; i += 15) //TOP AND BOTTOM TRIM
           {
               graphics.drawImage(images.menuFrames[22], 13 + i, 21, Graphics.TOP | Graphics.LEFT);
               graphics.drawImage(images.menuFrames[23], 13 + i, 174, Graphics.TOP | Graphics.LEFT);
           }
       for(int i = 0; i < 144; i += 18) //SIDE TRIM
           {
               graphics.drawImage(images.menuFrames[24], 7, 27 + i, Graphics.TOP | Graphics.LEFT);
               graphics.drawImage(images.menuFrames[25], 163, 27 + i, Graphics.TOP | Graphics.LEFT);
           }
       // Anchor 36 is BOTTOM|LEFT, so these pieces end at y 174 and fill the gap left below the
       // eighth side piece, which ends at y 171. The corners drawn next cover the trim ends.
       graphics.drawImage(images.menuFrames[24], 7, 174, Graphics.BOTTOM | Graphics.LEFT);
       graphics.drawImage(images.menuFrames[25], 163, 174, Graphics.BOTTOM | Graphics.LEFT);
       graphics.drawImage(images.menuFrames[18], 7, 21, Graphics.TOP | Graphics.LEFT);
       graphics.drawImage(images.menuFrames[19], 163, 21, Graphics.TOP | Graphics.LEFT);
       graphics.drawImage(images.menuFrames[20], 7, 174, Graphics.TOP | Graphics.LEFT);
       graphics.drawImage(images.menuFrames[21], 163, 174, Graphics.TOP | Graphics.LEFT);
       paintMoneyBar(graphics);
       // Tabs 1 and 2 share the grid frame. The tab number minus one selects grid mode 0
       // (seeds) or grid mode 1 (inventory).
       if((cursorState[0] == 1) || (cursorState[0] == 2))
           {
               graphics.setColor(9199110);
               graphics.drawRect(14, 29, 149, 97);
               graphics.setColor(13018966);
               graphics.drawRect(13, 129, 149, 34);
               graphics.setColor(15721153);
               graphics.fillRect(14, 130, 148, 33);
               graphics.setColor(16776436);
               graphics.drawRect(14, 130, 147, 32);
               graphics.setColor(13876872);
               graphics.drawLine(14, 162, 161, 162);
               graphics.drawImage(images.menuFrames[16], 162, 164, Graphics.TOP | Graphics.RIGHT);
               drawGrid(18, 36, cursorState[0] - 1, graphics);
           }
       // tabs before the selected one sit on the left, the rest on the right
       for(int i = 0; i < 5; ++i)
           if(i < cursorState[0])
               graphics.drawImage(images.menuFrames[5 + i], 19 + i*19, 4, Graphics.TOP | Graphics.LEFT);
           else
           if(i > cursorState[0])
               graphics.drawImage(images.menuFrames[5 + i], 136 - (4 - i)*19, 4, Graphics.TOP | Graphics.LEFT);
           else
               {
                   // The selected tab gets backing frame 10, with its own icon frame i centred at
                   // x 49 + i*19. Unselected tabs use frames 5 to 9 instead.
                   graphics.drawImage(images.menuFrames[10], 20 + i*19, 4, Graphics.TOP | Graphics.LEFT);
                   graphics.drawImage(images.menuFrames[i], 49 + i*19, 7, Graphics.TOP | Graphics.HCENTER);
               }
       switch(cursorState[0])
           {
               case 0:
                  graphics.setColor(13540417);
                  graphics.drawRect(12, 28, 151, 18);
                  graphics.drawLine(9, 48, 166, 48);
                  graphics.drawRect(12, 140, 151, 37);
                  graphics.setColor(16776436);
                  graphics.drawRect(13, 29, 149, 16);
                  graphics.drawRect(13, 141, 149, 35);
                  graphics.setColor(13876872);
                  graphics.drawLine(13, 45, 162, 45);
                  graphics.drawLine(13, 176, 162, 176);
                  graphics.setColor(15721153);
                  graphics.fillRect(14, 30, 148, 15);
                  graphics.fillRect(14, 142, 148, 34);
                  graphics.drawLine(9, 49, 166, 49);
                  graphics.fillRect(36, 53, 22, 22);
                  graphics.fillRect(60, 53, 101, 22);
                  graphics.setColor(13540417);
                  graphics.drawRect(35, 52, 23, 23);
                  graphics.drawRect(59, 52, 102, 23);
                  graphics.setColor(6098964);
                  graphics.drawRect(34, 51, 25, 25);
                  graphics.drawRect(59, 51, 103, 25);
                  // The year is stored from zero, so modes[0] = 0 shows as year 1. modes[1]
                  // indexes labels, and modes[2] is printed as is.
                  graphics.drawString(new StringBuffer().append("第").append(modes[0] + 1).append("年  ").append(labels[modes[1]]).append(" , ").append(modes[2]).append("日").toString(), 86, 31 + textOffsetY, Graphics.TOP | Graphics.HCENTER);
                  graphics.setColor(13018966);
                  for(int i = 0 ; i < 3; ++i)
                      {
                          graphics.drawLine(55, 89 + i*19, 141, 89 + i*19);
                      }
                  graphics.drawImage(images.menuFrames[29], 14, 57, Graphics.TOP | Graphics.LEFT);
                  graphics.drawImage(images.menuFrames[30], 14, 101, Graphics.TOP | Graphics.LEFT);
                  // A negative selected means no pet is chosen, so the sprite and name are
                  // skipped.
                  if(petManager.selected >= 0)
                      {
                          graphics.drawImage(petManager.sprites[petManager.selected][4], 46, 66, Graphics.HCENTER | Graphics.VCENTER);
                          graphics.setColor(6098964);
                          graphics.drawString(petManager.petNames[petManager.units[petManager.selected][5]], 77, 58 + textOffsetY, Graphics.TOP | Graphics.LEFT);
                      }
                  paintSkillCells(graphics);
                  break;
               case 1:
                  graphics.drawImage(images.menuFrames[14], dialogImage.getWidth() / 2, 164, Graphics.TOP | Graphics.HCENTER);
                  break;
               case 2:
                  graphics.setColor(9199110);
                  graphics.drawRect(155, 35, 7, 85);
                  graphics.setColor(0);
                  graphics.fillRect(156, 36, 6, 84);
                  graphics.drawImage(images.menuFrames[15], dialogImage.getWidth() / 2, 164, Graphics.TOP | Graphics.HCENTER);
                  graphics.drawImage(images.menuFrames[26], 155, 29, Graphics.TOP | Graphics.LEFT);
                  graphics.drawImage(images.menuFrames[27], 155, 120, Graphics.TOP | Graphics.LEFT);
                  break;
               case 3:
                  graphics.setColor(15721153);
                  graphics.fillRect(17, 40, 142, 57);
                  graphics.fillRect(17, 115, 142, 60);
                  graphics.setColor(6098964);
                  graphics.drawRect(15, 38, 146, 60);
                  graphics.drawRect(15, 113, 146, 63);
                  graphics.setColor(13540417);
                  graphics.drawRect(16, 39, 144, 58);
                  graphics.drawRect(16, 114, 144, 61);
                  graphics.drawImage(images.menuFrames[33], 15, 25, Graphics.TOP | Graphics.LEFT);
                  graphics.drawImage(images.menuFrames[34], 15, 100, Graphics.TOP | Graphics.LEFT);
                  break;
               case 4:
                  graphics.setColor(6098964);
                  graphics.drawRect(15, 32, 146, 140);
                  graphics.setColor(13539372);
                  graphics.drawRect(16, 33, 144, 138);
                  graphics.setColor(16776436);
                  graphics.drawRect(17, 34, 142, 136);
                  graphics.setColor(13942408);
                  graphics.drawLine(17, 170, 159, 170);
                  graphics.setColor(15721153);
                  graphics.fillRect(18, 35, 141, 135);

                  for(int i = 0; i < 5; ++i)
                      {
                          graphics.setColor(16776436);
                          graphics.drawRect(23, 42 + i*26, 130, 19);
                          graphics.setColor(7162112);
                          graphics.fillRect(24, 43 + i*26, 129, 18);
                          graphics.setColor(16775403);
                          graphics.drawString(buttonLabels[i], 88, 45 + i*26 + textOffsetY, Graphics.TOP | Graphics.HCENTER);
                      }
                  break;
               default:
                  break;
           }
  }

  public void paintTitleFrame(Graphics graphics)
  {
       graphics.setColor(6098964);
       // The two fills leave a 4-pixel band of the first colour from y 198 to 202. Each
       // full-screen painter here opens with the same pair.
       graphics.fillRect(0, 0, 176, 202);
       graphics.setColor(12292683);
       graphics.fillRect(0, 0, 176, 198);
       graphics.drawImage(images.menuFrames[0], 88, 3, Graphics.TOP | Graphics.HCENTER);
       graphics.setColor(6098964);
       graphics.fillRect(8, 27, 160, 150);
       graphics.setColor(15389072);
       graphics.fillRect(10, 29, 156, 146);
       graphics.setColor(13018966);
       graphics.drawRect(14, 31, 30, 118);
       graphics.drawRect(47, 31, 112, 118);
       graphics.drawRect(14, 152, 145, 20);
       graphics.setColor(9199110);
       graphics.drawRect(14, 31, 7, 118);
       graphics.setColor(0x000000);
       graphics.fillRect(15, 32, 6, 117);
       graphics.setColor(15721153);
       graphics.fillRect(22, 32, 22, 117);
       graphics.fillRect(48, 32, 111, 117);
       graphics.fillRect(15, 153, 144, 19);
       graphics.setColor(13416323);
       graphics.drawLine(48, 51, 158, 51);
       graphics.setColor(16774879);
       graphics.drawLine(48, 52, 158, 52);
       graphics.setColor(15389072);
       graphics.drawRect(17, 154, 98, 16);
       graphics.setColor(6098964);
       graphics.fillRect(18, 155, 97, 15);

       graphics.setColor(0xffffff);
       graphics.fillRect(60, 57, 90, 85);
       graphics.setColor(13014911);
       graphics.drawRect(59, 56, 91, 86);
       graphics.drawImage(images.menuFrames[1], 119, 155, Graphics.TOP | Graphics.LEFT);

       graphics.drawImage(images.menuFrames[2], 14, 31, Graphics.TOP | Graphics.LEFT);
       graphics.drawImage(images.menuFrames[3], 14, 143, Graphics.TOP | Graphics.LEFT);

       paintMoneyBar(graphics);
  }

  public void paintSkillList(Graphics graphics)
  {
       graphics.setColor(6098964);
       graphics.fillRect(0, 0, 176, 202);
       graphics.setColor(12292683);
       graphics.fillRect(0, 0, 176, 198);
       graphics.setColor(6098964);
       graphics.fillRect(1, 28, 174, 116);
       graphics.fillRect(0, 145, 176, 34);
       graphics.setColor(15389072);
       graphics.fillRect(3, 30, 170, 112);
       graphics.fillRect(2, 147, 172, 30);
       for(int i = 0; i < 5; ++i)
           {
               graphics.setColor(13018966);
               graphics.drawRect(7, 35 + i*21, 162, 18);
               graphics.setColor(0x000000);
               graphics.fillRect(7, 35 + i*21, 18, 18);
               graphics.setColor(15721153);
               graphics.fillRect(25, 35 + i*21, 144, 18);
               // cursorState[4] picks a page of five rows, and a negative skill id marks an empty
               // row.
               if(skillOffers[cursorState[4]][i][0] >= 0)
                   {
                       drawSpriteFrame(graphics, images.skillImage, skillOffers[cursorState[4]][i][0], 8, 36 + i*21);
                       graphics.setColor(12292683);
                       // A cost field of zero or less marks the skill as fully learned. Otherwise
                       // the name is followed by skillLevels plus one.
                       if(skillOffers[cursorState[4]][i][1] <= 0)
                           {
                               graphics.drawString(new StringBuffer().append(gameMap.skillNames[skillOffers[cursorState[4]][i][0]]).append(" 已学会").toString(), 28, 38 + i*21 + textOffsetY, Graphics.TOP | Graphics.LEFT);
                           }
                       else
                           {
                               byte level = player.skillLevels[skillOffers[cursorState[4]][i][0]];
                               graphics.drawString(new StringBuffer().append(gameMap.skillNames[skillOffers[cursorState[4]][i][0]]).append(level + 1).toString(), 28, 38 + i*21 + textOffsetY, Graphics.TOP | Graphics.LEFT);
                               // price of the next level, written in units of ten thousand and thousand
                               String price;
                               // skillPrices holds four entries per skill, indexed by skill times
                               // four plus the current level, so level must stay within 0 to 3.
                               // Examples: 30000 shows as "3万", 25000 as "2万5千" and 8500 as "8千".
                               // Hundreds are dropped, and anything below 1000 shows as "0千".
                               if(gameMap.skillPrices[(skillOffers[cursorState[4]][i][0] << 2) + level] >= 10000)
                                   if(gameMap.skillPrices[(skillOffers[cursorState[4]][i][0] << 2) + level] % 10000 == 0)
                                       price = new StringBuffer().append(gameMap.skillPrices[(skillOffers[cursorState[4]][i][0] << 2) + level] / 10000).append("万").toString();
                                   else
                                       price = new StringBuffer().append(gameMap.skillPrices[(skillOffers[cursorState[4]][i][0] << 2) + level] / 10000).append("万").append(gameMap.skillPrices[(skillOffers[cursorState[4]][i][0] << 2) + level] % 10000 / 1000).append("千").toString();
                               else
                                   price = new StringBuffer().append(gameMap.skillPrices[(skillOffers[cursorState[4]][i][0] << 2) + level] / 1000).append("千").toString();

                               graphics.drawString(new StringBuffer().append(price).append("金").toString(), 170, 38 + i*21 + textOffsetY, Graphics.TOP | Graphics.RIGHT);
                           }
                   }
           }
       paintMoneyBar(graphics);
  }

  public void paintPanel(Graphics graphics, int layout)
  {
       graphics.setColor(6098964);
       graphics.fillRect(0, 0, 176, 202);
       graphics.setColor(12292683);
       graphics.fillRect(0, 0, 176, 198);
       graphics.setColor(6098964);
       graphics.fillRect(9, 23, 159, 99);
       graphics.setColor(9199110);
       graphics.drawRect(11, 25, 154, 94);
       graphics.setColor(15389072);
       graphics.fillRect(12, 26, 153, 93);

       graphics.drawImage(images.menuFrames[4], 9, 116, Graphics.TOP | Graphics.LEFT);
       graphics.drawImage(images.menuFrames[5], 162, 116, Graphics.TOP | Graphics.LEFT);
       graphics.drawImage(images.menuFrames[6], 9, 23, Graphics.TOP | Graphics.LEFT);
       graphics.drawImage(images.menuFrames[7], 162, 23, Graphics.TOP | Graphics.LEFT);

       if(layout == 0)
         {
           // From page 7 on there is no second tab and there are no side arrows.
           if(cursorState[4] < 7)
               {
                   graphics.drawImage(images.menuFrames[18], 3, 9, Graphics.TOP | Graphics.LEFT);
                   graphics.drawImage(images.menuFrames[19], 173, 9, Graphics.TOP | Graphics.RIGHT);
               }
           // Only valid when cursorState[0] is 5 or 6. The selected tab uses frame 0 or 2, and the
           // other tab uses frame 3 or 1, with the vertical offsets swapped. For example, 6 draws
           // frame 2 at y 5 and frame 1 at y 4.
           graphics.drawImage(images.menuFrames[(cursorState[0] - 5) << 1], 20, 4 + (cursorState[0] - 5), Graphics.TOP | Graphics.LEFT);
           if(cursorState[4] < 7)
               graphics.drawImage(images.menuFrames[3 - ((cursorState[0] - 5) << 1)], 96, 4 + (1 - (cursorState[0] - 5)), Graphics.TOP | Graphics.RIGHT);
         }
       else
           if(cursorState[0] == 7)
               graphics.drawImage(images.menuFrames[20], 88, 2, Graphics.TOP | Graphics.HCENTER);
           else
           if(cursorState[0] == 11)
               graphics.drawImage(images.menuFrames[21], 88, 2, Graphics.TOP | Graphics.HCENTER);
           else
               graphics.drawImage(images.menuFrames[22], 88, 2, Graphics.TOP | Graphics.HCENTER);

       graphics.setColor(6098964);
       graphics.fillRect(9, 127, 159, 50);
       graphics.setColor(9199110);
       graphics.drawRect(11, 129, 154, 45);
       graphics.setColor(15389072);
       graphics.fillRect(12, 130, 153, 44);

       graphics.drawImage(images.menuFrames[4], 9, 171, Graphics.TOP | Graphics.LEFT);
       graphics.drawImage(images.menuFrames[5], 162, 171, Graphics.TOP | Graphics.LEFT);
       graphics.drawImage(images.menuFrames[6], 9, 127, Graphics.TOP | Graphics.LEFT);
       graphics.drawImage(images.menuFrames[7], 162, 127, Graphics.TOP | Graphics.LEFT);

       graphics.setColor(16774359);
       graphics.drawLine(12, 152, 164, 152);
       graphics.setColor(13540417);
       graphics.drawLine(12, 151, 164, 151);
       if(cursorState[0] == 5)
           {
               // Pages below 7 show the shopStock of that page. Pages 7 and 8 switch to grid
               // modes 3 and 4, which read shopStock[4] and shopStock[5].
               if(cursorState[4] < 7)
                   drawGrid(18, 30, 2, graphics);
               else if(cursorState[4] == 7)
                   drawGrid(18, 30, 3, graphics);
               else if(cursorState[4] == 8)
                   drawGrid(18, 30, 4, graphics);
           }
       else
       if((cursorState[0] == 6) || (cursorState[0] == 7) || (cursorState[0] == 11) || (cursorState[0] == 12))
           {
               graphics.setColor(9199110);
               graphics.drawRect(155, 29, 7, 85);
               graphics.setColor(0x000000);
               graphics.fillRect(156, 30, 6, 84);
               graphics.drawImage(images.menuFrames[15], 155, 23, Graphics.TOP | Graphics.LEFT);
               graphics.drawImage(images.menuFrames[16], 155, 114, Graphics.TOP | Graphics.LEFT);
               drawGrid(18, 30, 1, graphics);
           }
       paintMoneyBar(graphics);
  }

  public void paintMoneyBar(Graphics g)
  {
       g.setColor(6098964);
       g.fillRect(8, 181, 160, 17);
       g.setColor(15785918);
       g.drawRect(7, 183, 161, 12);
       g.setColor(15257245);
       g.fillRect(8, 184, 160, 11);
       g.drawImage(images.moneyFrames[10], 4, 181, Graphics.TOP | Graphics.LEFT);
       g.drawImage(images.moneyFrames[11], 168, 181, Graphics.TOP | Graphics.LEFT);
       g.drawImage(images.moneyFrames[12], 14, 183, Graphics.TOP | Graphics.LEFT);

       // digits right to left, with a separator after every third digit
       int offset = 140;
       int divideBy = 10;
       // The units digit is always drawn, so a balance of zero still shows a single 0.
       g.drawImage(images.moneyFrames[coins[0] % 10], 151, 184, Graphics.TOP | Graphics.LEFT);
       // Example with coins[0] = 12345: the 5 is drawn at x 151 before the loop, then 4, 3, 2 and
       // 1 at x 140, 129, 118 and 107. At i = 3 the separator goes at x 128, between the thousands
       // digit and the hundreds digit. At i = 5 divideBy is 100000, which is above the value, so i
       // is set to 100 and the loop ends. coins[0] is taken to be non-negative, because the
       // remainder is used directly as a frame index.
       for(int i = 1; i < 11; ++i)
           {
               if(coins[0] >= divideBy)
                   {
                       g.drawImage(images.moneyFrames[coins[0] % (divideBy*10) / divideBy], offset, 184, Graphics.TOP | Graphics.LEFT);
                       if((i > 0) && ((i % 3) == 0))
                           g.drawImage(images.moneyFrames[13], offset + 10, 192, Graphics.TOP | Graphics.LEFT);
                   }
               else
                   i = 100;
               offset -= 11;
               divideBy *= 10;
           }
  }

  public void paintSkillCells(Graphics graphics)
  {
       for(int i = 0; i < 12; ++i)
           {
               graphics.setColor(6098964);
               // Twelve cells, four per row, 36 pixels apart across and 20 pixels apart down; cell
               // i shows skill i.
               graphics.drawRect(34 + ((i % 4) * 36), 78 + ((i / 4) * 20), 20, 20);
               graphics.setColor(13540417);
               graphics.drawRect(35 + ((i % 4) * 36), 79 + ((i / 4) * 20), 18, 18);
               graphics.setColor(15721153);
               graphics.drawRect(36 + ((i % 4) * 36), 80 + ((i / 4) * 20), 16, 16);
               graphics.setColor(2625028);
               graphics.drawRect(36 + ((i % 4) * 36), 80 + ((i / 4) * 20), 15, 15);
               graphics.setColor(7162112);
               graphics.fillRect(37 + ((i % 4) * 36), 81 + ((i / 4) * 20), 15, 15);
               if(player.skillLevels[i] > 0)
                   {
                       // Skills with level above 0 get a fill at alpha 80 under their icon. Alpha
                       // goes back to 255 before the icon, so the 80 applies only to that fill.
                       // Cells of level-0 skills keep the plain fill.
                       setAlpha(80);
                       graphics.setColor(6098964);
                       graphics.fillRect(37 + ((i % 4) * 36), 81 + ((i / 4) * 20), 15, 15);
                       setAlpha(255);
                       drawSpriteFrame(graphics, images.skillImage, i, 36 + ((i % 4) * 36), 80 + ((i / 4) * 20));
                   }
           }
  }

  /**
   * Draws an 8 by 5 grid of 17-pixel cells (40 slots) whose top-left corner is at (x, y).
   * contents picks the tiles: 0 is seeds, 1 is the scrolled inventory, 2 is
   * shopStock of page cursorState[4], and 3 and 4 are shopStock[4] and shopStock[5].
   */
  public void drawGrid(int x, int y, int contents, Graphics g)
  {
       g.setColor(7162112);
       g.fillRect(x, y, 135, 84);
       g.setColor(0x000000);
       for(int i = 0; i < 8; ++i)
           g.drawLine(x + (i*17), y, x + (i*17), y + 84);
       for(int i = 0; i < 5; ++i)
           g.drawLine(x, y + (i*17), x + 133, y + (i*17));
       // The outer border colour depends on the top edge: grids whose top is at y 30 or less, as
       // on the panels, get one colour, and the main screen grid at y 36 gets the other.
       if(y <= 30)
           g.setColor(9199110);
       else
           g.setColor(14198089);
       // These lines sit one pixel left of and above the inner ones, giving each cell a two-tone
       // edge. The extra ninth and sixth lines close off the right and bottom.
       for(int i = 0; i < 9; ++i)
           g.drawLine(x - 1 + (i*17), y, x - 1 + (i*17), y + 84);
       for(int i = 0; i < 6; ++i)
           g.drawLine(x - 1, y - 1 + (i*17), x + 135, y - 1 + (i*17));
       switch(contents)
           {
               case 0:
                  for(int i = 0; i < 40; ++i)
                      if(seeds[i][0] >= 0)
                          {
                              // Eighteen ids share one seed image, e.g. id 40 draws seedFrames[2].
                              // Anchor 3 centres the image, so the +8 places it in the middle of
                              // the 16-pixel cell.
                              g.drawImage(images.seedFrames[seeds[i][0] / 18], x + 8 + (i % 8) * 17, y + 8 + (i / 8) * 17, Graphics.HCENTER | Graphics.VCENTER);
                          }
                  break;
               case 1:
                  // cursorState[3] counts 8-slot rows scrolled past, and the window always covers
                  // 40 slots (5 rows). A slot at or beyond 40 plus 8 per level of skillLevels[8]
                  // is drawn crossed out without being read, so inventory only needs that many
                  // entries.
                  for(int i = (cursorState[3] << 3); i < 40 + (cursorState[3] << 3); ++i)
                      {
                          if(i < 40 + (player.skillLevels[8] << 3))
                              {
                                  // The id range picks the image set. A negative id is an empty
                                  // slot. From 100 up it indexes itemFrames starting at 19. From
                                  // 80 to 99 it indexes iItemFrames. From 60 to 79 it indexes
                                  // itemFrames with five ids per frame, e.g. 72 gives frame 2.
                                  // Below 60 it is a frame of tile set 0.
                                  if(inventory[i][0] >= 0)
                                      {
                                          if(inventory[i][0] >= 100)
                                              g.drawImage(images.itemFrames[19 + inventory[i][0] - 100], x + 8 + (i % 8) * 17, y + 8 + ((i / 8) - cursorState[3]) * 17, Graphics.HCENTER | Graphics.VCENTER);
                                          else
                                          if(inventory[i][0] >= 80)
                                              g.drawImage(images.iItemFrames[inventory[i][0] - 80], x + 8 + (i % 8) * 17, y + 8 + ((i / 8) - cursorState[3]) * 17, Graphics.HCENTER | Graphics.VCENTER);
                                          else
                                          if(inventory[i][0] >= 60)
                                              g.drawImage(images.itemFrames[(inventory[i][0] - 60) / 5], x + 8 + (i % 8) * 17, y + 8 + ((i / 8) - cursorState[3]) * 17, Graphics.HCENTER | Graphics.VCENTER);
                                          else
                                              drawTileFrame(g, 0, inventory[i][0], x + 8 + (i % 8) * 17, y + 8 + ((i / 8) - cursorState[3]) * 17, 3);
                                      }
                              }
                          else
                              {
                                  // slot not yet unlocked: crossed out
                                  g.setColor(12292683);
                                  // Fills 16 by 16 inside the 17-pixel cell, leaving the grid line
                                  // visible. The two lines cross it corner to corner.
                                  g.fillRect(x + (i % 8) * 17, y + ((i / 8) - cursorState[3]) * 17, 16, 16);
                                  g.setColor(11174202);
                                  g.drawLine(x + (i % 8) * 17 + 1, y + ((i / 8) - cursorState[3]) * 17 + 1, x + (i % 8) * 17 + 14, y + ((i / 8) - cursorState[3]) * 17 + 14);
                                  g.drawLine(x + (i % 8) * 17 + 1, y + ((i / 8) - cursorState[3]) * 17 + 15, x + (i % 8) * 17 + 14, y + ((i / 8) - cursorState[3]) * 17 + 1);
                              }
                      }
                  break;
               case 2:
                  for(int i = 0; i < 40; ++i)
                      if(shopStock[cursorState[4]][i][0] >= 0)
                          {
                              g.drawImage(images.seedFrames[shopStock[cursorState[4]][i][0] / 18], x + 8 + (i % 8) * 17, y + 8 + (i / 8) * 17, Graphics.HCENTER | Graphics.VCENTER);
                          }
                  break;
               case 3:
                  for(int i = 0; i < 40; ++i)
                      if(shopStock[4][i][0] >= 0)
                          {
                              g.drawImage(images.itemFrames[(shopStock[4][i][0] - 60) / 5], x + 8 + (i % 8) * 17, y + 8 + (i / 8) * 17, Graphics.HCENTER | Graphics.VCENTER);
                          }
                  break;
               case 4:
                  for(int i = 0; i < 40; ++i)
                      if(shopStock[5][i][0] >= 0)
                          {
                              drawTileFrame(g, 0, shopStock[5][i][0], x + 8 + (i % 8) * 17, y + 8 + (i / 8) * 17, 3);
                          }
                  break;
               default:
                  break;
           }
  }

	public void markVisible(int col, int row, int dx, int dy, int kind) {
		if (col < 0 || col >= mapWidth || row < 0 || row >= mapHeight)
			return;
		// The cell above is always queued. The bounds check above covers only the centre cell;
		// addVisibleCell checks each neighbour again.
		addVisibleCell(col, row - 1);
		addVisibleCell(col, row);
		if (kind == 0) {
			addVisibleCell(col + 1, row - 1);
			addVisibleCell(col - 1, row - 1);
			if (dx > 0)
				addVisibleCell(col + 1, row);
			else if (dx < 0)
				addVisibleCell(col - 1, row);
			else if (dy > 0)
				addVisibleCell(col, row + 1);
			else if (dy < 0)
				addVisibleCell(col, row - 2);
			if (player.state == 5) {
				addVisibleCell(col - 1, row);
				addVisibleCell(col - 2, row);
			}
		} else if (petManager.facing > 1) {
			if (petManager.facing == 3) {
				addVisibleCell(col - 1, row);
				addVisibleCell(col - 1, row - 1);
			} else if (petManager.facing == 2) {
				addVisibleCell(col + 1, row);
				addVisibleCell(col + 1, row - 1);
			}
		}
	}

	void addVisibleCell(int col, int row) {
		if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight)
			return;
		// A cell already queued on the layer being tested ends the call. Setting layer to 2 stops
		// the loop once one layer is queued. The byte casts need col and row to stay at or below
		// 127.
		for (int layer = 0; layer < 2; layer++) {
			for (int k = 0; k < visibleCellCount; k++)
				if (visibleCells[k][0] == col && visibleCells[k][1] == row && visibleCells[k][2] == layer)
					return;
			// only the first layer whose tile has bit 1 set is queued
			if (cellLayers[col][row][layer] >= 0 && ((tileData[cellLayers[col][row][layer]] >> 1) & 1) == 1) {
				visibleCells[visibleCellCount][0] = (byte) col;
				visibleCells[visibleCellCount][1] = (byte) row;
				visibleCells[visibleCellCount][2] = (byte) layer;
				visibleCellCount++;
				layer = 2;
			}
		}
	}

	public void drawVisibleCells(Graphics graphics) {
		setAlpha(150);
		for (int k = 0; k < visibleCellCount; k++)
			for (int layer = 0; layer < 2; layer++) {
				// Only the layer that addVisibleCell queued for the cell is drawn.
				if (layer != visibleCells[k][2])
					continue;
				// Drawn at alpha 150. The y position subtracts scrollY the way x subtracts
				// scrollX.
				drawSpriteFrame(graphics, images.objectImage, cellLayers[visibleCells[k][0]][visibleCells[k][1]][layer], originX + visibleCells[k][0] * tileSize - scrollX, originY + visibleCells[k][1] * tileSize - scrollY);
				// Restores the play-area clip after every sprite so the next one is not cut by a
				// clip left behind.
				graphics.setClip(originX, originY, clipWidth, clipHeight);
			}
		// Empties the queue, so cells must be queued again before each call.
		visibleCellCount = 0;
		setAlpha(255);
	}

	public void advanceClock(Graphics graphics) {
		if (cropCount > 0)
			updateCrops();
		if (markCount > 0)
			updateTileMarks();

		if (eventFlags[0] == 0) {
			// Four frames make one hour: 0, 15, 30 and 45, with 60 rolling over. The clock shows
			// these values as minutes.
			minute += 15;
			if (minute >= 60) {
				// hour runs from 0 to 23. When it wraps to 0, advanceDay runs first, so
				// drawDate shows the new date.
				hour = (hour + 1) % 24;
				if (eventFlags[14] > 0)
					eventFlags[14]--;
				if (hour == 0)
					advanceDay();
				drawDate(graphics);
				// At hours 0, 6, 12 and 18, the banner image for index hour / 6 (0 to 3) is loaded
				// and the banner restarts.
				if (hour % 6 == 0) {
					images.loadUpImage(hour / 6);
					bannerState[0] = 0;
				}
				lastHour = hour;
				// Every two hours the icon queue shifts one slot and modes[7] is refilled from
				// weatherSchedule. Each modes[2] value owns 12 entries. For example, modes[2] = 3 and hour =
				// 8 read index 2*12 + 4 + 2 = 30.
				if (hour % 2 == 0) {
					modes[5] = modes[3];
					modes[3] = modes[6];
					modes[6] = modes[7];
					modes[7] = weatherSchedule[(modes[2] - 1) * 12 + (hour / 2) + 2];
					if (petManager.skillId == 20 && modes[7] != 0 && randomInt(100) < 10)
						modes[7] = 0;
					if (petManager.skillId == 21 && modes[7] != 3 && randomInt(100) < 10)
						modes[7] = 3;
					setWeather(modes[3]);
				}
				minute = 0;
				if (eventFlags[30] == 0) {
					if (player.state != 9)
						if (eventFlags[11] < 49)
							eventFlags[11]++;
					if (eventFlags[11] == 15 && player.state != 9)
						pendingDialog = 133;
					if (eventFlags[11] == 24)
						pendingDialog = 356;
					if (eventFlags[11] >= 48)
						player.addVitals(-200, -220, 1);
					else if (eventFlags[11] >= 24)
						player.addVitals(-70, -80, 1);
				} else
					player.addVitals(-100, -150, 1);
				if (hour == 6) {
					if (modes[2] % 5 == 1) {
						npcManager.placeNpc(37, 50, 12, 16);
						if (currentMap == 50)
							cellLayers[13][16][0] = 100;
					}
					if (eventFlags[30] == 1) {
						eventFlags[0] = 1;
						npcManager.loadAnimation(108);
					}
				}
				npcManager.applyHourSchedule(hour);
				if (eventFlags[15] == 3 && hour == 18) {
					if (player.state == 4)
						redrawAroundPlayer();
					showDialog(4, 56, "");
				}
				if (hour == 18) {
					npcManager.resetNpc(62);
					npcManager.resetNpc(63);
				}
			}
			drawWeatherIcons(graphics);
		}

		updateClockTiming();
		if (player.state == 5 && player.animFrame[0] == 1) {
			player.addVitals(150, -500, 1);
			redrawRequested = true;
			if (player.vitals[0] >= 600) {
				player.animFrame[0] = 2;
				updateClockTiming();
			}
		}

		// On the last quarter of the hour, flags NPCs whose column 13 matches the coming hour.
		if (minute == 45 && npcManager.activeCount > 0)
			for (int idx = 0; idx < npcManager.activeCount; idx++)
				if (npcManager.activeNpcs[idx][0] >= 0 && npcManager.npcData[npcManager.activeNpcs[idx][0]][13] == (hour + 1) % 24 && npcManager.npcData[npcManager.activeNpcs[idx][0]][10] != currentMap && npcManager.npcData[npcManager.activeNpcs[idx][0]][19] == 0)
					npcManager.setNpcIcon(npcManager.activeNpcs[idx][0], 2, 2);
		for (int idx = 0; idx < npcManager.npcCount; idx++)
			if (npcManager.npcData[idx][22] >= 0 && npcManager.npcData[idx][23] >= 0) {
				// Column 23 counts down each frame. At zero, column 22 is cleared to -1.
				npcManager.npcData[idx][23]--;
				if (npcManager.npcData[idx][23] <= 0)
					npcManager.npcData[idx][22] = -1;
			}
		drawClock(graphics);
		player.actionHint = player.findActionHint();
	}

	public void advanceDay() {
		modes[2]++;
		if (eventFlags[6] == 1) {
			eventFlags[6] = 0;
			npcManager.removeExtraTalk(6, 17);
			npcManager.addExtraTalk(6, 18);
		}
		// Past day 30 the index in modes[1] moves on and wraps at 4, carrying into modes[0].
		if (modes[2] >= 31) {
			modes[1]++;
			if (modes[1] >= 4) {
				modes[1] = 0;
				modes[0]++;
			}
			planSeason();
			eventFlags[21] = 1;
		}
		if (modes[0] >= 5)
			eventFlags[21] = 1;
		if (player.questProgress[1] < -2)
			player.questProgress[1]++;
		eventFlags[29] = eventFlags[28] = eventFlags[26] = eventFlags[15] = 0;
		byte[] row2 = npcManager.npcData[2];
		byte[] row8 = npcManager.npcData[8];
		byte[] row11 = npcManager.npcData[11];
		byte[] row23 = npcManager.npcData[23];
		byte[] row33 = npcManager.npcData[33];
		byte[] row44 = npcManager.npcData[44];
		byte[] row47 = npcManager.npcData[47];
		// Resets column 9 for these eight NPC rows at the start of each day.
		npcManager.npcData[55][9] = row47[9] = row44[9] = row33[9] = row23[9] = row11[9] = row8[9] = row2[9] = 0;
		gameMap.randomizeSpawns();
		petManager.updateLivestock();
		player.advanceRequests();
	}

	public void drawClock(Graphics graphics) {
		int shift = 0;
		int top = originY - 16;
		if (compactLayout)
			shift = 10;
		graphics.setColor(0);
		graphics.fillRect(hudOffset + shift + 59, top + 4, 33, 8);
		graphics.setColor(16777215);
		if (hour < 12)
			graphics.drawImage(images.stateFrames[10], hudOffset + shift + 59, top + 6, Graphics.TOP | Graphics.LEFT);
		else
			graphics.drawImage(images.stateFrames[11], hudOffset + shift + 59, top + 6, Graphics.TOP | Graphics.LEFT);
		graphics.fillRect(hudOffset + shift + 67, top + 11, 1, 1);
		graphics.fillRect(hudOffset + shift + 80, top + 6, 1, 1);
		graphics.fillRect(hudOffset + shift + 80, top + 10, 1, 1);
		// 12-hour display: the tens digit is drawn only for 10 and 11, and image 10 or 11 marks
		// the half of the day.
		if (hour % 12 >= 10)
			graphics.drawImage(images.stateFrames[hour % 12 / 10], hudOffset + shift + 69, top + 4, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(images.stateFrames[hour % 12 % 10], hudOffset + shift + 74, top + 4, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(images.stateFrames[minute / 10], hudOffset + shift + 83, top + 4, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(images.stateFrames[minute % 10], hudOffset + shift + 88, top + 4, Graphics.TOP | Graphics.LEFT);
		if (compactLayout)
			shift = 3;
		graphics.clipRect(hudOffset + shift + 5, top + 3, 48, 9);
		if (hour >= 6 && hour < 18) {
			graphics.drawImage(images.stateFrames[12], hudOffset + shift + 5, top + 3, Graphics.TOP | Graphics.LEFT);
			// Moves 4 px per hour plus 1 px per quarter (- binds tighter than <<), so 12 hours
			// cover the 48 px clip. For example, hour = 9 with minute = 30 gives 2 + 12 = 14.
			graphics.drawImage(images.stateFrames[14], (hudOffset + shift + 5 + minute / 15 + (hour - 6 << 2)), top + 3, Graphics.TOP | Graphics.HCENTER);
		} else {
			graphics.drawImage(images.stateFrames[13], hudOffset + shift + 5, top + 3, Graphics.TOP | Graphics.LEFT);
			if (hour >= 18)
				graphics.drawImage(images.stateFrames[15], (hudOffset + shift + 5 + minute / 15 + (hour - 18 << 2)), top + 3, Graphics.TOP | Graphics.HCENTER);
			else
				graphics.drawImage(images.stateFrames[15], (hudOffset + shift + 5 + minute / 15 + (hour + 6 << 2)), top + 3, Graphics.TOP | Graphics.HCENTER);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight + 48);
	}

	public void drawMoneyPanel(Graphics graphics) {
		int shift = 0;

		if (eventFlags[2] == 1 && player.hintOnOwnTile)
			return;
		if (compactLayout)
			shift = -3;
		graphics.setClip(hudX + 6 + shift, originY + clipHeight + 3, 115, 23);
		if (player.actionHint >= 0 && transition[3] <= 0 && transition[0] < 0 && player.state != 3 && currentMap == player.mapId && eventFlags[26] != 4) {
			graphics.setColor(5709312);
			graphics.fillRect(hudX + 25 + shift, originY + clipHeight + 3, 98, 23);
			graphics.setColor(222, 182, 82);
			graphics.fillRect(hudX + 6 + shift, originY + clipHeight + 8, 16, 16);
			graphics.drawImage(images.nowActFrames[player.actionHint], hudX + 6 + shift, originY + clipHeight + 8, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(16777215);
			if (player.actionHint == 4) {
				graphics.drawString(player.hintText, hudX + 26 + shift, originY + clipHeight + 7 + textOffsetY, Graphics.TOP | Graphics.LEFT);
				// The outline grows 15 px per level of skillLevels[3]. The fill is 3 px per unit
				// of modes[4].
				graphics.drawRect(hudX + 26 + shift, originY + clipHeight + 22, (player.skillLevels[3] + 1) * 15 + 1, 2);
				graphics.setColor(65535);
				graphics.fillRect(hudX + 27 + shift, originY + clipHeight + 23, modes[4] * 3, 1);
			} else if (player.actionHint == 9 && !player.hintText.equals("\u786e\u8ba4\u91d1\u989d")) {
				if (player.mapId < 3 && cropGrid[player.mapId][player.tileRow][player.tileCol] >= 0) {
					graphics.drawString(cropNames[crops[cropGrid[player.mapId][player.tileRow][player.tileCol]][1]], hudX + 26 + shift, originY + clipHeight + 5 + textOffsetY, Graphics.TOP | Graphics.LEFT);
					if (player.skillLevels[7] > 1) {
						graphics.setColor(16769024);
						graphics.fillRect(hudX + 27 + shift, originY + clipHeight + 22, crops[cropGrid[player.mapId][player.tileRow][player.tileCol]][3] / 111, 2);
						if (player.skillLevels[7] > 2) {
							graphics.setColor(6605042);
							graphics.fillRect(hudX + 27 + shift, originY + clipHeight + 24, crops[cropGrid[player.mapId][player.tileRow][player.tileCol]][5] / 111, 2);
						}
					}
				}
			} else
				graphics.drawString(player.hintText, hudX + 26 + shift, originY + clipHeight + 9 + textOffsetY, Graphics.TOP | Graphics.LEFT);
			if (player.actionHint == 3 && seeds[0][0] >= 0) {
				// Frame colour depends on which group of 18 tile ids seeds[0][0] falls in.
				if (seeds[0][0] >= 54)
					graphics.setColor(7319551);
				else if (seeds[0][0] >= 36)
					graphics.setColor(16733525);
				else if (seeds[0][0] >= 18)
					graphics.setColor(7394632);
				else
					graphics.setColor(15458944);
				graphics.drawRect(hudX + 78 + shift, originY + clipHeight + 7, 17, 17);
				drawTileFrame(graphics, 0, seeds[0][0], hudX + 86 + shift, originY + clipHeight + 9, 17);
			}
		} else if (player.state == 3 && player.currentTask[0] == 5 || eventFlags[26] == 4) {
			graphics.setColor(5709312);
			graphics.fillRect(hudX + 25 + shift, originY + clipHeight + 3, 98, 23);
			graphics.setColor(16777215);
			graphics.drawRect(hudX + 26 + shift, originY + clipHeight + 8, (player.skillLevels[3] + 1) * 15 + 1, 15);
			graphics.setColor(65535);
			graphics.fillRect(hudX + 27 + shift, originY + clipHeight + 9, modes[4] * 3, 14);
		} else {
			graphics.setColor(5709312);
			graphics.fillRect(hudX + 25 + shift, originY + clipHeight + 3, 98, 23);
			String moneyText = new StringBuffer().append(coins[0] + "").toString();
			// Commas are added from the largest group down. Each step cuts from the right, where
			// only digits remain. For example, 1234567 becomes "1,234567" and then "1,234,567".
			// Reversing the order would split across a comma already inserted.
			if (coins[0] >= 1000000000)
				moneyText = new StringBuffer().append(new StringBuffer().append(moneyText.substring(0, moneyText.length() - 9)).append(",").toString()).append(new StringBuffer().append(moneyText.substring(moneyText.length() - 9, moneyText.length())).append("").toString()).append("").toString();
			if (coins[0] >= 1000000)
				moneyText = new StringBuffer().append(new StringBuffer().append(moneyText.substring(0, moneyText.length() - 6)).append(",").toString()).append(new StringBuffer().append(moneyText.substring(moneyText.length() - 6, moneyText.length())).append("").toString()).append("").toString();
			if (coins[0] >= 1000)
				moneyText = new StringBuffer().append(new StringBuffer().append(moneyText.substring(0, moneyText.length() - 3)).append(",").toString()).append(new StringBuffer().append(moneyText.substring(moneyText.length() - 3, moneyText.length())).append("").toString()).append("").toString();
			graphics.setColor(222, 182, 82);
			graphics.fillRect(hudX + 6 + shift, originY + clipHeight + 8, 16, 16);
			graphics.drawImage(images.nowActFrames[10], hudX + 7 + shift, originY + clipHeight + 10, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(16777215);
			graphics.setFont(font);
			// Anchor 24 is TOP|RIGHT, so the amount is right-aligned at x + 115.
			graphics.drawString(moneyText, hudX + 115 + shift, originY + clipHeight + 10 + textOffsetY, Graphics.TOP | Graphics.RIGHT);
			graphics.setFont(font2);
		}
		graphics.setClip(0, 0, getWidth(), getHeight());
	}

	public void drawPopupMenu(Graphics graphics) {
		// -999 means no key is pending.
		if (pendingAction != -999)
			gameMap.handleKey(pendingAction);
		if (gameMap.popupImage != null) {
			int x = (getWidth() - gameMap.popupImage.getWidth()) / 2;
			int y = (getHeight() - gameMap.popupImage.getHeight()) / 2;
			graphics.drawImage(gameMap.popupImage, x, y, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(6098964);
			// Each option row is 18 px tall, starting 3 px inside the popup.
			graphics.fillRect(x + 3, y + 3 + gameMap.selectedIndex * 18, gameMap.popupImage.getWidth() - 6, 18);
			graphics.setColor(16777215);
			graphics.drawString(gameMap.optionLabels[gameMap.selectedIndex], x + gameMap.popupImage.getWidth() / 2, y + 2 + gameMap.selectedIndex * 18 + textOffsetY / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public void drawWeatherIcons(Graphics graphics) {
		int shift = 0;
		int top = originY - 16;
		if (compactLayout)
			shift = 10;
		// % binds tighter than <<. The strip shifts 2 px per quarter and 8 px on odd hours, so it
		// moves one 16 px icon per two hours. At each even hour the queue in advanceClock shifts
		// and the offset drops back to 0.
		int offset = (hour % 2 << 3) + (minute / 15 << 1);
		graphics.setClip(hudOffset + shift + 96, top + 1, 31, 14);
		graphics.drawImage(images.weaFrames[modes[3]], hudOffset + shift + 100 - offset, top + 2, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(images.weaFrames[modes[5]], (hudOffset + shift + 100 - offset - 16), top + 2, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(images.weaFrames[modes[6]], (hudOffset + shift + 100 - offset + 16), top + 2, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(images.weaFrames[modes[7]], (hudOffset + shift + 100 - offset + 32), top + 2, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, getWidth(), getHeight());
		graphics.drawImage(images.weaFrames[6], hudOffset + shift + 96, top + 1, Graphics.TOP | Graphics.LEFT);
		if (player.skillLevels[10] == 0)
			graphics.drawImage(images.weaFrames[5], hudOffset + shift + 114, top + 2, Graphics.TOP | Graphics.LEFT);
	}

	public void drawDate(Graphics graphics) {
		int shift = 0;
		int top = originY - 16;
		if (compactLayout)
			shift = 10;
		graphics.setColor(14333551);
		graphics.fillRect(hudOffset + shift + 128, top + 1, 35, 14);
		graphics.drawImage(images.stateFrames[16 + modes[1]], hudOffset + shift + 137, top + 2, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(3805184);
		graphics.drawString(new StringBuffer().append(modes[2] + "").toString(), hudOffset + shift + 160, top + 2 + textOffsetY, Graphics.TOP | Graphics.RIGHT);
	}

	public void drawBanner(Graphics graphics) {
		// bannerState[0] counts frames. Frames 0 and 1 use bannerOffsets[0] and bannerOffsets[1], frames 2 to 50
		// hold at bannerOffsets[2], and frame 51 uses bannerOffsets[3]. After that it is set to -2, and the
		// increment leaves it at -1, which stops the banner.
		if (bannerState[0] >= 0) {
			if (bannerState[0] <= 1)
				graphics.drawImage(images.upImage, originX + bannerOffsets[bannerState[0]], originY + 2, Graphics.TOP | Graphics.LEFT);
			else if (bannerState[0] <= 50)
				graphics.drawImage(images.upImage, originX + bannerOffsets[2], originY + 2, Graphics.TOP | Graphics.LEFT);
			else if (bannerState[0] == 51)
				graphics.drawImage(images.upImage, originX + bannerOffsets[3], originY + 2, Graphics.TOP | Graphics.LEFT);
			else
				bannerState[0] = -2;
			bannerState[0]++;
		}
		if (bannerState[1] >= 0) {
			// Three phases: 0 reveals titleFrames[6] by 7 px per frame, 1 holds for 40 frames, and
			// 2 hides it again. The frames are then released, and bannerState[1] = -1 keeps this
			// switch from touching them again.
			switch (bannerState[1]) {
			case 0:
				graphics.drawImage(images.titleFrames[0], originX + screenWidth - 16 - bannerState[2], originY + 2, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(images.titleFrames[1], originX + screenWidth - 10, originY + 2, Graphics.TOP | Graphics.LEFT);
				if (bannerState[2] > 0) {
					graphics.setClip(originX + screenWidth - 10 - bannerState[2], originY + 2, bannerState[2], 21);
					graphics.drawImage(images.titleFrames[6], originX + screenWidth - 10 - bannerState[2], originY + 2, Graphics.TOP | Graphics.LEFT);
					graphics.setClip(0, 0, screenWidth, screenHeight + 48);
				}
				if (bannerState[2] < images.titleFrames[6].getWidth())
					bannerState[2] += 7;
				else {
					bannerState[1] = 1;
					bannerState[2] = 0;
				}
				break;
			case 1:
				graphics.drawImage(images.titleFrames[0], originX + screenWidth - 16 - images.titleFrames[6].getWidth(), originY + 2, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(images.titleFrames[6], originX + screenWidth - 10 - images.titleFrames[6].getWidth(), originY + 2, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(images.titleFrames[1], originX + screenWidth - 10, originY + 2, Graphics.TOP | Graphics.LEFT);
				bannerState[2]++;
				if (bannerState[2] >= 40) {
					bannerState[1] = 2;
					bannerState[2] = images.titleFrames[6].getWidth();
				}
				break;
			case 2:
				graphics.drawImage(images.titleFrames[0], originX + screenWidth - 16 - bannerState[2], originY + 2, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(images.titleFrames[1], originX + screenWidth - 10, originY + 2, Graphics.TOP | Graphics.LEFT);
				if (bannerState[2] > 0) {
					graphics.setClip(originX + screenWidth - 10 - bannerState[2], originY + 2, bannerState[2], 21);
					graphics.drawImage(images.titleFrames[6], originX + screenWidth - 10 - bannerState[2], originY + 2, Graphics.TOP | Graphics.LEFT);
					graphics.setClip(0, 0, screenWidth, screenHeight + 48);
				}
				bannerState[2] -= 7;
				if (bannerState[2] < 0) {
					bannerState[1] = -1;
					images.titleFrames = null;
				}
				break;
			}
		}
	}
	boolean redrawNeeded;
	boolean inputLocked;

    static final byte borderWidth = 16;
    int spacing;
    byte modeFlag;
    int frameIndex;
    String[] textLines;

    public void updateCrops() {
        for (int i = 0; i < this.cropCount; i++) {
            short plantType = this.crops[i][1];
            int skillId = petManager.skillId;
            // With skill 18, slot 8 rises by one with a chance of 4 in 101 (randomInt(100) <= 3),
            // and never past 99.
            if (skillId == 18 && crops[i][8] < 99 && randomInt(100) <= 3) {
                crops[i][8]++;
            }
            if (this.crops[i][2] >= 0 && this.crops[i][2] < 5) {
                // Slot 8 must be nonzero, or this integer division throws ArithmeticException. The
                // bonus shrinks as slot 8 grows. Base 50 with slot 8 = 20 gives 50 + 5000/20/100 =
                // 52, and with slot 8 = 1 it gives 100.
                int growth = this.cropStats[plantType][this.crops[i][2]]
                        + this.cropStats[plantType][this.crops[i][2]] * 100 / this.crops[i][8] / 100;
                if (petManager.skillId >= 15 && petManager.skillId <= 17) {
                    // Skills 15 to 17 add 20, 40 or 60 percent. Growth 52 with skill 16 becomes 52
                    // + 2080/100 = 72.
                    growth += growth * (20 * (petManager.skillId - 14)) / 100;
                }
                // Progress gains twice the growth each update, then modes[3] adds 30, 10 or 50, or
                // takes 20. A stage ends when progress reaches 10000.
                this.crops[i][3] += growth << 1;
                switch (this.modes[3]) {
                    case 0: {
                        crops[i][3] += 30;
                        break;
                    }
                    case 1: {
                        crops[i][3] += 10;
                        break;
                    }
                    case 3: {
                        crops[i][3] += 50;
                        break;
                    }
                    case 4: {
                        crops[i][3] -= 20;
                        break;
                    }
                }
                // The stage advances only while the player is not on this tile in state 3.
                // Otherwise progress stays at or above 10000 and the stage advances on a later
                // update.
                if (this.crops[i][3] >= 10000
                        && (this.player.tileRow != this.crops[i][6] || this.player.tileCol != this.crops[i][7]
                        || this.player.state != 3)) {
                    this.crops[i][3] = 0;
                    this.crops[i][2]++;
                    // Only the loaded map (currentMap) has its tile refreshed through the player.
                    // Rows for other maps change no tile here.
                    if (this.currentMap == this.crops[i][0]) {
                        this.player.setTile(this.crops[i][6], this.crops[i][7],
                                this.cellIds[this.crops[i][6]][this.crops[i][7]]);
                    }
                }
            }
            if (this.crops[i][2] >= 0) {
                // Stage 5 and above skip the cell check and add a flat 20 to slot 4; the
                // adjustments below still apply.
                if (this.crops[i][2] >= 5) {
                    this.crops[i][4] += 20;
                } else {
                    // && binds tighter than ||. The loaded map reads cellIds, and any other map
                    // reads gameMap.maps for the row's map. A cell value of 100 raises slot 4:
                    // less while player.state is 9, more as slot 8 grows.
                    if (this.currentMap == this.crops[i][0]
                            && this.cellIds[this.crops[i][6]][this.crops[i][7]] == 100
                            || (this.currentMap != this.crops[i][0]
                            && this.gameMap.maps[this.crops[i][0]][this.crops[i][6]][this.crops[i][7]] == 100)) {
                        if (this.player.state == 9) {
                            switch (this.modes[3]) {
                                case 0: {
                                    this.crops[i][4] += 20 + this.crops[i][8] / 3;
                                    break;
                                }
                                case 1: {
                                    this.crops[i][4] += 15 + this.crops[i][8] / 3;
                                    break;
                                }
                                case 2: {
                                    this.crops[i][4] += 10 + this.crops[i][8] / 3;
                                    break;
                                }
                                case 4: {
                                    this.crops[i][4] += 5 + this.crops[i][8] / 3;
                                    break;
                                }
                            }
                        } else {
                            switch (this.modes[3]) {
                                case 0: {
                                    this.crops[i][4] += 50 + this.crops[i][8] / 2;
                                    break;
                                }
                                case 1: {
                                    this.crops[i][4] += 40 + this.crops[i][8] / 2;
                                    break;
                                }
                                case 2: {
                                    this.crops[i][4] += 30 + this.crops[i][8] / 2;
                                    break;
                                }
                                case 4: {
                                    this.crops[i][4] += 20 + this.crops[i][8] / 2;
                                    break;
                                }
                            }

                        }
                    }
                }
                if (this.cellIds[this.crops[i][6]][this.crops[i][7]] == 101) {
                    this.crops[i][4] -= 10;
                }
                switch (this.modes[3]) {
                    case 3: {
                        this.crops[i][4] -= 20;
                        break;
                    }
                    case 4: {
                        this.crops[i][4] += 20;
                        break;
                    }
                }
                if (petManager.skillId == 19) {
                    this.crops[i][4] -= 20;
                }
                // Types below 54 are split by 18. type / 18 is compared with the row's map and
                // type % 18 / 4 with modes[1]. Type 40 gives 2 and 1, and each mismatch adds 60 or
                // 15 to slot 4.
                if (this.crops[i][1] < 54) {
                    if (this.crops[i][0] != this.crops[i][1] / 18) {
                        this.crops[i][4] += 60;
                    }
                    if (this.crops[i][1] % 18 / 4 != this.modes[1]) {
                        this.crops[i][4] += 15;
                    }
                }
                // Clamped so the reductions above never leave slot 4 negative.
                if (this.crops[i][4] < 0) {
                    this.crops[i][4] = 0;
                }
                // Slot 4 at 10000 sets the stage to -1, which stops the stage and slot 4 updates
                // for this row. Slot 5 is still processed below.
                if (this.crops[i][4] >= 10000
                        && (this.player.tileRow != this.crops[i][6]
                        || this.player.tileCol != this.crops[i][7] || this.player.state != 3)) {
                    this.crops[i][2] = -1;
                    if (this.currentMap == this.crops[i][0]) {
                        this.player.setTile(this.crops[i][6], this.crops[i][7],
                                this.cellIds[this.crops[i][6]][this.crops[i][7]]);
                    }
                }
            }
            // Modes 3 and 4 fill slot 5 by 500 or 200, capped at 10000, and turn cell 100 into 101
            // unless the player stands there in state 3.
            if (this.crops[i][2] >= 0 && (this.modes[3] == 3 || this.modes[3] == 4)) {
                if (this.modes[3] == 3) {
                    this.crops[i][5] += 500;
                } else {
                    this.crops[i][5] += 200;
                }
                if (this.crops[i][5] >= 10000) {
                    this.crops[i][5] = 10000;
                }
                if ((this.gameMap.maps[this.crops[i][0]][this.crops[i][6]][this.crops[i][7]] == 100
                        || this.cellIds[this.crops[i][6]][this.crops[i][7]] == 100)
                        && (this.player.tileRow != this.crops[i][6]
                        || this.player.tileCol != this.crops[i][7] || this.player.state != 3)) {
                    if (this.currentMap == this.crops[i][0]) {
                        this.player.setTile(this.crops[i][6], this.crops[i][7], 101);
                    } else {
                        this.gameMap.maps[this.crops[i][0]][this.crops[i][6]][this.crops[i][7]] = 101;
                    }
                }
            }
            // Slot 5 drains only in modes below 3. The drain is the type's rate from cropStats
            // column 5, halved before hour 8, plus 40 in mode 0 or 20 in mode 1. At or below 0 the
            // cell returns to 100.
            if (this.crops[i][5] > 0) {
                if (this.modes[3] < 3) {
                    if (this.hour < 8) {
                        this.crops[i][5] -= this.cropStats[plantType][5] / 2;
                    } else {
                        this.crops[i][5] -= this.cropStats[plantType][5];
                    }
                    switch (this.modes[3]) {
                        case 0: {
                            this.crops[i][5] -= 40;
                            break;
                        }
                        case 1: {
                            this.crops[i][5] -= 20;
                            break;
                        }
                    }
                }
                if (this.crops[i][5] <= 0
                        && (this.player.tileRow != this.crops[i][6]
                        || this.player.tileCol != this.crops[i][7] || this.player.state != 3)) {
                    if (this.currentMap == this.crops[i][0]) {
                        this.player.setTile(this.crops[i][6], this.crops[i][7], 100);
                    } else {
                        this.gameMap.maps[this.crops[i][0]][this.crops[i][6]][this.crops[i][7]] = 100;
                    }
                }
            }
        }
    }

    public void updateTileMarks() {
        for (int i = 0; i < this.markCount; ++i) {
            // The countdown in slot 2 pauses while the player stands on this tile in state 3.
            if (this.player.tileRow != this.tileMarks[i][3] || this.player.tileCol != this.tileMarks[i][4]
                    || this.player.state != 3) {
                --this.tileMarks[i][2];
            }
            // This applies to stage 0 only. Outside modes 3 and 4, slot 5 counts down and cell 101
            // returns to 100 at zero. In those modes cell 100 becomes 101 and slot 5 gains 2 in
            // mode 3 or 1 in mode 4, capped at 80.
            if (this.tileMarks[i][1] == 0) {
                if (this.modes[3] != 3 && this.modes[3] != 4) {
                    if (this.tileMarks[i][5] > 0) {
                        --this.tileMarks[i][5];
                    }
                    if ((this.gameMap.maps[this.tileMarks[i][0]][this.tileMarks[i][3]][this.tileMarks[i][4]] == 101
                            || this.cellIds[this.tileMarks[i][3]][this.tileMarks[i][4]] == 101)
                            && this.tileMarks[i][5] <= 0) {
                        if (this.currentMap == this.tileMarks[i][0]) {
                            this.player.setTile(this.tileMarks[i][3], this.tileMarks[i][4], 100);
                        } else {
                            this.gameMap.maps[this.tileMarks[i][0]][this.tileMarks[i][3]][this.tileMarks[i][4]] = 100;
                        }
                    }
                } else {
                    if (this.gameMap.maps[this.tileMarks[i][0]][this.tileMarks[i][3]][this.tileMarks[i][4]] == 100
                            || this.cellIds[this.tileMarks[i][3]][this.tileMarks[i][4]] == 100) {
                        if (this.currentMap == this.tileMarks[i][0]) {
                            this.player.setTile(this.tileMarks[i][3], this.tileMarks[i][4], 101);
                        } else {
                            this.gameMap.maps[this.tileMarks[i][0]][this.tileMarks[i][3]][this.tileMarks[i][4]] = 101;
                        }
                    }
                    this.tileMarks[i][5] += 5 - this.modes[3];
                    if (this.tileMarks[i][5] >= 80) {
                        this.tileMarks[i][5] = 80;
                    }
                }
            }
            // On expiry the stage advances, slot 5 resets and the countdown restarts at 288. Stage
            // 1 clears the cell to 0, and later stages get a random tile: 1..3 on maps 0 and 1,
            // 2..4 elsewhere.
            if (this.tileMarks[i][2] <= 0) {
                ++this.tileMarks[i][1];
                this.tileMarks[i][5] = 0;
                if (this.tileMarks[i][0] == this.currentMap) {
                    if (this.tileMarks[i][1] == 1) {
                        this.player.setTile(this.tileMarks[i][3], this.tileMarks[i][4], 0);
                    } else if (this.tileMarks[i][0] <= 1) {
                        this.player.setTile(this.tileMarks[i][3], this.tileMarks[i][4], 1 + this.randomInt(2));
                    } else {
                        this.player.setTile(this.tileMarks[i][3], this.tileMarks[i][4], 2 + this.randomInt(2));
                    }
                } else if (this.tileMarks[i][1] == 1) {
                    this.gameMap.maps[this.tileMarks[i][0]][this.tileMarks[i][3]][this.tileMarks[i][4]] = 0;
                } else if (this.tileMarks[i][0] <= 1) {
                    this.gameMap.maps[this.tileMarks[i][0]][this.tileMarks[i][3]][this.tileMarks[i][4]] = (byte) (1
                            + this.randomInt(2));
                } else {
                    this.gameMap.maps[this.tileMarks[i][0]][this.tileMarks[i][3]][this.tileMarks[i][4]] = (byte) (2
                            + this.randomInt(2));
                }
                this.tileMarks[i][2] = 288;
                // From stage 2 on, the entry is passed to removeMark.
                if (this.tileMarks[i][1] >= 2) {
                    this.player.removeMark(i, this.tileMarks[i][0]);
                    // Stepping i back makes the next pass read index i again after removeMark.
                    --i;
                }
            }
        }
    }

    public void handleKeyAction() {
        if (this.player.state == 4) {
            this.player.handleFishingKey(this.pendingAction);
            // -999 means no pending key. Each branch consumes the key this way so it is not
            // handled twice.
            this.pendingAction = -999;
            return;
        }
        // With eventFlags[26] == 4, movement is confined to rows 5 through 11. Key 14 interacts on row
        // 5 and sets rewards[10] on row 11.
        if (this.eventFlags[26] == 4) {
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
                        this.soundPlayer.play(6, false);
                    }
                }
            }
            this.pendingAction = -999;
            return;
        }
        // With eventFlags[28] == 4, the key must match rewards[7] (0 to 10, 1 to 11, 3 to 12, 2 to
        // 13). A match sets rewards[4] and rewards[13] to 1, and any other of those keys sets them
        // to 2. Only the first answer counts while rewards[4] is 0.
        if (this.eventFlags[28] == 4) {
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
                case Canvas.UP:
                case Canvas.KEY_NUM2: {
                    this.player.moveDirection(0);
                    break;
                }
                case Canvas.LEFT:
                case Canvas.KEY_NUM4: {
                    this.player.moveDirection(3);
                    break;
                }
                case Canvas.RIGHT:
                case Canvas.KEY_NUM6: {
                    this.player.moveDirection(2);
                    break;
                }
                case Canvas.DOWN:
                case Canvas.KEY_NUM8: {
                    this.player.moveDirection(1);
                    break;
                }
                case Canvas.FIRE:
                case Canvas.KEY_NUM5: {
                    this.player.interact();
                    this.pendingAction = -999;
                    break;
                }
                case LEFT_SOFT_KEY: {
                    if (this.gameStarted) {
                        this.showDialog(99, 26, "???");
                    } else {
                        // On map 59 this key is consumed without opening a screen.
                        if (this.currentMap == 59) {
                            this.pendingAction = -999;
                            return;
                        }
                        this.openScreen(0);
                    }
                    this.pendingAction = -999;
                    break;
                }
                // 42 is the star key code. It saves only before gameStarted is set.
                case Canvas.KEY_STAR: {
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
        gr.drawImage(this.worldImage, this.originX, this.originY, Graphics.TOP | Graphics.LEFT);
        this.hasResult = true;
        gr.setClip(0, 0, this.screenWidth, this.screenHeight + 48);
        this.drawTopBar(gr);
        if (this.state != 6) {
            this.drawBottomPanel(gr, true);
        }
    }

    public void drawTopBar(final Graphics gr) {
        gr.drawImage(this.topBarImage, this.originX, this.originY - 16, Graphics.TOP | Graphics.LEFT);
        this.drawClock(gr);
        this.drawDate(gr);
        this.drawWeatherIcons(gr);
        this.topBarDirty = false;
    }

    public void drawBottomPanel(final Graphics gr, final boolean markDrawn) {
        gr.drawImage(this.bottomPanelImage, this.originX, this.originY + this.clipHeight, Graphics.TOP | Graphics.LEFT);
        this.drawHealthBars(gr);
        if (redrawRequested) {
            this.redrawRequested = false;
        }
    }

    public void setAlpha(final int value) {
    }

    public void updateDarkness(final int hour, final boolean redraw) {
        final int previousLevel = this.darknessLevel;
        // Hours 21..23 are tested first, so they get 4 even though the later branches would give
        // -1. Hour 3 gives 2, hour 5 gives 4, hour 10 gives -1.
        if (this.hour >= 21 && this.hour < 24) {
            this.darknessLevel = 4;
        } else if (this.hour < 2) {
            this.darknessLevel = 1;
        } else if (this.hour < 4) {
            this.darknessLevel = 2;
        } else if (this.hour < 5) {
            this.darknessLevel = 1;
        } else if (this.hour < 6) {
            this.darknessLevel = 4;
        } else {
            this.darknessLevel = -1;
        }
        // The map is redrawn only when the value actually changed.
        if (redraw && previousLevel != this.darknessLevel) {
            this.drawMap();
        }
    }

    // Fills the pixel cache with black pixels of the given alpha.
    public void createOverlay(final int width, final int height, final int alpha) {
        // A new array is allocated on every call. Alpha goes in the top byte of ARGB, so alpha 150
        // gives 0x96000000, black at about 59 percent opacity.
        this.overlayPixels = new int[width * height];
        for (int i = 0; i < width * height; ++i) {
            this.overlayPixels[i] = (alpha << 24 | 0);
        }
    }

    public void renderOverlay(final Graphics gr, final int x, final int y, final int width, final int height) {
        // Overlays draw only for variant 4 or below. darknessLevel 1, 2 and 4 pick alpha 150, 200 or
        // 150, and 80; any other value draws none.
        if (this.gameMap.variant <= 4) {
            switch (this.darknessLevel) {
                case 1:
                    this.createOverlay(width, height, 150);
                    gr.drawRGB(this.overlayPixels, 0, width, x, y, width, height, true);
                    break;
                case 2:
                    if (this.currentMap < 10) {
                        this.createOverlay(width, height, 200);
                    } else {
                        this.createOverlay(width, height, 150);
                    }
                    gr.drawRGB(this.overlayPixels, 0, width, x, y, width, height, true);
                    break;
                case 4:
                    this.createOverlay(width, height, 80);
                    gr.drawRGB(this.overlayPixels, 0, width, x, y, width, height, true);
                    break;
            }
        }
        // Markers are drawn once and the count reset, so each must be queued again for the next
        // frame.
        if (this.markerCount > 0) {
            for (int i = 0; i < this.markerCount; ++i) {
                gr.drawImage(this.images.lightFrames[1], this.markerPositions[i][0], this.markerPositions[i][1], Graphics.TOP | Graphics.LEFT);
            }
            this.markerCount = 0;
        }
    }

    public void scrollMap(final int direction, final int dx, final int dy) {
        this.scrollX -= dx;
        this.scrollY -= dy;
        // The previous frame is shifted by dx, dy and copied back. The newly exposed edge comes
        // from the strip drawn below.
        this.backBufferGraphics.drawImage(this.worldImage, dx, dy, Graphics.TOP | Graphics.LEFT);
        this.worldGraphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        switch (direction) {

            case 2: {
                // The incoming strip is drawn once while stripOffset is 0, then slid in by stripOffset each
                // step. stripOffset must be back at 0 before the next scroll, as resetGame sets it.
                if (this.stripOffset == 0) {
                    for (int i = this.firstVisibleRow; i <= this.lastVisibleRow; ++i) {
                        // Column lastVisibleColumn + 1 lies past the right edge of the view and covers rows
                        // firstVisibleRow..lastVisibleRow.
                        this.drawCell(this.columnStripGraphics, this.lastVisibleColumn + 1, i, 0, (i - this.firstVisibleRow) * this.tileSize);
                    }
                    this.renderOverlay(this.columnStripGraphics, 0, 0, this.columnStripImage.getWidth(), this.columnStripImage.getHeight());
                }
                this.stripOffset += dx;
                this.worldGraphics.drawImage(this.columnStripImage, this.clipWidth + this.stripOffset, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 3: {
                if (this.stripOffset == 0) {
                    for (int i = this.firstVisibleRow; i <= this.lastVisibleRow; ++i) {
                        // Column firstVisibleColumn - 1 lies left of the view, so the strip enters from
                        // -tileSize.
                        this.drawCell(this.columnStripGraphics, this.firstVisibleColumn - 1, i, 0, (i - this.firstVisibleRow) * this.tileSize);
                    }
                    this.renderOverlay(this.columnStripGraphics, 0, 0, this.columnStripImage.getWidth(), this.columnStripImage.getHeight());
                }
                this.stripOffset += dx;
                this.worldGraphics.drawImage(this.columnStripImage, -this.tileSize + this.stripOffset, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 1: {
                if (this.stripOffset == 0) {
                    for (int i = this.firstVisibleColumn; i <= this.lastVisibleColumn; ++i) {
                        // Row lastVisibleRow + 1 lies below the view.
                        this.drawCell(this.rowStripGraphics, i, this.lastVisibleRow + 1, (i - this.firstVisibleColumn) * this.tileSize, 0);
                    }
                    this.renderOverlay(this.rowStripGraphics, 0, 0, this.rowStripImage.getWidth(), this.rowStripImage.getHeight());
                }
                this.stripOffset += dy;
                this.worldGraphics.drawImage(this.rowStripImage, 0, this.clipHeight + this.stripOffset, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 0: {
                if (this.stripOffset == 0) {
                    for (int i = this.firstVisibleColumn; i <= this.lastVisibleColumn; ++i) {
                        // Row firstVisibleRow - 1 lies above the view, so the strip enters from -tileSize.
                        this.drawCell(this.rowStripGraphics, i, this.firstVisibleRow - 1, (i - this.firstVisibleColumn) * this.tileSize, 0);
                    }
                    this.renderOverlay(this.rowStripGraphics, 0, 0, this.rowStripImage.getWidth(), this.rowStripImage.getHeight());
                }
                this.stripOffset += dy;
                this.worldGraphics.drawImage(this.rowStripImage, 0, -this.tileSize + this.stripOffset, Graphics.TOP | Graphics.LEFT);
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
        if (keyCode == LEFT_SOFT_KEY || keyCode == RIGHT_SOFT_KEY || this.getGameAction(keyCode) <= 0
                || keyCode >= 35) {
            this.pendingAction = keyCode;
        } else {
            this.pendingAction = this.getGameAction(keyCode);
        }
        this.keyPressState = 1;
        // While tutorialLesson is non-negative, every key except pound (35) is discarded outside
        // state 6.
        if (this.tutorialLesson >= 0 && this.pendingAction != Canvas.KEY_POUND && this.state != 6) {
            this.pendingAction = -999;
        }
        // Pound while tutorialLesson is 0..4 ends the sequence. It closes screen 10, restores state
        // 4, resets the player offsets and runs event 84.
        if (this.tutorialLesson >= 0 && this.tutorialLesson <= 4 && this.pendingAction == Canvas.KEY_POUND) {
            if (this.state == 10) {
                this.closeScreen();
            }
            if (this.player.state == 4) {
                this.redrawAroundPlayer();
            }
            this.transition[0] = -1;
            this.npcManager.optionsPending = 0;
            this.tutorialLesson = 10;
            this.tutorialLesson = -1;
            this.redrawRequested = true;
            this.topBarDirty = true;
            this.pendingAction = -999;
            this.player.colOffset = 0;
            this.player.rowOffset = 0;
            this.npcManager.runEvent(84);
            this.player.state = 0;
            // Event 84 has opened talk 14/30 over the current state; state 5 makes the talk below
            // return to play instead of to that talk.
            this.state = 5;
            if (this.currentMap != 60) {
                this.npcManager.loadAnimation(127);
            } else {
                this.showDialog(14, 30, "");
            }
        }
        // resetGame runs on pound only while eventFlags[2] is 1, and resetGame clears that flag.
        if (this.eventFlags[2] == 1 && this.pendingAction == Canvas.KEY_POUND) {
            this.resetGame();
        }
        if (this.initialized2) {
            if (this.isActionKey(12) || this.isActionKey(13)) {
                // cursorState[1] toggles between 0 and 1.
                this.cursorState[1] = (byte) ((this.cursorState[1] + 1) % 2);
            } else if (this.isActionKey(14)) {
                // Key 14 closes only when choice 1 is selected; the right soft key always closes.
                if (this.cursorState[1] != 0) {
                    this.initialized2 = false;
                }
            } else if (this.pendingAction == RIGHT_SOFT_KEY) {
                this.initialized2 = false;
            }
            this.pendingAction = -999;
            return;
        }
        if (this.active) {
            if (this.isActionKey(12) || this.isActionKey(13)) {
                this.cursorState[1] = (byte) ((this.cursorState[1] + 1) % 2);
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
                        this.topBarDirty = true;
                        this.redrawRequested = true;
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
            } else if (this.pendingAction == RIGHT_SOFT_KEY && this.bonus != 1) {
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
        // keyPressState is 1 only between a press and its release. The release drops a key not yet
        // consumed, and 3 keeps a second release from clearing again.
        if (this.keyPressState == 1) {
            this.pendingAction = -999;
            this.keyPressState = 3;
        }
        if (this.state == 16) {
            this.pendingAction = -999;
        }
    }

    public void releaseResources() {
        this.images.tileFrames = null;
        this.images.cropFrames = null;
        this.images.chFrames = null;
        this.images.spareFrames = null;
        this.images.upImage = null;
        this.images.titleFrames = null;
        this.images.lightFrames = null;
        this.images.skillImage = null;
        this.images.livestockFrames = null;
        this.images.miniFrames = null;
        this.player = null;
        this.gameMap = null;
        this.dialogImage = null;
        this.bottomPanelImage = null;
        this.topBarImage = null;
        this.innerPanelImage = null;
        this.columnStripImage = null;
        this.rowStripImage = null;
        this.backBuffer = null;
        this.worldImage = null;
        this.dialogGraphics = null;
        this.bottomPanelGraphics = null;
        this.topBarGraphics = null;
        this.letterPanelGraphics = null;
        this.columnStripGraphics = null;
        this.rowStripGraphics = null;
        this.backBufferGraphics = null;
        this.worldGraphics = null;
        // player and gameMap are null from here until set again, so any use of them in between throws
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
        this.npcManager.dialogOptions = null;
        // returnState keeps the state to return to after dialog state 6.
        this.returnState = this.state;
        this.state = 6;
        this.npcManager.affectionPopup[0] = 0;
        // specialId is 1-based. npcData[specialId - 1][9] is set to 1 before triggering, so the
        // affection trigger fires at most once per NPC.
        if (this.eventFlags[46] <= 1 && this.npcManager.isCandidateSpeaker(specialId) && this.npcManager.npcData[specialId - 1][9] <= 0) {
            this.npcManager.npcData[specialId - 1][9] = 1;
            this.npcManager.triggerAffection(specialId - 1);
        }
        // clockTiming[0] drops by one per dialog. As a byte it wraps from -128 to 127.
        --this.clockTiming[0];
        this.npcManager.loadTalk(specialId, textId, text);
        this.redrawRequested = true;
    }

    public void showInfo(final int spot, final String dialogText, final String dialogOptions) {
        this.npcManager.dialogOptions = null;
        this.returnState = this.state;
        this.state = 6;
        this.npcManager.pendingPopup = -1;
        this.npcManager.optionsPending = 0;
        this.npcManager.dialogText = dialogText;
        this.npcManager.dialogOptions = dialogOptions;
        this.npcManager.dialogState = new int[9];
        this.npcManager.dialogState[0] = 0;
        this.npcManager.dialogState[3] = 0;
        this.npcManager.dialogState[7] = spot;
        this.npcManager.pendingScreenNpc = -1;
        this.npcManager.buildNameTag(spot, "");
        this.player.setIcon(spot - 1, 0);
        this.redrawRequested = true;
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

    public void showNotice(final String text, final int soundOffset) {
        this.noticeText = text;
        // The notice lasts 20 ticks. The sound id is 9 plus soundOffset.
        this.messageTimer = 20;
        this.soundPlayer.play(9 + soundOffset, false);
    }

    public void plantSeed(final int cost) {
        final int emptySlot = this.player.findEmptySeedSlot();
        // The seed goes into the first empty deck slot, the cost is deducted and the source is
        // marked -1. With no empty slot, only the notice plays and no coins are taken.
        if (emptySlot >= 0) {
            this.seeds[emptySlot][0] = this.shopStock[this.cursorState[4]][this.cursorState[2]][0];
            this.seeds[emptySlot][1] = this.shopStock[this.cursorState[4]][this.cursorState[2]][1];
            this.coins[0] -= cost;
            this.shopStock[this.cursorState[4]][this.cursorState[2]][0] = -1;
        } else {
            this.showNotice("\u79cd\u5b50\u6570\u91cf\u5df2\u6ee1.", 0);
        }
    }

    public void resetGame() {
        // State 5 with stripOffset 0 and pendingAction cleared means the first update after a reset
        // starts from a fresh scroll and no stale key.
        this.state = 5;
        this.npcManager.dialogOptions = null;
        this.npcManager.animationScript = null;
        this.npcManager.optionsPending = 0;
        this.npcManager.placeNpc(0, -1, 0, 0);
        this.npcManager.placeNpc(1, -1, 0, 0);
        this.npcManager.resetNpcPosition(2);
        this.npcManager.resetNpcPosition(3);
        this.npcManager.resetNpcPosition(4);
        this.npcManager.resetNpcPosition(5);
        this.npcManager.resetNpcPosition(18);
        this.npcManager.resetNpcPosition(19);
        this.npcManager.resetNpcPosition(20);
        this.eventFlags[2] = 0;
        this.npcManager.runEvent(15);
        this.npcManager.runEvent(16);
        this.pendingAction = -999;
        this.transition[0] = -1;
        this.transition[3] = 0;
        this.npcManager.activateMap(this.currentMap);
        this.curtainTick = -1;
        this.topBarDirty = true;
        this.player.colOffset = 0;
        this.player.rowOffset = 0;
        this.player.actionHint = this.player.findActionHint();
        this.player.state = 0;
        this.stripOffset = 0;
        this.npcManager.portraitImage = null;
    }
	private final byte[] rc4State = new byte[256];
	private int rc4I;
	private int rc4J;

	public GameCanvas(MIDlet parent, int gameMode) {
		frameDelay = 64;
		budget = 2048L;
		elapsedTime = 0L;
		midlet2 = parent;

		loadResources();

		setFullScreenMode(true);
		Display.getDisplay(midlet2).setCurrent(this);
	}

	private static int readInt(byte[] data, int offset) {
		return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16
				| (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
	}

	// Layout: mode byte, 7 header bytes, then the encrypted body whose last 20 bytes are a digest
	// over the header and the rest of the body.
	private byte[] unpack(byte[] key, byte[] data) {
		int length = data.length;

		// 36 is the smallest valid input: 8 header bytes, the 4-byte size and 4-byte flag, and the
		// 20-byte digest.
		if (length < 36 || data[0] != cipherMode) {
			throw new IllegalArgumentException();
		}

		shaReset();
		shaUpdate(data, 1, 7);
		shaUpdate(key, 0, key.length);
		rc4Init(shaDigest());

		byte[] decrypted = new byte[length - 8];
		rc4Crypt(data, 8, decrypted, 0, decrypted.length);

		shaReset();
		shaUpdate(data, 0, 8);
		shaUpdate(decrypted, 0, decrypted.length - 20);

		byte[] hash = shaDigest();
		for (int i = 0; i < 20; i++) {
			// Decrypted offset length - 28 is decrypted.length - 20, so this compares the last 20
			// bytes of the decrypted body against the digest.
			if (hash[i] != decrypted[(length - 28) + i]) {
				throw new IllegalArgumentException();
			}
		}

		int size = readInt(decrypted, 0);
		int flag = readInt(decrypted, 4);
		byte[] output = new byte[size];

		switch (flag) {
		case -1:
			// Payload runs from offset 8 to the digest, e.g. length 136 gives 100 bytes; a size
			// below length - 36 makes arraycopy throw.
			System.arraycopy(decrypted, 8, output, 0, length - 36);
			return output;
		default:
			throw new IllegalArgumentException();
		}
	}

	private byte[] decryptData() {
		try {
			byte[] key = new byte[16];

			System.arraycopy(decodeString("18847>64").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeString("29df>>c5").getBytes(), 0, key, 8, 8);

			byte[] decrypted = unpack(key, data);
			return decrypted;
		} catch (Exception e) {
			return null;
		}
	}

	private void clearState() {
	}

	private void loadResources() {
		try {
			data = decryptData();

			// Each entry is the decimal text of a big-endian int at offset 4 * idx; a null data
			// array lands in the catch and destroys the midlet2.
			for (int i = 0, idx = 0; idx < decodedStrings.length; idx++) {
				decodedStrings[idx] = (new StringBuffer())
						.append("")
						.append((data[i] & 0xFF) << 24
								| (data[i + 1] & 0xFF) << 16
								| (data[i + 2] & 0xFF) << 8 | data[i + 3]
								& 0xFF).toString();
				i += 4;
			}

			// The image starts at offset 80, so the int table read above holds at most 20 entries.
			splashImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			
			if (splashImage == null) {
				midlet2.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			midlet2.notifyDestroyed();
		}
	}

	/**
	 * Anchor 20 is TOP | LEFT; black copies at four one-pixel offsets outline the white text.
	 */
	private static final void DrawEffect(Graphics g, String s, int i, int y) {
		g.setColor(0);
		g.drawString(s, i, y - 1, 20);
		g.drawString(s, i - 1, y, 20);
		g.drawString(s, i + 1, y, 20);
		g.drawString(s, i, y + 1, 20);
		g.setColor(0xffffff);
		g.drawString(s, i, y, 20);
	}

	public void startGame() throws Exception {
		((Midlet) midlet2).pauseGame();
		((Midlet) midlet2).resumeGame();
	}

	public void startThread() {
		(new Thread(this)).start();
	}

	public static boolean hashMismatch17() {
		// elapsedTime is reset to 0 by the constructor, so the hash must equal the stored value
		// exactly.
		return expectedHash17 != hashString(decodedStrings[17]) - elapsedTime;
	}

	public static boolean hashMismatch2() {
		return expectedHash2 != hashString(decodedStrings[2]) - elapsedTime;
	}

	public static boolean hashMismatch7() {
		return expectedHash7 != hashString(decodedStrings[7]) - elapsedTime;
	}
    byte subState;
    byte[] dataA;
    String statusText;
    private long timestamp;
    // SHA-1 chaining values, bit count and pending block
    private int shaH0;
    private int shaH1;
    private int shaH2;
    private int shaH3;
    private int shaH4;
    private long shaBitCount;
    private int shaBufferLength;
    private byte[] shaBuffer;
    private int[] shaWords;

    // ---- Integer byte extraction: returns the n-th byte of v (n = 0..3) ----

    public int extractByte(int v, int n) {
        // Any n outside 0..3 yields 0. For v = 0x12345678 and n = 1 the result is 0x56.
        switch (n) {
            case 0:
                return v & 0xFF;
            case 1:
                return (v >> 8) & 0xFF;
            case 2:
                return (v >> 16) & 0xFF;
            case 3:
                return (v >> 24) & 0xFF;
            default:
                return 0;
        }
    }

    // ================================================================
    // Save to the record store of the current slot
    // ================================================================

    public void saveToRecordStore(boolean notifyUser) {
        // While eventFlags[15] is 3, nothing is written, and the notice is shown only when notifyUser
        // is set.
        if (this.eventFlags[15] == 3) {
            if (notifyUser) {
                this.showNotice("不能储存.", 0);
            }
            return;
        }

        // Compute checksums in checkCodes
        int[] checkCodes = new int[22];
        // Each term must match one write below, in the same order, or the last writes overflow
        // saveBuf or leave trailing zeros. For example, 20000 is 100 crops rows of 100
        // shorts, 12000 is 100 tileMarks rows of 60 shorts, and 15 * 14 << 2 is 15 petManager units of
        // 14 ints.
        int totalSize = this.eventFlags.length
                + this.modes.length
                + (this.shortData.length << 1)
                + (this.coins.length << 2)
                + 4 + 4 + 4
                + this.weatherSchedule.length
                + 4 + 20000
                + (this.gameMap.mapCount * 20 * 20 << 1)
                + 4 + 4 + 4
                + this.player.skillLevels.length
                + this.npcManager.npcCount * 24
                + 4 + 1
                + (15 * 14 << 2)
                + this.clockTiming.length
                + (72 << 1)
                + 82 + 480 + 45
                + this.player.questProgress.length
                + 4 + 4 + 8 + 12000
                + 4
                + this.gameMap.mapCount * 20 * 20
                + 4 + 4 + 4 + 60 + 30
                + (checkCodes.length << 2);

        // Each code is one byte of a coin value times a fixed factor, and the load divides it back
        // out. With coins[4] = 0x00120000, byte 2 is 0x12 = 18, and 18 * 21 = 378 is stored. On
        // load, 378 / 21 gives 18 again. Keep each factor in step with its divisor in
        // loadFromRecordStore.
        checkCodes[0] = extractByte(this.coins[4], 2) * 21;
        checkCodes[1] = this.extractByte(this.coins[0], 0) * 7;
        checkCodes[2] = this.extractByte(this.coins[3], 0) * 73;
        checkCodes[3] = this.player.questProgress[0] * 219;
        checkCodes[4] = this.extractByte(this.coins[0], 0) * 17;
        checkCodes[5] = this.extractByte(this.coins[3], 3) * 7;
        checkCodes[6] = this.extractByte(this.coins[2], 1) * 11;
        checkCodes[7] = this.extractByte(this.coins[1], 1) * 13;
        checkCodes[8] = this.extractByte(this.coins[4], 3) * 71;
        checkCodes[9] = this.extractByte(this.coins[0], 1) * 3;
        checkCodes[10] = this.extractByte(this.coins[3], 2) * 14;
        checkCodes[11] = this.extractByte(this.coins[1], 3) * 12;
        checkCodes[12] = this.extractByte(this.coins[4], 1) * 14;
        checkCodes[13] = this.extractByte(this.coins[2], 2) * 21;
        checkCodes[14] = this.extractByte(this.coins[1], 0) * 5;
        checkCodes[15] = this.extractByte(this.coins[4], 0) * 9;
        checkCodes[16] = this.extractByte(this.coins[1], 2) * 7;
        checkCodes[17] = this.player.questProgress[0] * 713;
        checkCodes[18] = this.extractByte(this.coins[3], 1) * 21;
        checkCodes[19] = this.extractByte(this.coins[2], 0) << 2;
        checkCodes[20] = this.extractByte(this.coins[0], 2) * 6;
        checkCodes[21] = this.extractByte(this.coins[2], 3) * 34;

        byte[] saveBuf = new byte[totalSize];
        int offset = 0;

        // Save the current tilefield back to the board array slot
        if (this.currentMap < 50 && this.currentMap >= 0 && this.currentMap != 10) {
            for (int row = 0; row < 20; row++) {
                System.arraycopy(this.cellIds[row], 0,
                        this.gameMap.maps[this.currentMap][row], 0, 20);
            }
        }

        // The write order from here to the end is the file format. loadFromRecordStore reads it
        // field for field, so any change has to be made in both places.
        offset = this.writeBytes(this.eventFlags, saveBuf, offset);
        offset = this.writeBytes(this.modes, saveBuf, offset);
        offset = this.writeShorts(this.shortData, saveBuf, offset);
        offset = this.writeInts(this.coins, saveBuf, offset);
        offset = this.writeInt(this.currentMap, saveBuf, offset);
        offset = this.writeInt(this.hour, saveBuf, offset);
        offset = this.writeInt(this.minute, saveBuf, offset);
        offset = this.writeBytes(this.weatherSchedule, saveBuf, offset);
        offset = this.writeInt(this.cropCount, saveBuf, offset);
        for (int i = 0; i < 100; i++) {
            offset = this.writeShorts(this.crops[i], saveBuf, offset);
        }
        for (int i = 0; i < this.gameMap.mapCount; i++) {
            for (int j = 0; j < 20; j++) {
                offset = this.writeBytes(this.cropGrid[i][j], saveBuf, offset);
            }
        }
        for (int i = 0; i < this.gameMap.mapCount; i++) {
            for (int j = 0; j < 20; j++) {
                offset = this.writeBytes(this.gameMap.maps[i][j], saveBuf, offset);
            }
        }
        offset = this.writeInt(this.player.tileRow, saveBuf, offset);
        offset = this.writeInt(this.player.tileCol, saveBuf, offset);
        offset = this.writeInt(this.player.facing, saveBuf, offset);
        offset = this.writeBytes(this.player.skillLevels, saveBuf, offset);
        for (int i = 0; i < this.npcManager.npcCount; i++) {
            offset = this.writeBytes(this.npcManager.npcData[i], saveBuf, offset);
        }
        offset = this.writeInt(this.petManager.selected, saveBuf, offset);
        offset = this.writeByte(this.petManager.unitCount, saveBuf, offset);
        for (int i = 0; i < 15; i++) {
            offset = this.writeInts(this.petManager.units[i], saveBuf, offset);
        }
        offset = this.writeBytes(this.clockTiming, saveBuf, offset);
        for (int i = 0; i < 72; i++) {
            offset = this.writeBytes(this.inventory[i], saveBuf, offset);
        }
        for (int i = 0; i < 41; i++) {
            offset = this.writeBytes(this.seeds[i], saveBuf, offset);
        }
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 40; j++) {
                offset = this.writeBytes(this.shopStock[i][j], saveBuf, offset);
            }
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                offset = this.writeBytes(this.skillOffers[i][j], saveBuf, offset);
            }
        }
        offset = this.writeBytes(this.player.questProgress, saveBuf, offset);
        offset = this.writeInt(this.gameMap.itemId, saveBuf, offset);
        offset = this.writeInt(this.pendingDialog, saveBuf, offset);
        offset = this.writeInts(this.player.vitals, saveBuf, offset);
        for (int i = 0; i < 100; i++) {
            offset = this.writeShorts(this.tileMarks[i], saveBuf, offset);
        }
        offset = this.writeInt(this.markCount, saveBuf, offset);
        for (int i = 0; i < this.gameMap.mapCount; i++) {
            for (int j = 0; j < 20; j++) {
                offset = this.writeBytes(this.markGrid[i][j], saveBuf, offset);
            }
        }
        offset = this.writeInt(this.petManager.tileRow, saveBuf, offset);
        offset = this.writeInt(this.petManager.tileCol, saveBuf, offset);
        offset = this.writeInt(this.petManager.facing, saveBuf, offset);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                offset = this.writeBytes(this.petManager.livestock[i][j], saveBuf, offset);
            }
        }
        offset = this.writeBytes(this.visitorSchedule, saveBuf, offset);
        offset = this.writeInts(checkCodes, saveBuf, offset);

        RecordStore rs = null;
        try {
            // The load always reads record 1: a store that already has it is written over in place,
            // so a failed write keeps the old save, and a fresh store gets it as its first record.
            rs = RecordStore.openRecordStore("TF2_Save" + String.valueOf(this.saveSlot), true);
            if (rs.getNumRecords() >= 1) {
                rs.setRecord(1, saveBuf, 0, saveBuf.length);
            } else {
                rs.addRecord(saveBuf, 0, saveBuf.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception e2) {
            }
            if (notifyUser) {
                this.showNotice("储存失败", 0);
            }
            return;
        }

        if (notifyUser) {
            this.showNotice((this.saveSlot + 1) + "号位储存成功", 0);
        }
    }

    // ================================================================
    // Load from the record store of the given slot
    // ================================================================

    public void loadFromRecordStore(int slot) {
        byte[] loadBuf;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("TF2_Save" + String.valueOf(slot), false);
            loadBuf = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception e2) {
            }
            this.showNotice("读取失败", 0);
            return;
        }

        this.saveSlot = slot;
        int offset = 0;
        // Stays -1 until gameMap.loadMap applies the saved index after the checksum passes.
        this.currentMap = -1;

        // Fields are filled in place as they are read, before verification. On a mismatch they
        // keep the file's values. A record shorter than the layout throws out of the array copies,
        // and this method does not catch that.
        offset = this.readBytes(loadBuf, this.eventFlags, offset);
        offset = this.readBytes(loadBuf, this.modes, offset);
        offset = this.readShorts(loadBuf, this.shortData, offset);
        offset = this.readInts(loadBuf, this.coins, offset);
        // The saved map index is applied through the map manager once the checksum passes
        int savedMapId = this.readIntLE(loadBuf, offset);
        offset += 4;
        this.hour = this.readIntLE(loadBuf, offset);
        offset += 4;
        this.minute = this.readIntLE(loadBuf, offset);
        offset += 4;
        offset = this.readBytes(loadBuf, this.weatherSchedule, offset);
        this.cropCount = this.readIntLE(loadBuf, offset);
        offset += 4;

        for (int i = 0; i < 100; i++) {
            offset = this.readShorts(loadBuf, this.crops[i], offset);
        }
        for (int i = 0; i < this.gameMap.mapCount; i++) {
            for (int j = 0; j < 20; j++) {
                offset = this.readBytes(loadBuf, this.cropGrid[i][j], offset);
            }
        }
        for (int i = 0; i < this.gameMap.mapCount; i++) {
            for (int j = 0; j < 20; j++) {
                offset = this.readBytes(loadBuf, this.gameMap.maps[i][j], offset);
            }
        }
        this.player.tileRow = this.readIntLE(loadBuf, offset);
        offset += 4;
        this.player.tileCol = this.readIntLE(loadBuf, offset);
        offset += 4;
        this.player.facing = this.readIntLE(loadBuf, offset);
        offset += 4;
        offset = this.readBytes(loadBuf, this.player.skillLevels, offset);
        for (int i = 0; i < this.npcManager.npcCount; i++) {
            offset = this.readBytes(loadBuf, this.npcManager.npcData[i], offset);
        }

        this.petManager.selected = this.readIntLE(loadBuf, offset);
        offset += 4;
        // A single byte, matching writeByte in the save.
        this.petManager.unitCount = loadBuf[offset];
        offset++;
        for (int i = 0; i < 15; i++) {
            offset = this.readInts(loadBuf, this.petManager.units[i], offset);
        }
        offset = this.readBytes(loadBuf, this.clockTiming, offset);
        for (int i = 0; i < 72; i++) {
            offset = this.readBytes(loadBuf, this.inventory[i], offset);
        }
        for (int i = 0; i < 41; i++) {
            offset = this.readBytes(loadBuf, this.seeds[i], offset);
        }
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 40; j++) {
                offset = this.readBytes(loadBuf, this.shopStock[i][j], offset);
            }
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                offset = this.readBytes(loadBuf, this.skillOffers[i][j], offset);
            }
        }

        offset = this.readBytes(loadBuf, this.player.questProgress, offset);
        this.gameMap.itemId = this.readIntLE(loadBuf, offset);
        offset += 4;
        this.pendingDialog = this.readIntLE(loadBuf, offset);
        offset += 4;
        // The save writes all of vitals with writeInts, and the size sum allows 8 bytes, so
        // vitals has exactly two entries here.
        this.player.vitals[0] = this.readIntLE(loadBuf, offset);
        offset += 4;
        this.player.vitals[1] = this.readIntLE(loadBuf, offset);
        offset += 4;

        for (int i = 0; i < 100; i++) {
            offset = this.readShorts(loadBuf, this.tileMarks[i], offset);
        }
        this.markCount = this.readIntLE(loadBuf, offset);
        offset += 4;
        for (int i = 0; i < this.gameMap.mapCount; i++) {
            for (int j = 0; j < 20; j++) {
                offset = this.readBytes(loadBuf, this.markGrid[i][j], offset);
            }
        }

        this.petManager.tileRow = this.readIntLE(loadBuf, offset);
        offset += 4;
        this.petManager.tileCol = this.readIntLE(loadBuf, offset);
        offset += 4;
        this.petManager.facing = this.readIntLE(loadBuf, offset);
        offset += 4;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                offset = this.readBytes(loadBuf, this.petManager.livestock[i][j], offset);
            }
        }

        offset = this.readBytes(loadBuf, this.visitorSchedule, offset);
        int[] checkCodes = new int[22];
        for (int i = 0; i < 22; i++) {
            checkCodes[i] = this.readIntLE(loadBuf, offset);
            offset += 4;
        }
        // Reverses the multipliers used when saving. The comparison below passes only if every
        // stored byte was an exact multiple that divides back to the loaded value.
        checkCodes[0] /= 21;
        checkCodes[1] /= 7;
        checkCodes[2] /= 73;
        checkCodes[3] /= 219;
        checkCodes[4] /= 17;
        checkCodes[5] /= 7;
        checkCodes[6] /= 11;
        checkCodes[7] /= 13;
        checkCodes[8] /= 71;
        checkCodes[9] /= 3;
        checkCodes[10] /= 14;
        checkCodes[11] /= 12;
        checkCodes[12] /= 14;
        checkCodes[13] /= 21;
        checkCodes[14] /= 5;
        checkCodes[15] /= 9;
        checkCodes[16] /= 7;
        checkCodes[17] /= 713;
        checkCodes[18] /= 21;
        checkCodes[19] /= 4;
        checkCodes[20] /= 6;
        checkCodes[21] /= 34;

        // Verify the checksums against the loaded coins and quest progress
        if (this.extractByte(this.coins[4], 2) == checkCodes[0] && this.extractByte(this.coins[0], 0) == checkCodes[1]
                && this.extractByte(this.coins[3], 0) == checkCodes[2] && this.player.questProgress[0] == checkCodes[3]
                && this.extractByte(this.coins[0], 0) == checkCodes[4] && this.extractByte(this.coins[3], 3) == checkCodes[5]
                && this.extractByte(this.coins[2], 1) == checkCodes[6] && this.extractByte(this.coins[1], 1) == checkCodes[7]
                && this.extractByte(this.coins[4], 3) == checkCodes[8] && this.extractByte(this.coins[0], 1) == checkCodes[9]
                && this.extractByte(this.coins[3], 2) == checkCodes[10] && this.extractByte(this.coins[1], 3) == checkCodes[11]
                && this.extractByte(this.coins[4], 1) == checkCodes[12] && this.extractByte(this.coins[2], 2) == checkCodes[13]
                && this.extractByte(this.coins[1], 0) == checkCodes[14] && this.extractByte(this.coins[4], 0) == checkCodes[15]
                && this.extractByte(this.coins[1], 2) == checkCodes[16] && this.player.questProgress[0] == checkCodes[17]
                && this.extractByte(this.coins[3], 1) == checkCodes[18] && this.extractByte(this.coins[2], 0) == checkCodes[19]
                && this.extractByte(this.coins[0], 2) == checkCodes[20] && this.extractByte(this.coins[2], 3) == checkCodes[21]) {
            this.setWeather(this.modes[3]);
            this.updateDarkness(this.hour, false);
            this.centerView(this.player.tileRow, this.player.tileCol);
            this.dialogImage = null;
            this.dialogGraphics = null;
            this.redrawRequested = true;
            this.gameMap.loadMap(savedMapId);
            this.player.mapId = this.currentMap;
            this.hasResult = true;
            this.topBarDirty = true;
            this.state = 5;
            this.player.walkFrame = 0;
            this.petManager.mode = 0;
            // Rebuilds each active petManager unit from its type, held in column 5.
            for (int i = 0; i < this.petManager.unitCount; i++) {
                this.petManager.loadSprites(this.petManager.units[i][5], i);
            }
            // A negative selection means no member is selected, so petStats is not indexed.
            if (this.petManager.selected >= 0) {
                this.petManager.skillId = this.petManager.petStats[this.petManager.units[this.petManager.selected][5]][2];
            }
            this.showNotice("读取完毕", 0);
            return;
        }
        this.showNotice("储存文件错误.", 1);
    }

    // Always accepts the given name.
    static boolean isValid(String s) {
        return true;
    }

    /**
     * Each reader and writer returns the offset just past what it handled, so calls chain. A
     * destination or source that runs past either array throws an out-of-bounds exception.
     */
    public int readBytes(byte[] src, byte[] dest, int offset) {
        System.arraycopy(src, offset, dest, 0, dest.length);
        return offset + dest.length;
    }

    public int readShorts(byte[] src, short[] dest, int offset) {
        for (int i = 0; i < dest.length; i++) {
            dest[i] = readShortLE(src, offset);
            offset += 2;
        }
        return offset;
    }

    public int readInts(byte[] src, int[] dest, int offset) {
        for (int i = 0; i < dest.length; i++) {
            dest[i] = readIntLE(src, offset);
            offset += 4;
        }
        return offset;
    }

    public int writeByte(byte value, byte[] dest, int offset) {
        dest[offset] = value;
        offset++;
        return offset;
    }

    public int writeInt(int value, byte[] dest, int offset) {
        writeIntLE(dest, value, offset);
        offset += 4;
        return offset;
    }

    public int writeBytes(byte[] src, byte[] dest, int offset) {
        System.arraycopy(src, 0, dest, offset, src.length);
        return offset + src.length;
    }

    public int writeShorts(short[] src, byte[] dest, int offset) {
        for (int i = 0; i < src.length; i++) {
            writeShortLE(dest, src[i], offset);
            offset += 2;
        }
        return offset;
    }

    public int writeInts(int[] src, byte[] dest, int offset) {
        for (int i = 0; i < src.length; i++) {
            writeIntLE(dest, src[i], offset);
            offset += 4;
        }
        return offset;
    }

    // RC4 key schedule
    private void rc4Init(byte[] key) {
        // key must be non-empty, because an empty key makes i % key.length divide by zero.
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // + binds tighter than &, so the mask applies to the whole sum. Signed state bytes
            // still give the right index in 0..255.
            j = j + rc4State[i] + key[i % key.length] & 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                // Walks the bytes from last to first. * binds tighter than ^, and bytes are
                // sign-extended, so bytes of 0x80 and above flip the high bits of the hash.
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    public static long currentTime() {
        // Until incrementInitCount has run at least once, these helpers return 0 or null instead
        // of touching the platform.
        if (startupStage >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream getResource(Class type, String name) {
        if (startupStage >= 1) {
            if (type != null) {
                return type.getResourceAsStream(name);
            }
            // Without a class, lookup goes through String's class. A name without a leading slash
            // would resolve relative to String's package, so the slash makes it absolute.
            if (!name.startsWith("/")) {
                name = new StringBuffer().append("/").append(name).toString();
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    // Each char is decremented and XORed with its position
    private String decodeString(String s) {
        char[] cs = new char[s.length()];
        s.getChars(0, s.length(), cs, 0);
        int key = 0;
        for (int i = 0; i < cs.length; i++) {
            cs[i] = (char) (cs[i] - 1 ^ key++);
        }
        return new String(cs);
    }

    // RC4 keystream XOR of length bytes from src into dest
    private void rc4Crypt(byte[] src, int srcOffset, byte[] dest, int destOffset, int length) {
        // Resumes from the saved indices, so successive calls continue one keystream. rc4Init must
        // run first.
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < length; k++) {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
            // The index sum is masked after adding, which keeps negative state bytes in range.
            dest[destOffset + k] = (byte) (src[srcOffset + k] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
        }
        rc4I = i;
        rc4J = j;
    }

    // SHA-1 initial state
    private final void shaReset() {
        // Standard SHA-1 starting values. This reset must run before shaUpdate, because the buffer
        // and word array are only created here.
        shaH0 = 1732584193;
        shaH1 = -271733879;
        shaH2 = -1732584194;
        shaH3 = 271733878;
        shaH4 = 0;
        shaBitCount = 0L;
        shaBufferLength = 0;
        shaH4 = -1009589776;
        shaBuffer = new byte[64];
        shaWords = new int[80];
    }

    private static void putIntBE(byte[] dest, int offset, int value) {
        dest[offset] = (byte) (value >>> 24);
        dest[offset + 1] = (byte) (value >>> 16);
        dest[offset + 2] = (byte) (value >>> 8);
        dest[offset + 3] = (byte) value;
    }

    // Processes one 64-byte SHA-1 block
    private void shaProcessBlock(byte[] block, int offset) {
        int[] w = shaWords;
        int t = 0;
        while (t < 16) {
            // The first byte needs no mask, because shifting it left by 24 discards its
            // sign-extension bits.
            w[t] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8
                    | block[offset + 3] & 0xff;
            t++;
            offset += 4;
        }
        for (int n = 16; n < 80; n++) {
            // Expands the 16 message words to 80, each rotated left by one bit.
            int x = w[n - 3] ^ w[n - 8] ^ w[n - 14] ^ w[n - 16];
            w[n] = x << 1 | x >>> 31;
        }
        int a = shaH0;
        int b = shaH1;
        int c = shaH2;
        int d = shaH3;
        int e = shaH4;
        int round;
        for (round = 0; round < 20; round++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[round] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; round < 40; round++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[round] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; round < 60; round++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[round] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; round < 80; round++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[round] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        shaH0 += a;
        shaH1 += b;
        shaH2 += c;
        shaH3 += d;
        shaH4 += e;
        // Counts only whole blocks. shaFinish adds the buffered bytes itself, so a digest is never
        // counted twice.
        shaBitCount += 512L;
    }

    // Pads the pending data and writes the 20-byte digest
    private final void shaFinish(byte[] dest, int offset) {
        byte[] buffer = shaBuffer;
        if (buffer != null) {
            int pos = shaBufferLength;
            // Bit length of all input, for example 2 full blocks plus 10 buffered bytes gives 1024
            // + 80 = 1104.
            long bitLength = shaBitCount + (pos << 3);
            buffer[pos++] = (byte) -128;
            // When fewer than 8 bytes remain after the 0x80 marker, the length cannot fit in this
            // block. Zero-filling and processing an extra block is needed here, for example when
            // 60 bytes are buffered.
            if (pos > 56) {
                while (pos < 64) {
                    buffer[pos++] = (byte) 0;
                }
                shaProcessBlock(buffer, 0);
                pos = 0;
            }
            while (pos < 56) {
                buffer[pos++] = (byte) 0;
            }
            // The 64-bit length goes big-endian into the last 8 bytes of the final block.
            putIntBE(buffer, 56, (int) (bitLength >> 32));
            putIntBE(buffer, 60, (int) bitLength);
            shaProcessBlock(buffer, 0);
            // Dropping the buffers makes a second shaFinish return the same digest without padding
            // again. It also means shaUpdate needs a new shaReset after this.
            shaBuffer = null;
            shaWords = null;
        }
        putIntBE(dest, offset, shaH0);
        putIntBE(dest, offset + 4, shaH1);
        putIntBE(dest, offset + 8, shaH2);
        putIntBE(dest, offset + 12, shaH3);
        putIntBE(dest, offset + 16, shaH4);
    }

    private final byte[] shaDigest() {
        byte[] digest = new byte[20];
        shaFinish(digest, 0);
        return digest;
    }

    private final void shaUpdate(byte[] data, int offset, int length) {
        // A partial block is topped up and processed first. If the input cannot fill it, control
        // falls through and the input is just appended.
        if (shaBufferLength > 0) {
            int free = 64 - shaBufferLength;
            if (length >= free) {
                System.arraycopy(data, offset, shaBuffer, shaBufferLength, free);
                shaProcessBlock(shaBuffer, 0);
                shaBufferLength = 0;
                offset += free;
                length -= free;
            }
        }
        // Whole blocks are hashed straight from the caller's array, without copying.
        for (; length >= 64; length -= 64) {
            shaProcessBlock(data, offset);
            offset += 64;
        }
        System.arraycopy(data, offset, shaBuffer, shaBufferLength, length);
        shaBufferLength += length;
    }

    public static Displayable getCurrentDisplayable() {
        // Returns null when nothing is shown, or before incrementInitCount has run.
        return Display.getDisplay(midlet2).getCurrent() == null ? null
                : startupStage < 1 ? null : Display.getDisplay(midlet2).getCurrent();
    }

    private void incrementInitCount() {
        startupStage++;
    }
}
