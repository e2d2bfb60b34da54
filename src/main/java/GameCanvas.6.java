import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Loading, game-over and score screens, the best-score record store, the status bar,
// and the helpers that draw map cells, tiles and sprite frames.
public class GameCanvas extends Canvas implements Runnable, GameConstants {

    ImageBank images;
    FarmerController player;
    SoundPlayer menu;
    PetManager farm;
    NpcManager battle;
    int state;
    int originY;
    int clipHeight;
    int dialogX;
    int tileSize;
    int cellWidth;
    int cellHeight;
    int scrollX;
    int frameCount;
    int pendingAction;
    int counter;
    byte[][] tileFlags;
    byte[] tileData;
    boolean hudDrawn;
    boolean cutscene;
    boolean gameStarted;
    byte[][][] cellLayers;
    byte[][] cellIds;
    byte[][][] cellData;
    byte tag;
    short[][] itemTable2;
    int frameTimer;
    int day;
    int fontHeight2;
    byte[] modes;
    int[] coins;
    byte[][] itemTable;
    byte[] flags3;
    int[][] highScores;
    byte markerCount;
    byte[] flags;
    int animFrame;
    private int[] pixelCache;
    private Image[] loadingFrames;
    byte[] defaultTiles;
    public int animFrame2;
    String[] labels;

