import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable, GameConstants {

    Font font2;          // 대화상자 외 기본 글꼴

    String[] labels;        // 기록 슬롯에 표시되는 달 이름

    boolean needsRedraw;
    boolean inConfirm;
    boolean active2;
    boolean bannerShown;
    boolean inSlotMenu;
    boolean active;
    boolean initialized2;

    //사용자 상태 자료
    byte tag;
    int actionType;
    int lastKey;          //입력된 키 코드
    int cursor;           //현재 옵션

    //텍스트그리기 변수
    String[] cardLabels;
    int[] prices;
    String[] cardNames;
    String[] fishNames;
    String[] itemNames;
    int[] costs;
    Font font;   //대화상자 글꼴

    //이미지 자료
    Image backBuffer;
    Image backBuffer2;
    Image backBuffer3; //대화상자 그림 버퍼
    ImageBank images; //이미지 뱅크

    //자료 기록
    short[] shortData;

    //환경 변수
    int animFrame;
    int frameCount;
    int randomSeed;
    int itemX;
    int itemY; //대화상자 출력 좌표(왼쪽 위)
    int dialogX;
    int dialogY;           //카드 정보 출력 기준 좌표
    int state; //상태 표기

    /**
     * Entry 1 is the key latch, 2 is the selection or page, 3 is the grid scroll row, and 4 is a
     * screen-dependent value such as the page count.
     */
    byte[] cursorState;
    byte[] flags3;
    int[] animOffsets;
    short[][] itemTable2;
    int[][] stats;
    byte[] delayTable;
    byte[][] saveSlots;           //데이터 기록 슬롯

    //임시 데이터
    Gb2312Decoder decoder; //문자열 디코딩 클래스
    Graphics dialogGraphics; //그래픽 버퍼
    private int columns;
    byte[] modes;
    int[] coins;
    short[][] cardStats;
    byte[] audioBuf;
    int fontHeight2; //기본 줄 높이 보정값
    PetManager farm;
    FarmerController player;
    /**
     * Each tile is a pair of a code and a value. A code of -1 means empty.
     */
    byte[][] boardTiles;

    public void handleKeyPress() {
        // The && binds tighter than the ||, so keys are handled when the latch in cursorState[1]
        // is clear and the counter is below 10, or whenever the counter is past 20, regardless of
        // the latch.
        if (cursorState[1] == 0 && stats[10][2] < 10 || stats[10][2] > 20) {
            switch (lastKey) {
                // Key code 53 is Canvas.KEY_NUM5. Selections 8 and 9 fall through without action.
                case 8:
                case 53:
                    if (cursorState[2] < 8) {
                        cursorState[1] = 1;
                        stats[10][2]++;
                        return;
                    }
                    if (cursorState[2] >= 10) {
                        backBuffer3 = null;
                        backBuffer2 = null;
                        // 선택된 칸 비우기
                        byte[] tile = boardTiles[cursorState[4]];
                        boardTiles[cursorState[4]][1] = -1;
                        tile[0] = -1;
                        switchScreen(2);
                        cursorState[2] = cursorState[4];
                        cursorState[1] = 1;
                        return;
                    }
                    break;
                // Key code 48 is Canvas.KEY_NUM0. It draws five frames from stats rows 2–6 at x =
                // 4, 23, 42, 61, 80, and three icons from stats rows 7–9 at x = 39, 59, 79.
                case 48:
                    if (cursorState[2] < 8) {
                        for (int i = 0; i < 5; i++) {
                            dialogGraphics.drawImage(this.images.boxFrames[1], 4 + i * 19, 47,
                                    Graphics.TOP | Graphics.LEFT);
                            drawTileFrame(dialogGraphics, 0, this.stats[2 + i][0], 4 + i * 19, 47,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        for (int i = 0; i < 3; i++) {
                            dialogGraphics.drawImage(this.images.boxFrames[0], 39 + i * 20, 66,
                                    Graphics.TOP | Graphics.LEFT);
                            dialogGraphics.drawImage(this.images.iconFrames[this.stats[i + 7][0]], 39 + i * 20, 66,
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
        if (boardTiles[cursorState[2]][0] >= 0) {
            if (mode == 0) {
                if (boardTiles[cursorState[2]][0] < 60) {
                    // The grid cell is column cursorState[2] % 8 and row cursorState[2] / 8 minus
                    // the scroll row in cursorState[3], 17 px apart. For example, index 19 with
                    // scroll 1 lands at column 3, row 1, so the offset is 26 + 51 on x and 44 + 17
                    // on y.
                    drawTileFrame(graphics, 0, this.boardTiles[cursorState[2]][0], dialogX
                            + 26 + cursorState[2] % 8 * 17, dialogY
                            + 44
                            + (cursorState[2] / 8 - cursorState[3])
                            * 17, Graphics.HCENTER | Graphics.VCENTER);
                    drawTileFrame(graphics, 0, this.boardTiles[cursorState[2]][0], dialogX
                    + 14, dialogY + 140, Graphics.TOP
                    | Graphics.LEFT);

                    String str = this.cardNames[this.boardTiles[cursorState[2]][0]];
                    if (player.skillLevels[7] > 0) {
                        str = str + "("+ this.boardTiles[cursorState[2]][1] +")";
                    }
                    graphics.setColor(0);
                    graphics.drawString(str, dialogX + 32, dialogY + 141 + fontHeight2,
                            Graphics.TOP | Graphics.LEFT);
                } else if (boardTiles[cursorState[2]][0] < 75) {
                    graphics.drawImage(
                            this.images.itemFrames[(boardTiles[cursorState[2]][0] - 60) / 5],
                            dialogX + 26 + cursorState[2] % 8 * 17, dialogY + 44
                            + (cursorState[2] / 8 - cursorState[3]) * 17,
                            Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(
                            this.images.itemFrames[(boardTiles[cursorState[2]][0] - 60) / 5],
                            dialogX + 14, dialogY + 140, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0);
                    graphics.drawString(
                            this.fishNames[boardTiles[cursorState[2]][0] - 60], dialogX
                            + 32,
                            dialogY + 141 + fontHeight2, Graphics.TOP | Graphics.LEFT);
                } else if (boardTiles[cursorState[2]][0] == 75) {
                    graphics.drawImage(this.images.itemFrames[3], dialogX + 26
                            + cursorState[2] % 8 * 17, dialogY + 44
                            + (cursorState[2] / 8 - cursorState[3]) * 17, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(this.images.itemFrames[3], dialogX + 15, dialogY + 140,
                            Graphics.TOP | Graphics.LEFT);

                    graphics.setColor(0);
                    graphics.drawString(this.itemNames[0], dialogX + 32, dialogY + 141
                            + fontHeight2, Graphics.TOP | Graphics.LEFT);
                } else if (boardTiles[cursorState[2]][0] >= 100) {
                    graphics.drawImage(this.images.itemFrames[(19) + (boardTiles[cursorState[2]][0] - 100)], dialogX + 26
                            + cursorState[2] % 8 * 17, dialogY + 44
                            + (cursorState[2] / 8 - cursorState[3]) * 17, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(this.images.itemFrames[(19) + (boardTiles[cursorState[2]][0] - 100)], dialogX + 15, dialogY + 140,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0);
                    graphics.drawString(cardLabels[(boardTiles[cursorState[2]][0] - 100)], dialogX + 32, dialogY + 141
                            + fontHeight2, Graphics.TOP | Graphics.LEFT);
                } else if (boardTiles[cursorState[2]][0] >= 80) {
                    graphics.drawImage(
                            this.images.iItemFrames[boardTiles[cursorState[2]][0] - 80],
                            dialogX + 26 + cursorState[2] % 8 * 17, dialogY + 44
                            + (cursorState[2] / 8 - cursorState[3]) * 17,
                            Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(
                            this.images.iItemFrames[boardTiles[cursorState[2]][0] - 80],
                            dialogX + 15, dialogY + 140, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0);
                    // Codes 80–99 take names from itemNames[5] to itemNames[24], since entry 0
                    // belongs to code 75.
                    graphics.drawString(this.itemNames[boardTiles[cursorState[2]][0] - 75],
                            dialogX + 32, dialogY + 141 + fontHeight2,
                            Graphics.TOP | Graphics.LEFT);
                }
            } else {
                /**
                 * 세부 정보 그리기
                 */
                if (boardTiles[cursorState[2]][0] < 60) {
                    // The detail layout sits 6 px higher than the list layout (38 against 44) to
                    // leave room for the price or region line under the name.
                    drawTileFrame(graphics, 0, this.boardTiles[cursorState[2]][0], dialogX
                            + 26 + cursorState[2] % 8 * 17, dialogY
                            + 38
                            + (cursorState[2] / 8 - cursorState[3])
                            * 17, Graphics.HCENTER | Graphics.VCENTER);
                    drawTileFrame(graphics, 0, this.boardTiles[cursorState[2]][0], dialogX
                    + 14, dialogY + 132, Graphics.TOP
                    | Graphics.LEFT);

                    graphics.setColor(0);
                    graphics.drawString(this.cardNames[this.boardTiles[cursorState[2]][0]],
                            dialogX + 32, dialogY + 133 + fontHeight2,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("("+ this.boardTiles[cursorState[2]][1]+")", dialogX + 160,
                            dialogY + 133 + fontHeight2, Graphics.TOP | Graphics.RIGHT);

                    if (mode == 1) {
                        int temp;
                        if (this.cursorState[4] == 3) {
                            // The price is the base price in cardStats column 7 plus the tile's
                            // second value taken as a percent of it, with integer division
                            // truncating. For a base of 200 and a value of 15, that gives 200 + 30
                            // = 230. When cursorState[4] is not 3, the result is then cut to 80%,
                            // so 230 becomes 184.
                            temp = this.cardStats[this.boardTiles[cursorState[2]][0]][7] + (this.cardStats[this.boardTiles[cursorState[2]][0]][7]
                            * this.boardTiles[cursorState[2]][1] / 100);
                        } else {
                            // 그 외에는 80% 가격
                            temp = (this.cardStats[this.boardTiles[cursorState[2]][0]][7] + (this.cardStats[this.boardTiles[cursorState[2]][0]][7]
                            * this.boardTiles[cursorState[2]][1] / 100)) * 80 / 100;
                        }
                        graphics.drawString(String.valueOf(temp) + "\u91d1", dialogX
                                + 160, dialogY + 159 + fontHeight2, Graphics.TOP
                                | Graphics.RIGHT);
                    } else {
                        // Card codes 0 to 59 fall into four region labels in bands of 18: 0–17,
                        // 18–35, 36–53, and 54–59. The default branch is only reachable for codes
                        // outside the card range.
                        switch (this.boardTiles[cursorState[2]][0] / 18) {
                            case 0:
                                graphics.drawString("\u5e73\u539f", dialogX + 160, dialogY + 156
                                        + fontHeight2, Graphics.TOP | Graphics.RIGHT);
                                break;
                            case 1:
                                graphics.drawString("\u6cbf\u6d77", dialogX + 160, dialogY + 156
                                        + fontHeight2, Graphics.TOP | Graphics.RIGHT);
                                break;
                            case 2:
                                graphics.drawString("\u5c71\u5cad", dialogX + 160, dialogY
                                        + 156 + fontHeight2, Graphics.TOP
                                        | Graphics.RIGHT);
                                break;
                            case 3:
                                graphics.drawString("\u5168\u5730\u5e26", dialogX + 160, dialogY + 156 + fontHeight2, Graphics.TOP
                                        | Graphics.RIGHT);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (boardTiles[cursorState[2]][0] < 75) {
                    graphics.drawImage(
                            this.images.itemFrames[(boardTiles[cursorState[2]][0] - 60) / 5],
                            dialogX + 26 + cursorState[2] % 8 * 17, dialogY + 38
                            + (cursorState[2] / 8 - cursorState[3]) * 17,
                            Graphics.HCENTER | Graphics.VCENTER);

                    graphics.drawImage(
                            this.images.itemFrames[(boardTiles[cursorState[2]][0] - 60) / 5],
                            dialogX + 14, dialogY + 132, Graphics.TOP | Graphics.LEFT);

                    graphics.setColor(0);
                    graphics.drawString(this.fishNames[boardTiles[cursorState[2]][0] - 60], dialogX + 32, dialogY
                            + 133 + fontHeight2, Graphics.TOP | Graphics.LEFT);
                    int b, c;
                    b = boardTiles[cursorState[2]][0] - 60;
                    // The fish price grows by 300 within each group of five and by 200 per group.
                    // For example, b = 7 gives (2 + 1) * 300 + 1 * 200 = 1100. The range runs from
                    // 300 at b = 0 to 1900 at b = 14.
                    c = (b % 5 + 1) * 300 + b / 5 * 200;
                    graphics.drawString(String.valueOf(c) + "\u91d1", dialogX + 160, dialogY + 159
                            + fontHeight2, Graphics.TOP | Graphics.RIGHT);
                } else if (boardTiles[cursorState[2]][0] == 75) {
                    graphics.drawImage(this.images.itemFrames[3], dialogX + 26
                            + cursorState[2] % 8 * 17, dialogY + 38
                            + (cursorState[2] / 8 - cursorState[3]) * 17, Graphics.HCENTER | Graphics.VCENTER);

                    graphics.drawImage(this.images.itemFrames[3], dialogX + 14, dialogY + 132,
                            Graphics.TOP | Graphics.LEFT);

                    graphics.setColor(0);
                    graphics.drawString(this.itemNames[0], dialogX + 32, dialogY + 133
                            + fontHeight2, Graphics.TOP | Graphics.LEFT);
                } else if (boardTiles[cursorState[2]][0] >= 100) {
                    graphics.drawImage(this.images.itemFrames[(19) + (boardTiles[cursorState[2]][0] - 100)], dialogX + 26
                            + cursorState[2] % 8 * 17, dialogY + 38
                            + (cursorState[2] / 8 - cursorState[3]) * 17, Graphics.HCENTER | Graphics.VCENTER);

                    graphics.drawImage(this.images.itemFrames[(19) + (boardTiles[cursorState[2]][0] - 100)], dialogX + 15, dialogY + 132,
                            Graphics.TOP | Graphics.LEFT);

                    graphics.setColor(0);
                    graphics.drawString(cardLabels[(boardTiles[cursorState[2]][0] - 100)], dialogX + 32, dialogY
                            + 133 + fontHeight2, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(String.valueOf(this.prices[boardTiles[cursorState[2]][0] - 100]) + "\u91d1", dialogX
                            + 160, dialogY + 159 + fontHeight2, Graphics.TOP | Graphics.RIGHT);
                } else if (boardTiles[cursorState[2]][0] >= 80) {
                    graphics.drawImage(
                            this.images.iItemFrames[boardTiles[cursorState[2]][0] - 80],
                            dialogX + 26 + cursorState[2] % 8 * 17, dialogY + 38
                            + (cursorState[2] / 8 - cursorState[3]) * 17,
                            Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(
                            this.images.iItemFrames[boardTiles[cursorState[2]][0] - 80],
                            dialogX + 14, dialogY + 132, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0);
                    graphics.drawString(this.itemNames[boardTiles[cursorState[2]][0] - 75], dialogX + 32,
                            dialogY + 133 + fontHeight2,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public void createBuffer() {
        // The dialog is a fixed 176 × 202 image, and every offset drawn into dialogGraphics
        // assumes that size.
        backBuffer3 = Image.createImage(176, 202);
        dialogGraphics = backBuffer3.getGraphics();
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
        // A save record holds flags3 as one byte each, modes as one byte each, shortData as two
        // bytes each, coins as four bytes each, and then 12 trailing bytes. For example, lengths
        // 10, 3, 20 and 5 give 10 + 3 + 40 + 20 = 73 bytes before the trailing block, so saveSize
        // is 85.
        int saveSize =
                this.flags3.length +
                        this.modes.length + (this.shortData.length << 1) + (this.coins.length << 2) + 12;
        // Any failure here marks the slot empty with -1 in entry 0, and drawSaveSlot keys on that
        // value. Failures include a store that does not exist (opened with create set to false), a
        // missing record 1, or a record too short for the offsets. The other four entries keep
        // their zero values.
        for (int i = 0; i < 3; i++) {
            try {
                RecordStore rs =
                        RecordStore.openRecordStore("TF2_Save" + i, false);
                data = new byte[saveSize];
                data = rs.getRecord(1);
                rs.closeRecordStore();
                // The three bytes right after flags3 are the saved year, the month index into
                // labels, and the day. The year is stored zero-based and shown plus one.
                this.saveSlots[i][0] = data[this.flags3.length];
                this.saveSlots[i][1] = data[this.flags3.length + 1];
                this.saveSlots[i][2] = data[this.flags3.length + 2];
                // The hour and minute are the ints at offsets 4 and 8 of the trailing 12-byte
                // block, and they are cut down to a byte. With the example sizes above, they are
                // read at 77 and 81.
                this.saveSlots[i][3] = (byte) readIntLE(data, this.flags3.length + this.modes.length
                        + (this.shortData.length << 1) + (this.coins.length << 2) + 4);
                this.saveSlots[i][4] = (byte) readIntLE(data, this.flags3.length + this.modes.length
                        + (this.shortData.length << 1) + (this.coins.length << 2) + 8);
            } catch (Exception error) {
                // 기록이 없는 슬롯
                this.saveSlots[i][0] = -1;
            }
        }
        this.audioBuf[3] = 0;
        this.audioBuf[4] = 0;
        inSlotMenu = true;
        // createBuffer replaces dialogGraphics, so it has to run before anything is drawn into the
        // dialog.
        createBuffer();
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
     * The x parameter is the slot index 0–2, and each slot row is 44 px tall from y 38. A y of 0
     * draws the plain look and any other value the highlighted look. oX and oY shift the whole
     * slot.
     */
    public void drawSaveSlot(Graphics graphics, int x, int y, int oX, int oY) {
        graphics.setColor(0x5a1010);
        graphics.drawRect(oX + 23, oY + 38 + x * 44, 131, 44);
        graphics.setColor(0xce9c41);
        graphics.drawRect(oX + 24, oY + 39 + x * 44, 129, 42);
        if (y == 0) {
            graphics.setColor(0x69480c);
        } else {
            graphics.setColor(0xfff5dc);
        }
        graphics.fillRect(oX + 25, oY + 40 + x * 44, 128, 41);

        if (y == 0) {
            graphics.setColor(0x96640c);
        } else {
            graphics.setColor(0x5a1010);
        }
        if (this.saveSlots[x][0] >= 0) {
            //날짜 기록. 정보 기록 그리기
            if (y == 0) {
                graphics.drawImage(this.images.menuFrames[2], oX
                        + 40, oY + 81 + x * 44, Graphics.BOTTOM
                        | Graphics.LEFT);
            } else {
                // The highlighted slot animates its icon from animOffsets[8], stepping one frame
                // every two counts.
                graphics.drawImage(this.images.menuFrames[2 + (this.animOffsets[8] / 2)], oX + 40,
                        oY + 81 + x * 44, Graphics.BOTTOM | Graphics.LEFT);
            }
            // When highlighted, the text is drawn first one pixel right and down in a lighter
            // colour and then again on top, giving a shadow.
            if (y == 1) {
                graphics.setColor(0xce9c41);
                graphics.drawString(
                        String.valueOf(this.saveSlots[x][0] + 1) + "\u5e74 " + this.labels[this.saveSlots[x][1]] + " " + this.saveSlots[x][2] + "\u65e5",
                        oX + 151, oY + 48 + x * 44 + this.fontHeight2, Graphics.TOP |
                                Graphics.RIGHT);
                graphics.drawString(
                        String.valueOf(this.saveSlots[x][3]) + "\u65f6 "
                                + String.valueOf(this.saveSlots[x][4]) + "\u5206",
                        oX + 151, oY + 64 + x * 44 + this.fontHeight2, Graphics.TOP |
                                Graphics.RIGHT);
                graphics.setColor(0x5a1010);
            }
            graphics.drawString(
                    String.valueOf(this.saveSlots[x][0] + 1) + "\u5e74 " + this.labels[this.saveSlots[x][1]] + " "
                            + this.saveSlots[x][2] + "\u65e5",
                    oX + 150, oY + 47 + x * 44 + this.fontHeight2, Graphics.TOP |
                            Graphics.RIGHT);
            graphics.drawString(
                    String.valueOf(this.saveSlots[x][3]) + "\u65f6 "
                            + String.valueOf(this.saveSlots[x][4]) + "\u5206",
                    oX + 150, oY + 63 + x * 44 + this.fontHeight2, Graphics.TOP |
                            Graphics.RIGHT);
        } else {
            // Empty slots show one of two labels depending on whether state is 10.
            if (this.state == 10) {
                graphics
                        .drawString("-\u7a7a-", oX + 88, oY
                                + 54 + x * 44 + this.fontHeight2 / 2, Graphics.TOP |
                                Graphics.HCENTER);
            } else {
                graphics.drawString("-\u65b0\u7684\u5f00\u59cb-", oX + 88, oY
                        + 54 + x * 44 + this.fontHeight2 / 2, Graphics.TOP |
                        Graphics.HCENTER);
            }
        }
    }

    int confirmType2;
    int confirmPromptId;

    public void setupScreen(int prevState, int id) {
        this.itemX = (this.getWidth() - 176) / 2;
        this.itemY = (this.getHeight() - 202) / 2;

        // confirmPromptId chooses the branch in confirmAction.
        this.confirmType2 = prevState; // 이전 상태 기록
        this.confirmPromptId = id;

        this.frameCount = 0;
        this.active2 = true;
        this.cursor = 0;
        // Clearing the latch lets the next key press through.
        this.cursorState[1] = 0;
    }

    /**
     * The save runs after every prompt, including ids with no branch.
     */
    public void confirmAction() {
        switch (this.confirmPromptId) {
            case 0:
                // 선택한 카드 추가
                this.farm.addUnit(this.cursorState[2]);
                this.farm.unitCount++;
                break;
            case 1:
                // 하트
                this.boardTiles[this.player.findFreeSlot(0)][0] = 75;
                break;
            case 2:
                // 하트*5
                for (int i = 0; i < 5; i++) {
                    this.boardTiles[this.player.findFreeSlot(0)][0] = 75;
                }
                break;
            default:
                break;
        }
        //자료 기록
        saveToRecordStore(false);
    }

    public void showInfoScreen() {
        createBuffer();
// 카드 정보 표시
        this.images.loadMenu(3);
        dialogGraphics.drawImage(this.images.menuFrames[0], 86, 10, Graphics.HCENTER | Graphics.TOP);
        dialogGraphics.drawImage(this.images.menuFrames[1], 153, 178, Graphics.HCENTER | Graphics.TOP);
        this.needsRedraw = true;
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
        this.bannerShown = true;
        createBuffer();
        //도움말 그리기
        this.images.loadMenu(1);
        dialogGraphics.drawImage(this.images.menuFrames[0], 86, 10, Graphics.HCENTER | Graphics.TOP);
        dialogGraphics.drawImage(this.images.menuFrames[1], 140, 178, Graphics.HCENTER | Graphics.TOP);
        //버튼
        dialogGraphics.drawImage(this.images.menuFrames[2], 10, 181, Graphics.TOP | Graphics.LEFT);
        dialogGraphics.drawImage(this.images.menuFrames[3], 166, 181, Graphics.TOP | Graphics.RIGHT);
        drawPage();
    }

    public void showTitle() {
        this.inConfirm = true;
        createBuffer();
        this.images.loadMenu(1);
        dialogGraphics.drawImage(this.images.menuFrames[4], 86, 10, Graphics.HCENTER | Graphics.TOP);
        dialogGraphics.drawImage(this.images.menuFrames[1], 153, 178, Graphics.HCENTER | Graphics.TOP);
        dialogGraphics.setColor(0x000000);

        //화면 중앙
        dialogGraphics.drawImage(this.images.menuFrames[5],
                this.backBuffer3.getWidth() / 2, 38, Graphics.TOP | Graphics.HCENTER
        );
    }

    public void drawPage() {
        dialogGraphics.setColor(0xefe2c1);
        dialogGraphics.fillRect(9, 32, 158, 145);

        // Pages 15 and 16 are drawn from menu images instead of the text resource, and they fix
        // the page count at 15.
        if (this.cursorState[2] == 15 || this.cursorState[2] == 16) {
            if (this.cursorState[2] == 15) {
                this.cursorState[4] = 15;
                dialogGraphics.setColor(0x000000);
                dialogGraphics.drawImage(
                        this.images.menuFrames[4], (this.backBuffer3.getWidth() - 34) / 2, 54,
                        Graphics.TOP | Graphics.LEFT);
                dialogGraphics.drawImage(
                        this.images.menuFrames[5], (this.backBuffer3.getWidth() - 83) / 2 - 2, 81,
                        Graphics.TOP | Graphics.LEFT);
                dialogGraphics.drawImage(
                        this.images.menuFrames[6], (this.backBuffer3.getWidth() - 64) / 2, 104,
                        Graphics.TOP | Graphics.LEFT);
                dialogGraphics.drawImage(
                        this.images.menuFrames[7], (this.backBuffer3.getWidth() - 56) / 2, 139,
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
                        16 + this.fontHeight2,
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
                        16 + this.fontHeight2,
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
            InputStream inputStream = openResource(this.getClass(), "/Data/Explan.dat");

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
                16 + this.fontHeight2,
                Graphics.TOP | Graphics.RIGHT);
        dialogGraphics.setFont(this.font2);

        //나뉜 단락 수
        int charCount = 0;
        paragraphs[0] = "";
        //자료 분리
        for (int i = 0; i < fileContent.length(); i++) {
            if (fileContent.substring(i, i + 1).equals("@")) {
                //여기서 단락을 분리
                charCount++;
                paragraphs[charCount] = "";
            } else {
                paragraphs[charCount] += fileContent.substring(i, i + 1);
            }
        }
        //타이틀 그리기
        dialogGraphics.setColor(0xbb1111);
        dialogGraphics.drawString(paragraphs[0], 10, 36 + this.fontHeight2,
                Graphics.TOP | Graphics.LEFT);
        //도움말 내용 그리기
        dialogGraphics.setColor(0x000000);
        // Lines are spaced 19 px apart from y 56, so seven lines end near y 170, inside the body
        // that ends at 176.
        for (int i = 0; i < charCount; i++) {
            dialogGraphics.drawString(paragraphs[i + 1], 11, 56 + i * 19 + this.fontHeight2,
                    Graphics.TOP | Graphics.LEFT);

        }
    }

    public void showMainMenu() {
        createBuffer();
        this.images.loadMenu(0);
        this.active = true;
        dialogGraphics.drawImage(this.images.menuFrames[0], 88, 10, Graphics.HCENTER | Graphics.TOP);
        dialogGraphics.drawImage(this.images.menuFrames[1], 153, 178, Graphics.HCENTER | Graphics.TOP);

//변수 초기화
        this.cursorState[2] = 0;
        drawRatings();
    }

    public void drawRatings() {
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
            // delayTable[0] and delayTable[2] give the count of frame-2 marks on their rows, and
            // the remaining positions up to five get frame 3. Values of five or more fill the
            // whole row.
            if (this.delayTable[0] > j) {
                dialogGraphics
                        .drawImage(this.images.menuFrames[2], 69 + j * 18, 85,
                                Graphics.TOP | Graphics.LEFT);
            } else {
                dialogGraphics.drawImage(this.images.menuFrames[3], 69 + j * 18,
                        85, Graphics.TOP | Graphics.LEFT);
            }
            if (this.delayTable[2] > j) {
                dialogGraphics.drawImage(this.images.menuFrames[2], 69 + j * 18,
                        114, Graphics.TOP | Graphics.LEFT);
            } else {
                dialogGraphics.drawImage(this.images.menuFrames[3], 69 + j * 18,
                        114, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
