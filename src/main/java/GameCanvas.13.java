import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable, GameConstants {
	static final byte BORDER = 16;
	int originX, originY;
	int scrollX;
	int pendingAction;

	int cellWidth;
	int cellHeight;
	int tileSize;
	int clipWidth, clipHeight;
	int screenWidth, screenHeight;
	int columns;
	boolean paused;
	int frameCount;

	int counter;

	boolean cutscene;
	FarmerController player;
	ImageBank images;
	GameMenu menu;
	FarmState farm;
	NpcManager battle;

	public void markVisible(int col, int row, int dx, int dy, int kind) {
		if (col < 0 || col >= cellWidth || row < 0 || row >= cellHeight)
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
		} else if (farm.facing > 1) {
			if (farm.facing == 3) {
				addVisibleCell(col - 1, row);
				addVisibleCell(col - 1, row - 1);
			} else if (farm.facing == 2) {
				addVisibleCell(col + 1, row);
				addVisibleCell(col + 1, row - 1);
			}
		}
	}

	void addVisibleCell(int col, int row) {
		if (col < 0 || row < 0 || col >= cellWidth || row >= cellHeight)
			return;
		// A cell already queued on the layer being tested ends the call. Setting layer to 2 stops
		// the loop once one layer is queued. The byte casts need col and row to stay at or below
		// 127.
		for (int layer = 0; layer < 2; layer++) {
			for (int k = 0; k < total; k++)
				if (grid[k][0] == col && grid[k][1] == row && grid[k][2] == layer)
					return;
			// only the first layer whose tile has bit 1 set is queued
			if (cellLayers[col][row][layer] >= 0 && ((tileData[cellLayers[col][row][layer]] >> 1) & 1) == 1) {
				grid[total][0] = (byte) col;
				grid[total][1] = (byte) row;
				grid[total][2] = (byte) layer;
				total++;
				layer = 2;
			}
		}
	}

	public void drawVisibleCells(Graphics graphics) {
		setAlpha(150);
		for (int k = 0; k < total; k++)
			for (int layer = 0; layer < 2; layer++) {
				// Drawn at alpha 150. The y position subtracts frameCount the way x subtracts
				// scrollX.
				drawSpriteFrame(graphics, images.objectImage, cellLayers[grid[k][0]][grid[k][1]][layer], originX + grid[k][0] * tileSize - scrollX, originY + grid[k][1] * tileSize - frameCount);
				// Restores the play-area clip after every sprite so the next one is not cut by a
				// clip left behind.
				graphics.setClip(originX, originY, clipWidth, clipHeight);
			}
		// Empties the queue, so cells must be queued again before each call.
		total = 0;
		setAlpha(255);
	}

	public void advanceFrame(Graphics graphics) {
		if (actionTimer > 0)
			updatePlants();
		if (fadeTimer > 0)
			updateWeeds();

		if (flags3[0] == 0) {
			// Four frames make one hour: 0, 15, 30 and 45, with 60 rolling over. The clock shows
			// these values as minutes.
			frameTimer += 15;
			if (frameTimer >= 60) {
				// day holds the hour, 0 to 23. When it wraps to 0, advanceDay runs first, so
				// drawDate shows the new date.
				day = (day + 1) % 24;
				if (flags3[14] > 0)
					flags3[14]--;
				if (day == 0)
					advanceDay();
				drawDate(graphics);
				// At hours 0, 6, 12 and 18, the banner image for index day / 6 (0 to 3) is loaded
				// and the banner restarts.
				if (day % 6 == 0) {
					images.loadUpImage(day / 6);
					bannerState[0] = 0;
				}
				lastHour = day;
				// Every two hours the icon queue shifts one slot and modes[7] is refilled from
				// dataB. Each modes[2] value owns 12 entries. For example, modes[2] = 3 and day =
				// 8 read index 2*12 + 4 + 2 = 30.
				if (day % 2 == 0) {
					modes[5] = modes[3];
					modes[3] = modes[6];
					modes[6] = modes[7];
					modes[7] = dataB[(modes[2] - 1) * 12 + (day / 2) + 2];
					if (farm.skillId == 20 && modes[7] != 0 && randomInt(100) < 10)
						modes[7] = 0;
					if (farm.skillId == 21 && modes[7] != 3 && randomInt(100) < 10)
						modes[7] = 3;
					setMode(modes[3]);
				}
				frameTimer = 0;
				if (flags3[30] == 0) {
					if (player.state != 9)
						if (flags3[11] < 49)
							flags3[11]++;
					if (flags3[11] == 15 && player.state != 9)
						bonus2 = 133;
					if (flags3[11] == 24)
						bonus2 = 356;
					if (flags3[11] >= 48)
						player.addProgress(-200, -220, 1);
					else if (flags3[11] >= 24)
						player.addProgress(-70, -80, 1);
				} else
					player.addProgress(-100, -150, 1);
				if (day == 6) {
					if (modes[2] % 5 == 1) {
						battle.placeNpc(37, 50, 12, 16);
						if (counter == 50)
							cellLayers[13][16][0] = 100;
					}
					if (flags3[30] == 1) {
						flags3[0] = 1;
						battle.loadAnimation(108);
					}
				}
				battle.applyTileNpcs(day);
				if (flags3[15] == 3 && day == 18) {
					if (player.state == 4)
						renderWorld();
					showDialog(4, 56, "");
				}
				if (day == 18) {
					battle.resetNpc(62);
					battle.resetNpc(63);
				}
			}
			drawStatusIcons(graphics);
		}

		updateMaxValue();
		if (player.state == 5 && player.animFrame[0] == 1) {
			player.addProgress(150, -500, 1);
			cutscene = true;
			if (player.playerPos[0] >= 600) {
				player.animFrame[0] = 2;
				updateMaxValue();
			}
		}

		// On the last quarter of the hour, flags NPCs whose column 13 matches the coming hour.
		if (frameTimer == 45 && battle.activeCount > 0)
			for (int idx = 0; idx < battle.activeCount; idx++)
				if (battle.activeNpcs[idx][0] >= 0 && battle.npcData[battle.activeNpcs[idx][0]][13] == (day + 1) % 24 && battle.npcData[battle.activeNpcs[idx][0]][10] != counter && battle.npcData[battle.activeNpcs[idx][0]][19] == 0)
					battle.setNpcOverride(battle.activeNpcs[idx][0], 2, 2);
		for (int idx = 0; idx < battle.npcCount; idx++)
			if (battle.npcData[idx][22] >= 0 && battle.npcData[idx][23] >= 0) {
				// Column 23 counts down each frame. At zero, column 22 is cleared to -1.
				battle.npcData[idx][23]--;
				if (battle.npcData[idx][23] <= 0)
					battle.npcData[idx][22] = -1;
			}
		drawClock(graphics);
		player.nextState = player.detectAction();
	}

	public void advanceDay() {
		modes[2]++;
		if (flags3[6] == 1) {
			flags3[6] = 0;
			battle.removeFollower(6, 17);
			battle.addFollower(6, 18);
		}
		// Past day 30 the index in modes[1] moves on and wraps at 4, carrying into modes[0].
		if (modes[2] >= 31) {
			modes[1]++;
			if (modes[1] >= 4) {
				modes[1] = 0;
				modes[0]++;
			}
			generateMap();
			flags3[21] = 1;
		}
		if (modes[0] >= 5)
			flags3[21] = 1;
		if (player.questProgress[1] < -2)
			player.questProgress[1]++;
		flags3[29] = flags3[28] = flags3[26] = flags3[15] = 0;
		byte[] row2 = battle.npcData[2];
		byte[] row8 = battle.npcData[8];
		byte[] row11 = battle.npcData[11];
		byte[] row23 = battle.npcData[23];
		byte[] row33 = battle.npcData[33];
		byte[] row44 = battle.npcData[44];
		byte[] row47 = battle.npcData[47];
		// Resets column 9 for these eight NPC rows at the start of each day.
		battle.npcData[55][9] = row47[9] = row44[9] = row33[9] = row23[9] = row11[9] = row8[9] = row2[9] = 0;
		menu.randomizeSpawns();
		farm.updateEffects();
		player.updateNpcTimers();
	}

	public void drawClock(Graphics graphics) {
		int shift = 0;
		int top = originY - 16;
		if (compactLayout)
			shift = 10;
		graphics.setColor(0);
		graphics.fillRect(hudOffset + shift + 59, top + 4, 33, 8);
		graphics.setColor(16777215);
		if (day < 12)
			graphics.drawImage(images.stateFrames[10], hudOffset + shift + 59, top + 6, 20);
		else
			graphics.drawImage(images.stateFrames[11], hudOffset + shift + 59, top + 6, 20);
		graphics.fillRect(hudOffset + shift + 67, top + 11, 1, 1);
		graphics.fillRect(hudOffset + shift + 80, top + 6, 1, 1);
		graphics.fillRect(hudOffset + shift + 80, top + 10, 1, 1);
		// 12-hour display: the tens digit is drawn only for 10 and 11, and image 10 or 11 marks
		// the half of the day.
		if (day % 12 >= 10)
			graphics.drawImage(images.stateFrames[day % 12 / 10], hudOffset + shift + 69, top + 4, 20);
		graphics.drawImage(images.stateFrames[day % 12 % 10], hudOffset + shift + 74, top + 4, 20);
		graphics.drawImage(images.stateFrames[frameTimer / 10], hudOffset + shift + 83, top + 4, 20);
		graphics.drawImage(images.stateFrames[frameTimer % 10], hudOffset + shift + 88, top + 4, 20);
		if (compactLayout)
			shift = 3;
		graphics.clipRect(hudOffset + shift + 5, top + 3, 48, 9);
		if (day >= 6 && day < 18) {
			graphics.drawImage(images.stateFrames[12], hudOffset + shift + 5, top + 3, 20);
			// Moves 4 px per hour plus 1 px per quarter (- binds tighter than <<), so 12 hours
			// cover the 48 px clip. For example, day = 9 with frameTimer = 30 gives 2 + 12 = 14.
			graphics.drawImage(images.stateFrames[14], (hudOffset + shift + 5 + frameTimer / 15 + (day - 6 << 2)), top + 3, 17);
		} else {
			graphics.drawImage(images.stateFrames[13], hudOffset + shift + 5, top + 3, 20);
			if (day >= 18)
				graphics.drawImage(images.stateFrames[15], (hudOffset + shift + 5 + frameTimer / 15 + (day - 18 << 2)), top + 3, 17);
			else
				graphics.drawImage(images.stateFrames[15], (hudOffset + shift + 5 + frameTimer / 15 + (day + 6 << 2)), top + 3, 17);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight + 48);
	}

	public void drawMoneyPanel(Graphics graphics) {
		int shift = 0;

		if (flags3[2] == 1 && player.hovering)
			return;
		if (compactLayout)
			shift = -3;
		graphics.setClip(hudX + 6 + shift, originY + clipHeight + 3, 115, 23);
		if (player.nextState >= 0 && hudFlags[3] <= 0 && hudFlags[0] < 0 && player.state != 3 && counter == player.mapId && flags3[26] != 4) {
			graphics.setColor(5709312);
			graphics.fillRect(hudX + 25 + shift, originY + clipHeight + 3, 98, 23);
			graphics.setColor(222, 182, 82);
			graphics.fillRect(hudX + 6 + shift, originY + clipHeight + 8, 16, 16);
			graphics.drawImage(images.nowActFrames[player.nextState], hudX + 6 + shift, originY + clipHeight + 8, 20);
			graphics.setColor(16777215);
			if (player.nextState == 4) {
				graphics.drawString(player.hoverText, hudX + 26 + shift, originY + clipHeight + 7 + fontHeight2, 20);
				// The outline grows 15 px per level of skillLevels[3]. The fill is 3 px per unit
				// of modes[4].
				graphics.drawRect(hudX + 26 + shift, originY + clipHeight + 22, (player.skillLevels[3] + 1) * 15 + 1, 2);
				graphics.setColor(65535);
				graphics.fillRect(hudX + 27 + shift, originY + clipHeight + 23, modes[4] * 3, 1);
			} else if (player.nextState == 9 && !player.hoverText.equals("\u786e\u8ba4\u91d1\u989d")) {
				if (player.mapId < 3 && cellData[player.mapId][player.tileRow][player.tileCol] >= 0) {
					graphics.drawString(cardNames[itemTable2[cellData[player.mapId][player.tileRow][player.tileCol]][1]], hudX + 26 + shift, originY + clipHeight + 5 + fontHeight2, 20);
					if (player.skillLevels[7] > 1) {
						graphics.setColor(16769024);
						graphics.fillRect(hudX + 27 + shift, originY + clipHeight + 22, itemTable2[cellData[player.mapId][player.tileRow][player.tileCol]][3] / 111, 2);
						if (player.skillLevels[7] > 2) {
							graphics.setColor(6605042);
							graphics.fillRect(hudX + 27 + shift, originY + clipHeight + 24, itemTable2[cellData[player.mapId][player.tileRow][player.tileCol]][5] / 111, 2);
						}
					}
				}
			} else
				graphics.drawString(player.hoverText, hudX + 26 + shift, originY + clipHeight + 9 + fontHeight2, 20);
			if (player.nextState == 3 && deckTiles[0][0] >= 0) {
				// Frame colour depends on which group of 18 tile ids deckTiles[0][0] falls in.
				if (deckTiles[0][0] >= 54)
					graphics.setColor(7319551);
				else if (deckTiles[0][0] >= 36)
					graphics.setColor(16733525);
				else if (deckTiles[0][0] >= 18)
					graphics.setColor(7394632);
				else
					graphics.setColor(15458944);
				graphics.drawRect(hudX + 78 + shift, originY + clipHeight + 7, 17, 17);
				drawTileFrame(graphics, 0, deckTiles[0][0], hudX + 86 + shift, originY + clipHeight + 9, 17);
			}
		} else if (player.state == 3 && player.currentTask[0] == 5 || flags3[26] == 4) {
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
			graphics.drawImage(images.nowActFrames[10], hudX + 7 + shift, originY + clipHeight + 10, 20);
			graphics.setColor(16777215);
			graphics.setFont(font);
			// Anchor 24 is TOP|RIGHT, so the amount is right-aligned at x + 115.
			graphics.drawString(moneyText, hudX + 115 + shift, originY + clipHeight + 10 + fontHeight2, 24);
			graphics.setFont(font2);
		}
		graphics.setClip(0, 0, ((Canvas) this).getWidth(), ((Canvas) this).getHeight());
	}

	public void drawMenu(Graphics graphics) {
		// -999 means no key is pending.
		if (pendingAction != -999)
			menu.handleKey(pendingAction);
		if (menu.popupImage != null) {
			int x = (((Canvas) this).getWidth() - menu.popupImage.getWidth()) / 2;
			int y = (((Canvas) this).getHeight() - menu.popupImage.getHeight()) / 2;
			graphics.drawImage(menu.popupImage, x, y, 20);
			graphics.setColor(6098964);
			// Each option row is 18 px tall, starting 3 px inside the popup.
			graphics.fillRect(x + 3, y + 3 + menu.selectedIndex * 18, menu.popupImage.getWidth() - 6, 18);
			graphics.setColor(16777215);
			graphics.drawString(menu.optionLabels[menu.selectedIndex], x + menu.popupImage.getWidth() / 2, y + 2 + menu.selectedIndex * 18 + fontHeight2 / 2, 17);
		}
	}

	public void drawStatusIcons(Graphics graphics) {
		int shift = 0;
		int top = originY - 16;
		if (compactLayout)
			shift = 10;
		// % binds tighter than <<. The strip shifts 2 px per quarter and 8 px on odd hours, so it
		// moves one 16 px icon per two hours. At each even hour the queue in advanceFrame shifts
		// and the offset drops back to 0.
		int offset = (day % 2 << 3) + (frameTimer / 15 << 1);
		graphics.setClip(hudOffset + shift + 96, top + 1, 31, 14);
		graphics.drawImage(images.weaFrames[modes[3]], hudOffset + shift + 100 - offset, top + 2, 20);
		graphics.drawImage(images.weaFrames[modes[5]], (hudOffset + shift + 100 - offset - 16), top + 2, 20);
		graphics.drawImage(images.weaFrames[modes[6]], (hudOffset + shift + 100 - offset + 16), top + 2, 20);
		graphics.drawImage(images.weaFrames[modes[7]], (hudOffset + shift + 100 - offset + 32), top + 2, 20);
		graphics.setClip(0, 0, ((Canvas) this).getWidth(), ((Canvas) this).getHeight());
		graphics.drawImage(images.weaFrames[6], hudOffset + shift + 96, top + 1, 20);
		if (player.skillLevels[10] == 0)
			graphics.drawImage(images.weaFrames[5], hudOffset + shift + 114, top + 2, 20);
	}

	public void drawDate(Graphics graphics) {
		int shift = 0;
		int top = originY - 16;
		if (compactLayout)
			shift = 10;
		graphics.setColor(14333551);
		graphics.fillRect(hudOffset + shift + 128, top + 1, 35, 14);
		graphics.drawImage(images.stateFrames[16 + modes[1]], hudOffset + shift + 137, top + 2, 17);
		graphics.setColor(3805184);
		graphics.drawString(new StringBuffer().append(modes[2] + "").toString(), hudOffset + shift + 160, top + 2 + fontHeight2, 24);
	}

	public void drawBanner(Graphics graphics) {
		// bannerState[0] counts frames. Frames 0 and 1 use auxBuf[0] and auxBuf[1], frames 2 to 50
		// hold at auxBuf[2], and frame 51 uses auxBuf[3]. After that it is set to -2, and the
		// increment leaves it at -1, which stops the banner.
		if (bannerState[0] >= 0) {
			if (bannerState[0] <= 1)
				graphics.drawImage(images.upImage, originX + auxBuf[bannerState[0]], originY + 2, 20);
			else if (bannerState[0] <= 50)
				graphics.drawImage(images.upImage, originX + auxBuf[2], originY + 2, 20);
			else if (bannerState[0] == 51)
				graphics.drawImage(images.upImage, originX + auxBuf[3], originY + 2, 20);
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
				graphics.drawImage(images.titleFrames[0], originX + screenWidth - 16 - bannerState[2], originY + 2, 20);
				graphics.drawImage(images.titleFrames[1], originX + screenWidth - 10, originY + 2, 20);
				if (bannerState[2] > 0) {
					graphics.setClip(originX + screenWidth - 10 - bannerState[2], originY + 2, bannerState[2], 21);
					graphics.drawImage(images.titleFrames[6], originX + screenWidth - 10 - bannerState[2], originY + 2, 20);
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
				graphics.drawImage(images.titleFrames[0], originX + screenWidth - 16 - images.titleFrames[6].getWidth(), originY + 2, 20);
				graphics.drawImage(images.titleFrames[6], originX + screenWidth - 10 - images.titleFrames[6].getWidth(), originY + 2, 20);
				graphics.drawImage(images.titleFrames[1], originX + screenWidth - 10, originY + 2, 20);
				bannerState[2]++;
				if (bannerState[2] >= 40) {
					bannerState[1] = 2;
					bannerState[2] = images.titleFrames[6].getWidth();
				}
				break;
			case 2:
				graphics.drawImage(images.titleFrames[0], originX + screenWidth - 16 - bannerState[2], originY + 2, 20);
				graphics.drawImage(images.titleFrames[1], originX + screenWidth - 10, originY + 2, 20);
				if (bannerState[2] > 0) {
					graphics.setClip(originX + screenWidth - 10 - bannerState[2], originY + 2, bannerState[2], 21);
					graphics.drawImage(images.titleFrames[6], originX + screenWidth - 10 - bannerState[2], originY + 2, 20);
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

	Font font2, font;
	byte[][] grid;
	byte[][][] cellData;
	byte[][][] cellLayers;
	byte[] tileData;
	byte[][] deckTiles;
	int fontHeight2, hudOffset;
	int hudX;
	boolean compactLayout;
	int[] bannerState;
	Graphics backGraphics;
	String[] cardNames;
	int actionTimer;
	int total;
	byte[] auxBuf;
	boolean barDrawn;
	boolean redrawNeeded;
	boolean inputLocked;
	byte[] saveData;
	short[][] itemTable2;
	int fadeTimer;
	String[] labels;
	byte[] flags3;
	byte[] modes;
	int[] coins;
	byte[] hudFlags;
	int frameTimer;
	int day;
	int bonus2;

	byte[] dataB;
	int lastHour;
	String[] cardLabels;
	byte tag;

}