    public void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.drawImage(images.workFrames[1], getWidth() / 2, getHeight() / 2 + 3, Graphics.BOTTOM | Graphics.HCENTER);
        // Each of the four loading frames is held for two ticks.
        graphics.drawImage(loadingFrames[animFrame / 2 % 4], getWidth() / 2, getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(0xffffff);
        graphics.drawString("\u8bfb\u53d6\u4e2d...", getWidth() / 2, getHeight() / 2 + 30 + fontHeight2 / 2, Graphics.BOTTOM | Graphics.HCENTER);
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
            if (flags3[46] == 3) {
                modes[1] = 2;
                modes[2] = 20;
                day = 18;
                frameTimer = 0;
                flags3[1] = 1;
                flags3[0] = 1;
                gameStarted = true;
                player.notifyState(4);
                hudDrawn = true;
                cutscene = true;
                battle.placeNpc(64, 1, 3, 3);
                battle.npcData[battle.guardIds[flags3[42]]][5] = defaultTiles[flags3[42]];
                battle.placeNpc(battle.guardIds[flags3[42]], 1, 4, 3);
                for (int side = 0; side < 4; side++) {
                    farm.effects[1][side][0] = 1;
                    farm.effects[1][side][1] = -1;
                }
                player.tileRow = 15;
                player.tileCol = 15;
                player.facing = 3;
                centerView(player.tileRow, player.tileCol);
                menu.playSound(1);
                player.mapId = counter;
                state = 5;
                flags[3] = 0;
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

    public void updateScore(boolean flag) {
        player.rewards = new int[2];
        player.rewards[0] = loadBestScore();
        // The weights here must match the check in loadBestScore. For example, coins {200, 4, 0,
        // 0, 0}, affection 10 and quest 3 give 200 + 60 + 50 + 3000 = 3310.
        player.rewards[1] = coins[0] + coins[1] * 15 + battle.totalAffection() * 5 + player.questProgress[0] * 1000 + coins[2] * 10000 + coins[3] * 500 + coins[4] * 100;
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
        if (flag) {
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
        byte[] data = new byte[32];
        writeIntLE(data, coins[0], 0);
        writeIntLE(data, coins[1], 4);
        writeIntLE(data, battle.totalAffection(), 8);
        writeIntLE(data, (int) player.questProgress[0], 12);
        writeIntLE(data, coins[2], 16);
        writeIntLE(data, coins[3], 20);
        writeIntLE(data, coins[4], 24);
        writeIntLE(data, player.rewards[1], 28);
        try {
            RecordStore recordstore = RecordStore.openRecordStore("TF2_Point", true);
            // The store holds a single record. Deleting and recreating the whole store makes the
            // next addRecord get ID 1 again, which loadBestScore reads.
            if (recordstore.getNumRecords() >= 1) {
                recordstore.closeRecordStore();

                RecordStore.deleteRecordStore("TF2_Point");
                recordstore = RecordStore.openRecordStore("TF2_Point", true);
            }
            recordstore.addRecord(data, 0, data.length);
            recordstore.setRecord(1, data, 0, data.length);
            recordstore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    public int loadBestScore() {
        int values[] = new int[8];
        try {
            // Opening without create throws when no store exists yet. The catch then gives a best
            // score of 0 on first run.
            RecordStore recordstore = RecordStore.openRecordStore("TF2_Point", false);
            byte record[] = recordstore.getRecord(1);
            recordstore.closeRecordStore();
            for (int i = 0; i < 8; i++) {
                values[i] = readIntLE(record, i << 2);
            }

            // The stored total must match the one recomputed from its parts
            int j = values[0] + values[1] * 15 + values[2] * 5 + values[3] * 1000 + values[4] * 10000 + values[5] * 500 + values[6] * 100;
            if (values[3] >= 50) {
                j += 50000;
            }
            // A tampered or mismatched record counts as no best score, and the player is told the
            // file is bad.
            if (j != values[7]) {
                values[7] = 0;
                showNotice("\u50a8\u5b58\u7684\u5206\u6570\u6587\u4ef6\u6709\u8bef.", 1);
            }
        } catch (Exception exception) {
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
            if (flags3[46] == 3) {
                modes[1] = 2;
                modes[2] = 20;
                day = 18;
                frameTimer = 0;

                flags3[1] = 1;
                flags3[0] = 1;
                gameStarted = true;
                player.notifyState(4);
                hudDrawn = true;
                cutscene = true;
                battle.placeNpc(64, 1, 3, 3);
                battle.npcData[battle.guardIds[flags3[42]]][5] = defaultTiles[flags3[42]];
                battle.placeNpc(battle.guardIds[flags3[42]], 1, 4, 3);
                for (int i = 0; i < 4; i++) {
                    farm.effects[1][i][0] = 1;
                    farm.effects[1][i][1] = -1;
                }

                player.tileRow = 15;
                player.tileCol = 15;
                player.facing = 3;
                centerView(player.tileRow, player.tileCol);
                menu.playSound(1);
                player.mapId = counter;
                state = 5;
                flags[3] = 0;
                showDialog(0, 727, "???");
            } else {
                releaseResources();
            }
            pendingAction = -999;
        }
    }

    public void drawStatusBar(Graphics graphics) {
        graphics.drawImage(battle.bannerImage, 0, originY + clipHeight - 16, 0x14);
        graphics.drawImage(images.resideUiFrames[3], 0, (originY + clipHeight - 13) - 16 +  fontHeight2, 0x14);
        graphics.drawImage(battle.textImage, 4, (originY + clipHeight - 13) - 16 + fontHeight2, 0x14);
        graphics.drawImage(images.resideUiFrames[5], 4 + battle.textImage.getWidth(), (originY + clipHeight - 13) - 16 + fontHeight2, 0x14);
        if (flags3[46] <= 1) {
            // dialogState[7] is a 1-based index, so npcData is read at one less.
            if (battle.isSpecialId(battle.dialogState[7])) {
                int i = getWidth() - 80;
                graphics.setColor(0);
                graphics.drawLine(i - 1, originY + clipHeight - 18, i + 44, originY + clipHeight - 18);
                graphics.drawLine(i - 2, originY + clipHeight - 17, i - 1, originY + clipHeight - 13);
                graphics.fillRect(i + 1, originY + clipHeight - 15, 41, 4);
                drawOutlinedText("X", 0xffffff, i + 56, originY + clipHeight - 20, graphics);
                graphics.setColor(11366705);
                graphics.drawRect(i - 1, originY + clipHeight - 17, 43, 7);
                graphics.setColor(14595691);
                graphics.drawRect(i, originY + clipHeight - 16, 41, 5);
                graphics.drawImage(images.resideUiFrames[6], i + 41, originY + clipHeight - 22, 0x14);

                graphics.setColor(16730453);
                // The bar width is value * 2 / 5, so a value of 100 fills 40 pixels from i + 2
                // inside the 41-pixel frame.
                graphics.fillRect(i + 2, originY + clipHeight - 14, (battle.npcData[battle.dialogState[7] - 1][21] << 1) / 5, 2);
 
                if (battle.flags[2] == 0) {
                    drawOutlinedText(battle.npcData[battle.dialogState[7] - 1][20] + "", 0xffff00, i + 62, originY + clipHeight - 20, graphics);
                } else {
                    // While flags[2] is set, the number bobs one pixel, switching every three
                    // ticks.
                    drawOutlinedText(battle.npcData[battle.dialogState[7] - 1][20] + "", 0xffff00, i + 62, (originY + clipHeight - 20) - battle.flags[1] / 3 % 2, graphics);
                }
                // The change popup rises half a pixel per tick for up to 20 ticks. It then stops
                // bobbing by clearing flags[2].
                if (battle.flags[0] != 0 && battle.flags[1] <= 20) {
                    graphics.setColor(0xffffff);
                    battle.flags[1]++;
                    if (battle.flags[1] >= 10) {
                        onUnused(255 - (battle.flags[1] - 9) * 20);
                    }
                    // Positive values get an explicit "+". Negative ones already carry their "-".
                    if (battle.flags[0] > 0) {
                        drawOutlinedText("+" + battle.flags[0], 0xffffff, i + 2, (originY + clipHeight - 30) - battle.flags[1] / 2, graphics);
                    } else {
                        drawOutlinedText(battle.flags[0] + "", 0xffffff, i + 2, (originY + clipHeight - 30) - battle.flags[1] / 2, graphics);
                    }
                    if (battle.flags[1] >= 10) {
                        onUnused(255);
                    }
                    if (battle.flags[1] >= 20) {
                        battle.flags[2] = 0;
                    }
                }
            }
        }
    }

    /**
     * The text is drawn in colour i over four black copies offset by one pixel, giving an outline.
     * Anchor 0x14 is TOP | LEFT, so the top edge lands at k + fontHeight2.
     */
    public void drawOutlinedText(String s, int i, int j, int k, Graphics graphics) {
        graphics.setColor(0);
        graphics.drawString(s, j - 1, k + fontHeight2, 0x14);
        graphics.drawString(s, j, k - 1 + fontHeight2, 0x14);
        graphics.drawString(s, j + 1, k + fontHeight2, 0x14);
        graphics.drawString(s, j, k + 1 + fontHeight2, 0x14);
        graphics.setColor(i);
        graphics.drawString(s, j, k + fontHeight2, 0x14);
    }

    public void drawTimer(Graphics graphics, int i, int j) {
        graphics.setColor(16774359);
        graphics.fillRect((getWidth() - 40) / 2, originY, 40, 20);
        graphics.setColor(6098964);
        graphics.drawRect((getWidth() - 40) / 2, originY, 39, 19);
        graphics.setColor(12292683);
        graphics.drawRect((getWidth() - 40) / 2 + 1, originY + 1, 37, 17);
        graphics.setColor(16770206);
        graphics.drawRect((getWidth() - 40) / 2 + 2, originY + 2, 35, 15);
        graphics.setColor(0);
        // Integer division drops the fraction, and a j of 0 throws. Anchor 0x18 is TOP | RIGHT.
        graphics.drawString((i / j) + "\u79d2", (getWidth() - 40) / 2 + 33, originY + 3, 0x18);
    }

    /**
     * The sheet is a grid ten frames wide with 16x16 cells on a 17-pixel pitch. Frame 23 is column
     * 3, row 2, so the sheet is shifted by (51, 34) under a one-cell clip. The clip is then reset
     * to the whole canvas.
     */
    public void drawSpriteFrame(Graphics graphics, Image image, int i, int j, int k) {
        int l = i % 10;
        int i1 = i / 10;
        graphics.setClip(j, k, 16, 16);
        graphics.drawImage(image, j - l * 17, k - i1 * 17, 0x14);
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    public void drawSpriteTile(Graphics graphics, Image image, int i, int j, int k) {
        int l = i % 10;
        int i1 = i / 10;
        graphics.setClip(j, k, 16, 16);
        graphics.drawImage(image, j - l * 17, k - i1 * 17, 0x14);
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
                graphics.drawImage(images.workFrames[cellIds[row][col] - 100], px, py, 0x14);
            }
            // Edge markers are drawn only on tiles whose flag equals 32, and only while
            // menu.activeSounds is below 5.
            if (tileFlags[0][cellIds[row][col]] == 32 && menu.activeSounds<5) {
                drawEdgeMarkers(graphics, row, col, px, py);
            }
            // A cellData value of -1 means the cell has no item.
            if (cellIds[row][col] >= 100 && cellData[counter][row][col] > -1) {
                drawItemTile(graphics, row, col, px, py, (short) cellData[counter][row][col]);
            }
        }
        for (int layer = 0; layer < 2; layer++) {
            // Layer 1 is drawn whenever it is present. Layer 0 is skipped when layer 1 has bit 2
            // set.
            if (cellLayers[row][col][layer] < 0 || layer != 1 && (layer != 0 || cellLayers[row][col][1] >= 0 && (tileData[cellLayers[row][col][1]] >> 2 & 1) != 0)) {
                continue;
            }
            if (counter != 50 || cellLayers[row][col][layer] != 100) {
                drawSpriteFrame(graphics, images.objectImage, cellLayers[row][col][layer], px, py);
            }
            // Outside hours 6 to 20, objects with bit 3 set record their position here. highScores
            // needs a row for each one until markerCount is reset.
            if ((day >= 6 && day < 21) || (tileData[cellLayers[row][col][layer]] >> 3 & 1) != 1) {
                continue;
            }
            highScores[markerCount][0] = px;
            highScores[markerCount][1] = py;
            markerCount++;
        }
        if (((player.questProgress[1] == -1) || flags3[16] == 3) && counter == 60 && row == 7 && col == 11) {
            graphics.drawImage(images.resideFrames[0], px, py, 0x14);
        }
        if (counter == 55 && flags3[26] >= 2) {
            if (row == 12 && (col == 13 || col == 15 || col == 17)) {
                // col / 2 / 8 gives frame 0 for columns 13 and 15, and frame 1 for column 17.
                graphics.drawImage(images.miniFrames[col / 2 / 8], px + 4, py - 9, 0x14);
                return;
            }
            if (row == 13 && (col == 13 || col == 15 || col == 17)) {
                graphics.drawImage(images.miniFrames[col / 2 / 8], px - 12, py - 9, 0x14);
                return;
            }
        } else if (counter == 56 && flags3[28] >= 2) {
            if ((row == 8 || row == 11 || row == 14) && col == 7) {
                graphics.drawImage(images.miniFrames[18], px, py + 14, 0x14);
                return;
            }
            if ((row == 8 || row == 11 || row == 14) && col == 8) {
                graphics.drawImage(images.miniFrames[18], px, py - 2, 0x14);
                return;
            }
        }
    }

    // Night shading: the translucent strip is overlaid more times the darker the hour
    public void drawAnimatedStrip(Graphics graphics, int px, int py) {
        int i = 0;
        if (!images.tileSmall || (day < 21 ) && day >= 6) {
            return;
        }
        if (day >= 21 && day < 24 || day >= 5 && day < 6) {
            i = 12;
        } else if (day >= 0 && day < 5) {
            i = 24;
        }
        for (int j = 1; j < i; j++) {
            graphics.drawRGB(pixelCache, 0, 18, px, py, 17, 17, true);
        }
    }

    public void drawItemTile(Graphics graphics, int row, int col, int px, int py, short s) {
        // Stage -1 shows frame 58, and stage 0 shows frame 0 of the process sheet. Stages 1 to 4
        // read itemTable column 3 + stage. Later stages add the column 7 overlay when field 9 is
        // positive, then draw the item's own frame.
        if (itemTable2[s][2] == -1) {
            drawTileFrame(graphics, 0, 58, px, py, 0x14);
            return;
        }
        if (itemTable2[s][2] == 0) {
            drawTileFrame(graphics, 1, 0, px, py, 0x14);
            return;
        }
        if (itemTable2[s][2] < 5) {
            drawTileFrame(graphics, 1, itemTable[itemTable2[s][1]][3 + itemTable2[s][2]], px, py, 0x14);
            return;
        }
        if (itemTable2[s][9] > 0) {
            drawTileFrame(graphics, 1, itemTable[itemTable2[s][1]][7], px, py, 0x14);
        }
        drawTileFrame(graphics, 0, itemTable2[s][1], px, py, 0x14);
    }

    /**
     * Anchor 3 (HCENTER | VCENTER), 36 (BOTTOM | LEFT) and 17 (TOP | HCENTER) shift the position
     * by tileSize. Any other value is treated as top-left.
     */
    public void drawTileFrame(Graphics graphics, int i, int j, int k, int l, int i1) {
        int j1 = j % 10;
        int k1 = j / 10;
        switch (i1) {
            case 3:
                k -= tileSize / 2;
                l -= tileSize / 2;
                break;

            case 36:
                l -= tileSize;
                break;

            case 17:
                k -= tileSize / 2;
                break;
        }
        graphics.setClip(k, l, 16, 16);
        if (i == 0) {
            graphics.drawImage(images.completeImage, k - j1 * 17, l - k1 * 17, 0x14);
        } else {
            graphics.drawImage(images.processImage, k - j1 * 17, l - k1 * 17, 0x14);
        }
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Each neighbour whose flag bit is set adds one frame, starting at animFrame2 and going up to
     * animFrame2 + 3. The bounds checks compare column j with cellHeight and row i with cellWidth.
     */
    public void drawEdgeMarkers(Graphics graphics, int i, int j, int k, int l) {
        if (j > 0 && (tileFlags[0][cellIds[i][j - 1]] >> 1 & 1) == 1) {
            int j1 = animFrame2 % 10;
            int i2 = animFrame2 / 10;
            graphics.setClip(k, l, 16, 16);
            graphics.drawImage(images.tileImage, k - j1 * 17, l - i2 * 17, 0x14);
            graphics.setClip(0, 0, getWidth(), getHeight());
        }
        if (j < cellHeight - 1 && (tileFlags[0][cellIds[i][j + 1]] & 1) == 1) {
            int k1 = (animFrame2 + 1) % 10;
            int j2 = (animFrame2 + 1) / 10;
            graphics.setClip(k, l, 16, 16);
            graphics.drawImage(images.tileImage, k - k1 * 17, l - j2 * 17, 0x14);
            graphics.setClip(0, 0, getWidth(), getHeight());
        }
        if (i < cellWidth - 1 && (tileFlags[0][cellIds[i + 1][j]] >> 3 & 1) == 1) {
            int l1 = (animFrame2 + 2) % 10;
            int k2 = (animFrame2 + 2) / 10;
            graphics.setClip(k, l, 16, 16);
            graphics.drawImage(images.tileImage, k - l1 * 17, l - k2 * 17, 0x14);
            graphics.setClip(0, 0, getWidth(), getHeight());
        }
        if (i > 0 && (tileFlags[0][cellIds[i - 1][j]] >> 2 & 1) == 1) {
            int i1 = (animFrame2 + 3) % 10;
            int l2 = (animFrame2 + 3) / 10;
            graphics.setClip(k, l, 16, 16);
            graphics.drawImage(images.tileImage, k - i1 * 17, l - l2 * 17, 0x14);
            graphics.setClip(0, 0, getWidth(), getHeight());
        }
    }
}
