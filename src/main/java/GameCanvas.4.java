import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, GameConstants {


    // ==================== 字段声明 ====================

    final static byte EMPTY_MARK = 127;

    ImageBank images;
    FarmerController player;
    GameMap menu;
    PetManager farm;
    NpcManager battle;
    WeatherEffects hud;
    Gb2312Decoder decoder;
    SoundPlayer2 menu2;

    boolean initialized, paused;

    int state,originY;
    int screenWidth,clipWidth,clipHeight;
    // 视口可见的列数与行数
    int columns,frame2,tileSize;
    // 地图的格数（宽、高）
    int cellWidth,cellHeight,scrollX;
    // 视口的像素偏移与可见格范围
    int frameCount,playerDir,speed,delay,pauseTimer,ticks;
    int pendingAction,counter;
    boolean hasResult,hudDrawn;
    boolean cutscene,barDrawn;
    boolean active2,initialized2,gameStarted;
    int actionResult;
    // 离屏缓冲图像
    Image backBuffer4, backBuffer, imgFont, imgLogo, cover, hudBuffer;
    // 离屏缓冲的图形上下文
    Graphics backGraphics3, backGraphics2, gOverlay, gHud, backGraphics, gLogo;

    Image backBuffer3;

    Graphics dialogGraphics;

    // 20×20 地图缓存，每格 3 个值
    byte[][][] cellLayers;
    // 20×20 地形表
    byte[][] cellIds;
    // 每层 20×20 网格，存物件表索引
    byte[][][] cellData;
    byte[][][] animFrames;
    // 1000×6 状态表
    short[][] collision;

    int fadeTimer,actionTimer;

    byte[] delayTable;

    byte tag;

    // 1000×10 动态物件表
    short[][] itemTable2;
    byte[] saveData;
    int day;
    byte[][] boardTiles,deckTiles;

    byte[][][] codexEntries;

    Font font;

    int hudX,hudOffset;
    boolean compactLayout;
    int[] bannerState;
    byte[] modes;
    int[] coins;

    byte[][] grid;

    int lastHour;
    byte[][] itemTable;
    int frame;
    byte[] flags3, cursorState;
    byte[] dataB;
    byte[] flags;
    byte[] dataD;
    int counter2;
    int[] counters;
    String[] labels;
    String[] texts;



    public void handleKeys() {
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
                    delayTable[cursorState[2]]--;
                    if(delayTable[cursorState[2]]<0) delayTable[cursorState[2]]=5;
                    drawRatings();
                    if(cursorState[2]==0){
                        if(delayTable[0]==0){
                            menu2.stopPlayer();
                            // On mute, the playing track's value moves into soundState[0] so that
                            // leaving mute can copy it back into soundState[2].
                            menu2.soundState[0]=menu2.soundState[2];
                        }
                        else{
                            menu2.soundState[2]=menu2.soundState[0];
                            // A value of 5 on the way down can only come from wrapping past 0, so
                            // soundState[0] is set to -1 only on the step out of mute.
                            if(delayTable[cursorState[2]]==5) menu2.soundState[0]=-1;
                            menu2.play(menu2.soundState[2], true);
                        }
                        menu2.applyVolume();//apply volume change
                    }else if(cursorState[2]==1){
                        if(delayTable[1]==0){
                            menu2.stopPlayer();//stop if mute
                            menu2.soundState[0]=menu2.soundState[2];
                        }
                        else{
                            // Item 1 plays sound 7 each time its level changes, unless it is
                            // muted.
                            menu2.play(7, false);
                        }
                        menu2.applyVolume();
                    }
                    break;
                case 3:
                    // 开关项在 0/1 之间切换
                    delayTable[cursorState[2]]++;
                    // Item 3 is an on/off switch.
                    delayTable[cursorState[2]]%=2;
                    drawRatings();
                    if(cursorState[2]==3){
                        if(delayTable[3]==0) longDelay(100);
                    }
                    break;
                default:break;
            }
        }else if(isActionKey(13)||isActionKey(14)){
            switch(cursorState[2]){
                case 0:
                case 1:
                case 2:
                    delayTable[cursorState[2]]++;
                    if(delayTable[cursorState[2]]>5) delayTable[cursorState[2]]=0;
                    drawRatings();
                    if(cursorState[2]==0){
                        if(delayTable[0]==0){//mute
                            menu2.stopPlayer();
                            menu2.soundState[0]=menu2.soundState[2];
                        }
                        else{
                            menu2.soundState[2]=menu2.soundState[0];
                            // Going up, a value of 1 can only follow 0, so this is the same step
                            // out of mute as in the decrement branch.
                            if(delayTable[cursorState[2]]==1) menu2.soundState[0]=-1;
                            menu2.play(menu2.soundState[2], true);
                        }
                        menu2.applyVolume();//apply volume change
                    }else if(cursorState[2]==1){
                        if(delayTable[1]==0){
                            menu2.stopPlayer();//stop if mute
                            menu2.soundState[0]=menu2.soundState[2];
                        }
                        else{
                            menu2.play(7, false);
                        }
                        menu2.applyVolume();
                    }
                    break;
                case 3:
                    delayTable[cursorState[2]]++;
                    delayTable[cursorState[2]]%=2;
                    drawRatings();
                    if(cursorState[2]==3){
                        if(delayTable[3]==0) longDelay(100);
                    }
                    break;
                default:break;
            }
        }else if(pendingAction==-7){

            saveOptions();

            images.menuFrames =null;
            active2=false;
            if(state==10){
                openScreen(4);
                cursorState[1]=1;cursorState[2]=2;
            }else{
                backBuffer3 = null;
                dialogGraphics = null;
            }
        }

        // -999 means no pending action; resetting it makes each key take effect once.
        pendingAction=-999;
    }

    public static void longDelay(int ms) { }

    public void loadResources2() {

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
        backBuffer4 = Image.createImage(clipWidth, clipHeight);
        backGraphics3 = backBuffer4.getGraphics();
        backGraphics3.setFont(font);
        backBuffer = Image.createImage(clipWidth, clipHeight);
        backGraphics2 = backBuffer.getGraphics();
        backGraphics2.setFont(font);

        imgFont = Image.createImage(clipWidth, tileSize);
        gOverlay = imgFont.getGraphics();
        gOverlay.setFont(font);
        imgLogo = Image.createImage(tileSize, clipHeight);
        gHud = imgLogo.getGraphics();
        gHud.setFont(font);

        cover = Image.createImage(screenWidth, 16);
        backGraphics = cover.getGraphics();
        backGraphics.setFont(font);
        hudBuffer = Image.createImage(screenWidth, 32);
        gLogo = hudBuffer.getGraphics();
        gLogo.setFont(font);

        player=new FarmerController(this);
        menu=new GameMap(this);
        farm=new PetManager(this);
        battle=new NpcManager(this);
        hud =new WeatherEffects(this);

        player.init();
        menu.init();
        farm.loadData();
        menu.loadCrops();
        menu.loadSkills();

        cellLayers =new byte[20][20][3];
        itemTable2=new short[1000][10];
        // These are sized by menu.loadQuest, so menu.init must run before this point.
        cellData=new byte[menu.loadQuest][20][20];
        animFrames=new byte[menu.loadQuest][20][20];
        collision=new short[1000][6];
        cellIds=new byte[20][20];
        boardTiles=new byte[72][2];

        deckTiles=new byte[41][2];
        // Row 40 is never cleared by resetState, which only touches rows 0..39, so it keeps -1
        // from here.
        deckTiles[40][0]=-1;deckTiles[40][1]=-1;

        pendingAction=-999;
        ticks =0;
        // This draws into backGraphics and gLogo, so the buffers above must exist first. It also
        // drops images.downFrames when done.
        drawHud();
        bannerState=new int[3];
        bannerState[0]=-1;
        bannerState[1]=-1;

        codexEntries=new byte[3][5][3];
        saveData =new byte[3];
        saveData[1]=34;
        // This reads player.state and farm.skillId, so it must follow creation of player and farm.
        updateMaxValue();
        state= 5;
        battle.initNpcs();

        if(loadSave){
            resetState();
        }
        lastHour = day;
        setMode(modes[3]);
        flags[0]=-1;flags[3]=0;

        menu.randomizeSpawns();

    }

    public void setMode(byte mode) {
        // Only the effect matching the current modes[5] is released, and only when the new mode
        // differs. modes[5] itself is not changed here.
        if(modes[5]==3&&mode!=3) hud.releaseRain();
        else if(modes[5]==4&&mode!=4) hud.releaseDrops();
        switch(mode){

            case 3:
                hud.startRain();
                break;
            case 4:
                hud.initDrops();
                break;
            default:break;
        }
    }

    public void updateMaxValue() {
        if(flags3[15]==3){
            saveData[2]=70;
            return;
        }
        if (flags3[30]>0) {
            saveData[2] = 2;
            return;
        } else if(player.state== 9){
            saveData[2]=1;
            return;
        }

        // Example with saveData[1]=34: day 18 or later gives 34*75/100=25, days before 6 give 17,
        // and other days give 34. The skill-31 bonus adds a quarter (25 becomes 31), but the early
        // returns above skip it.
        if (day >= 18) saveData[2] = (byte) (saveData[1] * 75 / 100);
        else if(day<6) saveData[2] = (byte) (saveData[1] /2);

        else saveData[2] = saveData[1];
        if(farm.skillId==31) saveData[2] += saveData[2] /4;
    }

    public void resetState() {
        actionTimer=0;
        fadeTimer=0;

        for(int x = 0; x < 20; x++) {
            for(int z = 0; z < 20; z++) {
                for(int y=0;y<menu.loadQuest;y++){
                    byte[] bs = cellData[y][x];
                    animFrames[y][x][z] =-1;
                    bs[z]=-1;
                }
            }
        }
        for(int i = 0; i< flags3.length; i++) flags3[i]=0;
        modes[0]=modes[1]=0;
        modes[2]=1;
        modes[5]=modes[6]=modes[7]=0;
        coins[0]=coins[1]=coins[2]=coins[3]=coins[4]=0;
        player.questProgress[0]=0;
        for(int x=0;x<361;x++) dataB[x]=-1;
        for(int x=0;x<72;x++) boardTiles[x][0]=-1;
        for(int x=0;x<40;x++) deckTiles[x][0]=-1;
        flags3[31]=(byte)randomInt(3);
        flags3[36]=(byte)randomInt(3);

        for(int x=0;x<15;x++) farm.units[x][5]=-1;
        player.tileCol=12;
        player.facing=2;

        // Called with tileCol already set to 12, so the view follows the start position.
        centerView(player.tileRow, player.tileCol);
        initialized =true; menu.loadMap(1);player.mapId= counter;
        flags3[2]=1;
        images.loadChFrames(100,0);
        battle.loadAnimation(117);
        day=17;
        coins[0] =5000;
        menu2.play(1,true);
        counter2=0;
        battle.applyTileNpcs(day);
        // This runs after dataB was filled with -1 above, which selects the fresh-game branch
        // inside.
        generateMap();

        menu.initTable();
        coins[5]=-1;
    }
    public void emptyHook() {

    }

    public void spawnEntity(int x1, int y1, int layer, int itemId) {
        menu.handleKey[layer][x1][y1]=0;
        player.markTileAt(0, x1, y1, 1, 288);
        menu.handleKey[layer][x1][y1]=100;
        player.markTileAt(0, x1, y1, 0, 288);

        // actionTimer is the next free row of itemTable2 (1000 rows). The cell stores that row,
        // and actionTimer advances after the row is filled.
        cellData[layer][x1][y1]=(byte) this.actionTimer;
        int slot= this.actionTimer;
        // 该格已有旧物件时先清除其标记
        if(animFrames[layer][x1][y1]>=0){
            short remaining=collision[animFrames[layer][x1][y1]][5];
            player.clearMark(animFrames[layer][x1][y1],layer);
        }
        // Row layout: [0] layer, [1] item id, [6]/[7] cell coordinates, [9] copied from
        // itemTable[itemId][3].
        itemTable2[slot][0]= (short) layer;
        itemTable2[slot][1]= (short) itemId;
        itemTable2[slot][2]=5;
        itemTable2[slot][3]=0;
        itemTable2[slot][4]= 0;
        itemTable2[slot][5]=9000;
        itemTable2[slot][6]= (short) x1;
        itemTable2[slot][7]= (short) y1;
        itemTable2[slot][8]= 29;
        itemTable2[slot][9]= (short) itemTable[itemId][3];

        this.actionTimer++;
        player.setTile(x1,y1, cellIds[x1][y1]);
        menu.handleKey[layer][x1][y1]=101;
        itemTable2[cellData[layer][x1][y1]][5]=9000;
    }

    public void drawHud() {
        images.loadDownState();

        // The top bar is 16 px high and the bottom panel 32 px. Both are drawn once into offscreen
        // images and blitted later.
        backGraphics.setColor(14333551);
        backGraphics.fillRect(1, 1,screenWidth-2, 14);
        backGraphics.setColor(4270080);
        backGraphics.drawRect(0, 0,screenWidth-1, 15);

        gLogo.setColor(14333551);
        gLogo.fillRect(0, 0,screenWidth,32);
        gLogo.setColor(4270080);
        gLogo.drawRect(0, 0,screenWidth-1,31);
        gLogo.setColor(12094000);
        gLogo.drawRect(1, 1,screenWidth-3, 29);

        if(compactLayout){
            backGraphics.drawImage(images.downFrames[0],0,0,Graphics.TOP|Graphics.LEFT);
            // Anchor 24 is TOP|RIGHT (16+8), so these images end at the given x. Drawing at
            // screenWidth puts them flush with the right edge.
            backGraphics.drawImage(images.downFrames[1],screenWidth,0, 24);
            backGraphics.drawImage(images.downFrames[2],10,6,Graphics.TOP|Graphics.LEFT);
            backGraphics.drawImage(images.downFrames[3],screenWidth-10,6,24);

            backGraphics.drawImage(images.downFrames[4],hudOffset+7,2,Graphics.TOP|Graphics.LEFT);

            backGraphics.drawImage(images.downFrames[5],hudOffset,2,Graphics.TOP|Graphics.LEFT);
            backGraphics.drawImage(images.downFrames[6],hudOffset+57,2,Graphics.TOP|Graphics.LEFT);
            backGraphics.drawImage(images.downFrames[7],hudOffset+67,2,Graphics.TOP|Graphics.LEFT);

            backGraphics.drawLine(hudOffset+185,1,hudOffset+185,14);

            backGraphics.setColor(12094000);
            backGraphics.drawLine(hudOffset+65,1,hudOffset+65,14);
            backGraphics.drawLine(hudOffset+105,1,hudOffset+105,14);

            backGraphics.drawLine(hudOffset+137,1,hudOffset+137,14);
            backGraphics.drawLine(hudOffset+184,1,hudOffset+184,14);

            backGraphics.drawImage(images.downFrames[8],hudOffset+106,1, Graphics.TOP|Graphics.LEFT);
            backGraphics.drawImage(images.downFrames[15],hudOffset+175,4, Graphics.TOP|Graphics.LEFT);

            gLogo.drawImage(images.downFrames[2],7,16, Graphics.TOP|Graphics.LEFT);
            gLogo.drawImage(images.downFrames[3],screenWidth-7,16, 24);

            gLogo.drawImage(images.downFrames[9],0,0, Graphics.TOP|Graphics.LEFT);
            gLogo.drawImage(images.downFrames[10],screenWidth,0, 24);
            gLogo.drawImage(images.downFrames[11],8,22, Graphics.TOP|Graphics.LEFT);
            gLogo.drawImage(images.downFrames[12],screenWidth-8,22, 24);

            gLogo.drawImage(images.downFrames[13], hudX,5,Graphics.TOP|Graphics.LEFT);

            gLogo.setColor(5709312);
            gLogo.fillRect(hudX +77,6,39,20);
            gLogo.drawImage(images.downFrames[14],hudX +124,8,Graphics.TOP|Graphics.LEFT);
        }else{
            backGraphics.setColor(12094000);
            backGraphics.drawLine(hudOffset+1,1,hudOffset+1,14);
            backGraphics.drawLine(hudOffset+55,1,hudOffset+55,14);

            backGraphics.drawLine(hudOffset+95,1,hudOffset+95,14);
            backGraphics.drawLine(hudOffset+127,1,hudOffset+127,14);

            backGraphics.drawLine(hudOffset+174,1,hudOffset+174,14);

            backGraphics.drawImage(images.downFrames[4],hudOffset+4,2,Graphics.TOP|Graphics.LEFT);

            backGraphics.drawImage(images.downFrames[7],hudOffset+57,2,Graphics.TOP|Graphics.LEFT);
            backGraphics.drawImage(images.downFrames[8],hudOffset+96,1,Graphics.TOP|Graphics.LEFT);

            backGraphics.drawImage(images.downFrames[15],hudOffset+165,4, Graphics.TOP|Graphics.LEFT);


            gLogo.drawImage(images.downFrames[13], hudX+3,5,Graphics.TOP|Graphics.LEFT);

            gLogo.setColor(5709312);
            gLogo.fillRect(hudX +80,6,39,20);
            gLogo.drawImage(images.downFrames[14],hudX +121,8,Graphics.TOP|Graphics.LEFT);
        }

        // HUD 已画入缓冲，释放图片
        images.downFrames =null;
        hudDrawn =true;
        cutscene =true;
    }

    public void generateMap() {
        modes[2]=1;
        // After resetState, dataB[360] is -1, so a fresh game always takes the else branch and
        // clears modes[5].
        if(dataB[360]>=0){
            dataB[0]= modes[3];
            dataB[1]= modes[6];
            dataB[2]= modes[7];
        }else{
            dataB[0]=0;dataB[1]=0;
            modes[5]=0;
        }
        for(int i=2;i<362;i++) dataB[i]=0;

        // 按 modes[1] 的模式随机填充 dataB[2..361]
        for(int i=2;i<362;i++){
            switch(modes[1]){
                case 0:
                case 2:

                    // Run thresholds: 8 for modes 0 and 2, 20 for mode 1, 10 for mode 3.
                    if(i>=4&&i<358&&randomInt(100)<=8){
                        dataB[i-2]=(byte)(1+randomInt(1));
                        dataB[i-1]=(byte)(1+randomInt(1));
                        dataB[i]=3;
                        int l=randomInt(5);
                        if(i+l>360) l=360-i;
                        for(int j=0;j<l;j++){
                            dataB[i+j]=3;
                        }
                        i+=l;
                        // The i<361 guard keeps the write to i+1 within index 361.
                        if(i<361){
                            dataB[i]=(byte)(1+randomInt(1));
                            dataB[i+1]=(byte)(1+randomInt(1));
                        }
                    }
                    else if(randomInt(100)<=10) dataB[i]=(byte)(1+randomInt(1));
                    break;
                case 1:
                    if(i>=4&&i<358&&randomInt(100)<=20){
                        dataB[i-2]=(byte)(1+randomInt(1));
                        dataB[i-1]=(byte)(1+randomInt(1));
                        dataB[i]=3;
                        int l=randomInt(5);
                        if(i+l>360) l=360-i;
                        for(int j=0;j<l;j++){
                            dataB[i+j]=3;
                        }
                        i+=l;
                        if(i<361){
                            dataB[i]=(byte)(1+randomInt(1));
                            dataB[i+1]=(byte)(1+randomInt(1));
                        }
                    }
                    else if(randomInt(100)<=5) dataB[i]=(byte)(1+randomInt(1));
                    break;
                case 3:

                    if(i>=4&&i<358&&randomInt(100)<=10){
                        dataB[i-2]=(byte)(1+randomInt(1));
                        dataB[i-1]=(byte)(1+randomInt(1));
                        dataB[i]=(byte)(3+randomInt(1));
                        int l=randomInt(5);
                        if(i+l>360) l=360-i;
                        for(int j=0;j<l;j++){
                            if(randomInt(100)<=50) dataB[i+j]=3;
                            else dataB[i+j]=4;
                        }
                        i+=l;
                        if(i<361){
                            dataB[i]=(byte)(1+randomInt(1));
                            dataB[i+1]=(byte)(1+randomInt(1));
                        }
                    }
                    else if(randomInt(100)<=15) dataB[i]=(byte)(1+randomInt(1));
                    break;
                default:break;

            }
        }


        dataD =new byte[30];
        // Places 4 cells of 1, then 3 cells of 2+randomInt(2), each on a distinct empty index
        // other than 1. A taken index repeats the draw through i--.
        for(int i=0;i<4;i++){
            int j;
            if(((j=randomInt(29)) !=1)&& dataD[j]==0) dataD[j]=(byte)(1);
            else i--;
        }
        for(int i=0;i<3;i++){
            int j;
            if(((j=randomInt(29)) !=1)&& dataD[j]==0) dataD[j]=(byte)(2+randomInt(2));
            else i--;
        }
    }


    public void drawHealthBars(Graphics g) {
        // 两条白色状态条，长度随 player.playerPos[0]/[1] 变化
        g.setColor(16777215);
        // 第1条
        if(compactLayout) g.fillRect(hudX +175-(5000-player.playerPos[0])/100, originY +clipHeight+9, (5000-player.playerPos[0])/100, 5);
        else g.fillRect(hudX+172-(5000-player.playerPos[0])/100, originY +clipHeight+9, (5000-player.playerPos[0])/100, 5);
        // 第2条
        if(compactLayout) g.fillRect(hudX +175-(5000-player.playerPos[1])/100, originY +clipHeight+18, (5000-player.playerPos[1])/100, 5);
        else g.fillRect(hudX+172-(5000-player.playerPos[1])/100, originY +clipHeight+18, (5000-player.playerPos[1])/100, 5);
    }

    public void drawMap() {
        // Only the visible cell range is drawn, offset by the pixel scroll.
        for(int col=playerDir;col<=delay;col++)
            for(int row=speed;row<=pauseTimer;row++) {
                drawCell(backGraphics3, col, row, col * tileSize - scrollX, row * tileSize - frameCount);
            }

        renderOverlay(backGraphics3,0,0, clipWidth, clipHeight);
        hasResult =true;

        if(player.state== 4){
            // 玩家前方 48×48 区域画虚线框
            backGraphics3.setColor(16776192);
            // The 48×48 box starts one tile left of tileRow and one tile below tileCol. Dashes
            // repeat every 4 px.
            int boxX=(player.tileRow-1)*tileSize-scrollX, outX =(player.tileCol+1)*tileSize-frameCount;
            for(int i=0;i<48;i+=4){
                backGraphics3.drawLine(boxX+i,outX,boxX+i+2,outX);
                backGraphics3.drawLine(boxX+i,outX+47,boxX+i+2,outX+47);
                backGraphics3.drawLine(boxX,outX+i,boxX,outX+i+2);
                backGraphics3.drawLine(boxX+47,outX+i,boxX+47,outX+i+2);
            }

            // stats[4]/[5] hold the box origin stored by startAction. The bar is drawn 60 px above
            // it.
            if(player.animFrame[0]>=2){
                backGraphics3.setColor(16777215);
                backGraphics3.fillRect(player.stats[4]+1, player.stats[5]-60,46,3);
                backGraphics3.setColor(0);
                backGraphics3.drawRect(player.stats[4], player.stats[5]-61,47,4);
            }
        }

    }

    public void centerView(int x, int y) {
        // This finds the first visible column and row so the view centres on (x, y), then clamps
        // it to the map edge. For example, with columns=11, cellWidth=20 and x=18: playerDir
        // becomes 13, delay 23 is clamped to 19, and playerDir pulls back to 9.
        playerDir =x-columns /2; speed =y- frame2 /2;
        if(playerDir <0) playerDir =0; if(speed <0) speed =0;
        delay = playerDir + columns -1;
        if(delay >= cellWidth){
            delay = cellWidth -1;
            playerDir = delay - columns +1;
        }
        scrollX = playerDir * tileSize;
        pauseTimer = speed + frame2 -1;
        if(pauseTimer >= cellHeight){
            pauseTimer = cellHeight -1;
            speed = pauseTimer - frame2 +1;
        }
        frameCount = speed * tileSize;
    }

    public void startAction(int power) {

        player.notifyState(1);
        player.facing=0;
        backGraphics3.setColor(16776192);
        int boxX=(player.tileRow-1)*tileSize-scrollX, outX =(player.tileCol+1)*tileSize-frameCount;
        for(int i=0;i<48;i+=4){
            backGraphics3.drawLine(boxX+i,outX,boxX+i+2,outX);
            backGraphics3.drawLine(boxX+i,outX+47,boxX+i+2,outX+47);
            backGraphics3.drawLine(boxX,outX+i,boxX,outX+i+2);
            backGraphics3.drawLine(boxX+47,outX+i,boxX+47,outX+i+2);
        }
        player.animFrame[0]=player.animFrame[1]=0;
        player.state= 4;
        player.stats=new int[9];
        player.stats[0]= 24;
        player.stats[1]=24;

        // A flags3[19] value of 2 from an earlier action drops back to 1, which allows the
        // days-4-to-6 case below again.
        if(flags3[19]==2) flags3[19]=1;
        if(counter==10) player.stats[2]=(byte)(randomInt(2));
        else player.stats[2]=(byte)counter;
        if(counter==1&&flags3[17]==1) player.stats[3]=1;
        else if(counter==2&&flags3[24]==1) player.stats[3]=2;
        else if(counter==2&&flags3[19]==1&&day>=4&&day<=6){
            player.stats[2]=3;
            flags3[19]=2;
        }

        else{
            int roll=randomInt(100);
            // Skills 12..14 add 700, 1400 or 2100 power before the chance tiers are picked.
            if(farm.skillId>=12&&farm.skillId<=14) power+=(farm.skillId-11)*700;
            int chance;
            if(power>=20000) chance=20;
            else if(power>=10000) chance=11;
            else if(power>=5000) chance=6;
            else chance=3;
            if(counter==10) chance+=5;
            if(flags3[15]!=3){
                // The roll applies only when actionResult is -1 and flags3[15] is not 3.
                if(roll<=chance&&actionResult==-1) player.stats[2]=3;
            }

            if(flags3[15]==3) player.stats[3]=randomInt(4);
            else if(player.stats[2]==3) player.stats[3]=0;
            else{
                if(power<=0) power=1;
                // Worked values of 4-4000/power: power 1000 gives 0, 2000 gives 2, 4000 gives 3,
                // and anything above 4000 gives 4. The clamp keeps powers under 1000 at 0, and the
                // guard above keeps the division off zero.
                player.stats[3]=4-4000/power;
                if(player.stats[3]<0) player.stats[3]=0;
                if(randomInt(100)<=30) player.stats[3]=randomInt(4);
            }
        }

        player.stats[4]=boxX;
        player.stats[5]= outX;
        player.stats[6]=30+randomInt(50);
        player.stats[7]=138+ 46 *player.stats[3];
        // 138 is 3×46, so stats[8] always comes out as 3+stats[3]. For example, stats[3]=2 gives
        // stats[7]=230 and stats[8]=5.
        player.stats[8]= player.stats[7]/ 46;
    }

}
