import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布类，处理游戏主要逻辑与渲染
 */
public class GameCanvas extends Canvas implements Runnable, GameConstants {
	ImageBank imageBank; 
	FarmerController player; 
	GameMap menu; 
	static final byte EMPTY_MARK = 127; 
	NpcManager battle; 
	WeatherEffects hud; 
	SoundPlayer2 menu2;  
	boolean initialized; 
	boolean paused; 
	int slot; 
	int state; 
	int originY; 
	int screenWidth; 
	int screenHeight; 
	int clipHeight; 
	int columns; 
	int frame2; 
	int dialogX; 
	int dialogY; 
	int itemX; 
	int itemY; 
	int tileSize; 
	int scrollX; 
	int frameCount; 
	int pendingAction; 
	boolean hudDrawn; 
	boolean cutscene; 
	boolean barDrawn; 
	boolean active2; 
	boolean bannerShown; 
	boolean inSlotMenu; 
	boolean inConfirm; 
	boolean initialized2; 
	int actionResult; 
	Image backBuffer4; 
	Graphics backGraphics3; 
	Image imgBuffer; 
	Graphics gBuffer; 
	Image backBuffer3; 
	Graphics dialogGraphics; 
	byte[] delayTable; 
	byte tag; 
	short[][] itemTable2; 
	int frameTimer; 
	byte[][] boardTiles; 
	byte cheatCode; 
	Font font2; 
	Font font; 
	int fontHeight2; 
	byte[][] grid; 
	byte[] flags3; 
	byte[] cursorState; 
	byte[] audioBuf;    
	int animFrame; 
	int colsDone; 
	String message2; 
	int messageTimer; 
	int count; 
	int counter2; 
	int counter; 
	int[] costs; 
	int cursor; 
	public boolean fastMode; 
	String[] labels; 
	String[] cardLabels; 
	private static String[] decodedStrings;
	private int decodeIndex = 0;
	private int frameDelay;
	private long budget;
	private static long elapsedTime;
	private Image splashImage;
	private byte bootFlag = 2;
	private int startupCounter;
	private int startupTimer;
	private long startupTime;
	private static int startupStage;

	/**
	 * 更新游戏逻辑，区分不同状态并重新渲染世界
	 */
	public void updateGameLogic() {
		int slotIndex = player.findFreeSlot(0);
		if (counter == 1 && flags3[17] == 1) { 
			menu.itemId = 11; 
		} else if (counter == 2 && flags3[24] == 1) { 
			battle.placeNpc(53, 2, 5, 14); 
			showDialog(54, 0, ""); 
		} else if (flags3[15] != 3 && player.stats[2] <= 2 && player.stats[2] != 3) { 
			// Tile value example: stats[2]=1 and stats[3]=2 give 60+5+2 = 67.
			boardTiles[slotIndex][0] = (byte) (60 + player.stats[2] * 5 + player.stats[3]); 
			boardTiles[slotIndex][1] = 10; 
		}
		// The counter 2 / flags3[24] case skips the action step. The flag is cleared below so that
		// the next call takes the normal path.
		if (counter != 2 || flags3[24] != 1) {
			if (player.stats[2] == 3) { 
				player.performAction(11); 
			} else {
				player.performAction(7); 
				player.currentTask[3] = (byte) (player.stats[2] * 5 + player.stats[3]); 
				if (flags3[15] == 3) { 
					// Reward example: stats[2]=1 and stats[3]=2 give 5 + 3×10 = 35.
					player.rewards[1] += player.stats[2] * 5 + (player.stats[3] + 1) * 10; 
				}
			}
		}
		if (actionResult == -1 && (counter != 2 || flags3[24] != 1)) { 
			endAction(false); 
		}
		if (flags3[24] > 0 && counter == 2) { 
			flags3[24] = 0; 
		}
		renderWorld(); 
		if (actionResult == 1) { 
			showDialog(14, 33, ""); 
		}
	}

	/**
	 * 在后台缓冲上重新绘制玩家周围的地图格子
	 */
	public void renderWorld() {
		int offsetX = (player.tileRow - 1) * tileSize - scrollX;
		int offsetY = (player.tileCol + 1) * tileSize - frameCount;
		// 绘制玩家周围的地图格子
		for (int row = 0; row < 3; row++) {
			// Draws a 3-wide strip: one cell at tileCol-3, placed 4 tiles above offsetY, plus
			// three cells from tileCol+1 to tileCol+3.
			drawCell(backGraphics3, player.tileRow - 1 + row, player.tileCol - 3, offsetX + row * tileSize, offsetY - 4 * tileSize);
			for (int col = 0; col < 3; col++) {
				drawCell(backGraphics3, player.tileRow - 1 + row, player.tileCol + 1 + col, offsetX + row * tileSize, offsetY + col * tileSize);
			}
		}
		// 在后台缓冲上叠加绘制
		renderOverlay(backGraphics3, offsetX, offsetY, 48, 48);
		// tileSize<<2 equals 4×tileSize, which lines this overlay up with the lone upper cell.
		renderOverlay(backGraphics3, offsetX, offsetY - (tileSize << 2), 48, 16);
		if (player.state != 3) {
			player.state = 0; 
		}
		// Clears player.stats, so updateGameLogic must read every stats value before it calls
		// renderWorld. Moving the renderWorld call earlier would make those reads fail.
		player.stats = null; 
		byte[] frames = player.animFrame;
		// frames and player.animFrame are the same array, so both writes reset the one array.
		player.animFrame[1] = 0; 
		frames[0] = 0; 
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
		loadResources2();
		// 游戏状态循环
		while (true) {
			try {
				// Frame delay falls as delayTable[2] rises. For example, 5 gives 40 ms, 3 gives 80
				// ms and 0 gives 140 ms.
				Thread.sleep(40 + (5 - delayTable[2]) * 20); 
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
			} else if (menu2.soundState[0] >= 0) { 
				if (menu2.soundState[1] >= 0 && !fastMode && (state != 9 || backBuffer3 == null)) { 
					// The countdown holds while player.state is 9, but playback still starts if
					// the count is already 0 or less.
					if (player == null || player.state != 9) {
						menu2.soundState[1]--; 
					}
					if (menu2.soundState[1] <= 0) {
						menu2.play(menu2.soundState[0], true); 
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
		// While fastMode is set, paint shows only the pause prompt and run() skips the music
		// countdown.
		fastMode = true; 
		if (menu2.soundState[0] >= 0) { // 停止音乐播放并重置状态
			menu2.stopPlayer();
			// Restores the saved track id and sets a 10-tick countdown. run() decrements
			// soundState[1] once per loop and restarts playback when it reaches 0 or less.
			menu2.soundState[0] = menu2.soundState[2]; 
			menu2.soundState[1] = 10; 
		}
		if (state == 5) {
			// In state 5, pausing also sends key code -6 through keyPressed so that screen reacts
			// as if the key were pressed.
			keyPressed(-6); 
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
				decodedStrings[decodeIndex] = decodeText(decodedStrings[decodeIndex]); 
				decodeIndex++; 
			}
			graphics.setColor(0); 
			graphics.fillRect(0, 0, getWidth(), getHeight()); 
			graphics.setColor(16777215); 
			if (splashImage != null) {
				graphics.drawImage(splashImage, getWidth() / -2, getHeight() / -2, Graphics.HCENTER | Graphics.VCENTER); 
				return; 
			}
			return; 
		}
		// 暂停提示
		if (fastMode) {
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
			graphics.drawString(buttonText, getWidth() / 2, boxHeight + 4 + fontHeight2, Graphics.TOP | Graphics.HCENTER); 
			// 绘制ok
			graphics.setColor(0); 
			graphics.fillRect((getWidth() - 30) / 2, boxHeight + 20, 30, 14); 
			graphics.setColor(6098964);
			graphics.drawRect((getWidth() - 30) / 2, boxHeight + 20, 29, 14); 
			graphics.setColor(13421619);
			graphics.drawString("OK", getWidth() / 2, boxHeight + 20 + fontHeight2, Graphics.TOP | Graphics.HCENTER); 
			handleHelpKey(); 
			return; 
		}
		graphics.setFont(font); 
		if (state >= 5 || state == 2) { 
			if (message2 != null) {
				if (pendingAction == 8 || pendingAction == 53 || pendingAction == -7 || messageTimer <= 0) { 
					message2 = null; 
				}
				// Any pending key is used up here by the message box. When message2 is set, the
				// overlay check below sees -999 and does not close imgBuffer in the same frame.
				pendingAction = -999; 
			}
			if (count > 0) {
				if (pendingAction != -999) {
					imgBuffer = null; 
					gBuffer = null; 
					count = 0; 
					if (state == 10) { 
						menu.showPopup(55, 0, 0); 
					} else {
						menu.showPopup(7, 0, 0); 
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
					drawWorldView(graphics); 
					renderHud(graphics, true); 
					cutscene = true; 
					hudDrawn = true; 
				}
			}
			barDrawn = false; 
		}
		switch (state) {
			case 9:
				if (battle.pendingSpot >= 0) {
					battle.pendingSpot = -1; 
				}
				if (backBuffer3 == null) {
					paint2(graphics); 
				}
				if (state != 9 || battle.bannerImage == null) { 
					if (backBuffer3 != null) {
						paintFrame(graphics); 
						paintPage(graphics); 
					}
				} else {
					if (battle.portraitImage != null) {
						graphics.drawImage(battle.portraitImage, getWidth() - 5, originY + clipHeight - 16, Graphics.BOTTOM | Graphics.RIGHT); 
					}
					paintBanner(graphics); 
				}
				if (backBuffer3 == null && battle.bannerImage == null) {
					renderHud(graphics, true); 
				}
				drawMenu(graphics); 
				break;
			case 5: case 6: case 7: case 127:
				paint2(graphics); 
				if (state == 6) {
					drawWorldView(graphics); 
				}
				if (counter2 >= 0) {
					hud.drawCurtain(graphics); 
				}
				if (state == 6) {
					if (menu.popupImage != null && getWidth() >= 240) { 
						graphics.drawImage(menu.popupImage, (getWidth() - menu.popupImage.getWidth()) / 2, (getHeight() - menu.popupImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT); 
					}
					if (cutscene && !paused) {
						battle.drawDialog(graphics); 
					}
					if (battle.portraitImage != null) {
						graphics.drawImage(battle.portraitImage, getWidth() - 5, originY + clipHeight - 16, Graphics.BOTTOM | Graphics.RIGHT); 
					}
					if (state == 6 || state == 9) { 
						paintBanner(graphics); 
					}
				}
				if (flags3[2] == 1 || actionResult >= 0 && actionResult <= 4) { 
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
					graphics.drawImage(imageBank.titleFrames[0], (getWidth() - imageBank.titleFrames[0].getWidth()) / 2, (getHeight() - imageBank.titleFrames[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT); 
				} else if (animFrame >= 30 && animFrame < 60) {
					graphics.drawImage(imageBank.titleFrames[1], (getWidth() - imageBank.titleFrames[1].getWidth()) / 2, (getHeight() - imageBank.titleFrames[1].getHeight()) / 2, Graphics.TOP | Graphics.LEFT); 
				} else {
					graphics.drawImage(imageBank.titleFrames[2], (getWidth() - imageBank.titleFrames[2].getWidth()) / 2, (getHeight() - imageBank.titleFrames[2].getHeight()) / 2, Graphics.TOP | Graphics.LEFT); 
				}
				animFrame++; 
				if (animFrame >= 100) { 
					animFrame = 0; 
					graphics.setColor(0); 
					graphics.fillRect(0, 0, getWidth(), getHeight()); 
					graphics.setColor(16777215); 
					graphics.drawString("载入中...", getWidth() / 2, getHeight() / 2 + 30, Graphics.BOTTOM | Graphics.HCENTER); 
					imageBank.loadTitle(3, getWidth(), 0); 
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
				hud.drawIntro(graphics); 
				break;
			case 11:
				switch (cheatCode) {
					case 0: 
						drawResult(graphics); 
						break;
					case 1: 
						drawBetScreen(graphics); 
						break;
					case 2: 
						drawRaceScreen(graphics); 
						break;
				}
				break;
			case 10:
				drawWorldView(graphics); 
				renderHud(graphics, true);	
				drawMoneyPanel(graphics); 
				paintFrame(graphics); 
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
				// onUnused gets 50 up to 250 in steps of 10 over frames 0–20. Over frames 80–99 it
				// gets 250 down to 60. Frames 21–79 pass no value here.
				if (animFrame <= 20) {
					onUnused(50 + animFrame * 10); 
				} else if (animFrame >= 80) {
					onUnused(250 - (animFrame - 80) * 10); 
				}
				// Anchor 3 is HCENTER|VCENTER (1|2), so the image centre sits at the screen
				// centre.
				graphics.drawImage(imageBank.miniFrames[0], getWidth() / 2, getHeight() / 2, 3); 
				onUnused(255); 
				animFrame++; 
				if (animFrame >= 100) { 
					drawWorldView(graphics); 
					renderHud(graphics, true); 
					cutscene = true; 
					hudDrawn = true; 
					imageBank.miniFrames = null; 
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
			if (flags3[7] == 1) {
				if (state == 5) { 
					animFrame--; 
				}
				drawTimer(graphics, animFrame, 18); 
				// Fires only once the count is 4 or less and the player is not between tiles (both
				// offsets 0).
				if (animFrame <= 4 && player.offsetY == 0 && player.offsetX == 0) {
					flags3[7] = 0; 
					player.placeItem(8); 
					showDialog(9, 18, ""); 
					player.playerPos[0] = 0; 
				}
			} else if (flags3[13] == 1) {
				if (state == 5) { 
					animFrame--; 
				}
				drawTimer(graphics, animFrame, 22); 
				if (animFrame <= 4 && player.offsetY == 0 && player.offsetX == 0) {
					flags3[13] = 0; 
					player.placeItem(22); 
					showDialog(23, 22, ""); 
					player.playerPos[0] = 0; 
					player.addProgress(-5000, 0, 3); 
				}
			} else if (flags3[18] == 1) {
				if (state == 5) { 
					animFrame--; 
				}
				drawTimer(graphics, animFrame, 5); 
				if (animFrame <= 4 && player.offsetY == 0 && player.offsetX == 0) {
					flags3[18] = 0; 
					player.placeItem(46); 
					showDialog(0, 418, ""); 
				}
			} else if (flags3[27] == 1) {
				if (state == 5) { 
					animFrame--; 
				}
				drawTimer(graphics, animFrame, 29); 
				if (animFrame <= 4 && player.offsetY == 0 && player.offsetX == 0) {
					player.placeItem(19); 
					player.placeItem(20); 
					flags3[27] = 0; 
					showDialog(20, 9, ""); 
				}
			}
			if (count > 0) { 
				// Anchor 20 is TOP|LEFT (16|4). The overlay is centred as a 134×132 box.
				graphics.drawImage(imgBuffer, (getWidth() - 134) / 2, (getHeight() - 132) / 2, 20); 
			}
		}
		// 绘制对话框
		if (active2) {
			// Maps cursorState[2] to a drawn row: 0→0, 1→1, 2→1, 3→2. Indices 1 and 2 share a row.
			int row = cursorState[2]; 
			if (cursorState[2] >= 2) {
				row--; 
			}
			graphics.drawImage(backBuffer3, itemX, itemY, 20); 
			graphics.drawImage(imageBank.menuFrames[14 + cursorState[2]], itemX + 33, itemY + 85 + row * 29, Graphics.TOP | Graphics.HCENTER); 
			graphics.drawImage(imageBank.menuFrames[8], itemX + 64 - cursorState[3] / 5, itemY + 88 + row * 29, Graphics.TOP | Graphics.RIGHT); 
			graphics.drawImage(imageBank.menuFrames[9], itemX + 157 + cursorState[3] / 5, itemY + 88 + row * 29, Graphics.TOP | Graphics.LEFT); 
			byte selectedItem = cursorState[2]; 
			// Cycles 0–9, so cursorState[3]/5 moves the side arrows outward by 0 or 1 pixel.
			cursorState[3] = (byte) ((cursorState[3] + 1) % 10);
		} else if (bannerShown) {
			graphics.drawImage(backBuffer3, itemX, itemY, 20); 
		} else if (inConfirm) {
			graphics.drawImage(backBuffer3, itemX, itemY, 20); 
		} else if (inSlotMenu) {
			graphics.drawImage(backBuffer3, dialogX, dialogY, 20); 
			if (audioBuf[3] == 0) {
				// Draws only the slot whose index equals audioBuf[4], and only when that index is
				// 0–2.
				for (int index = 0; index < 3; index++) {
					if (index == audioBuf[4]) {
						drawSaveSlot(graphics, audioBuf[4], 1, dialogX, dialogY); 
					}
				}
			} else if (audioBuf[3] == 1) {
				// 继续游戏/重新开始选择
				graphics.setColor(6899724);
				// Slot rows are 44 px apart. Within a slot, audioBuf[5] moves the highlight by 20
				// px between its two options.
				graphics.fillRect(dialogX + 25, dialogY + 40 + audioBuf[4] * 44, 128, 41); 
				graphics.setColor(16774620);
				graphics.fillRect(dialogX + 26, dialogY + 41 + audioBuf[4] * 44 + audioBuf[5] * 20, 126, 19); 
				if (audioBuf[5] == 0) {
					graphics.setColor(13540417);
					// The chosen label is drawn 1 px right and down first, as a shadow under the
					// main text.
					graphics.drawString("继续游戏", dialogX + 89, dialogY + 43 + audioBuf[4] * 44 + fontHeight2 / 2, 17); 
					graphics.setColor(5902352);
				} else {
					graphics.setColor(9856012);
				}
				graphics.drawString("继续游戏", dialogX + 88, dialogY + 42 + audioBuf[4] * 44 + fontHeight2 / 2, 17); 
				if (audioBuf[5] == 1) {
					graphics.setColor(13540417);
					graphics.drawString("重新开始", dialogX + 89, dialogY + 63 + audioBuf[4] * 44 + fontHeight2 / 2, 17); 
					graphics.setColor(5902352);
				} else {
					graphics.setColor(9856012);
				}
				graphics.drawString("重新开始", dialogX + 88, dialogY + 62 + audioBuf[4] * 44 + fontHeight2 / 2, 17); 
			} else if (audioBuf[3] == 2) {  // 无存档提示对话框
				graphics.setColor(6899724);
				graphics.fillRect(dialogX + 25, dialogY + 40, 128, 129); 
				graphics.setColor(16774620);
				graphics.drawString("没有储存的", dialogX + 88, dialogY + 53 + fontHeight2 / 2, 17); 
				graphics.drawString("数据", dialogX + 88, dialogY + 70 + fontHeight2 / 2, 17); 
				graphics.drawString("将会遗失.", dialogX + 88 + fontHeight2, dialogY + 87 + fontHeight2 / 2, 17); 
				graphics.drawString("继续吗?", dialogX + 88 + fontHeight2, dialogY + 114 + fontHeight2 / 2, 17); 
				graphics.setColor(15717268);
				// audioBuf[6] moves the yes/no highlight by 59 px: 0 covers the left option and 1
				// the right.
				graphics.drawRect(dialogX + 88 - 52 + audioBuf[6] * 59, dialogY + 137, 46, 20); 
				graphics.setColor(10844457);
				graphics.fillRect(dialogX + 88 - 51 + audioBuf[6] * 59, dialogY + 138, 45, 19); 
				graphics.setColor(16777215);
				graphics.drawString("是", dialogX + 88 - 30, dialogY + 140 + fontHeight2 / 2, 17); 
				graphics.drawString("否", dialogX + 88 + 30, dialogY + 140 + fontHeight2 / 2, 17); 
			} else if (audioBuf[3] == 3) {  // 重新开始确认对话框
				graphics.setColor(6899724);
				graphics.fillRect(dialogX + 25, dialogY + 40, 128, 129); 
				graphics.setColor(16774620);
				graphics.drawString("重新开始后", dialogX + 88, dialogY + 43 + fontHeight2 / 2, 17); 
				graphics.drawString("将会覆盖已有", dialogX + 88, dialogY + 60 + fontHeight2 / 2, 17); 
				graphics.drawString("的所有数据.", dialogX + 88, dialogY + 77 + fontHeight2 / 2, 17); 
				graphics.drawString("确定要", dialogX + 88, dialogY + 104 + fontHeight2 / 2, 17); 
				graphics.drawString("重新开始吗?", dialogX + 88, dialogY + 121 + fontHeight2 / 2, 17); 
				graphics.setColor(15717268);
				graphics.drawRect(dialogX + 88 - 52 + audioBuf[6] * 59, dialogY + 147, 46, 20); 
				graphics.setColor(10844457);
				graphics.fillRect(dialogX + 88 - 51 + audioBuf[6] * 59, dialogY + 148, 45, 19); 
				graphics.setColor(16777215);
				graphics.drawString("是", dialogX + 88 - 30, dialogY + 150 + fontHeight2 / 2, 17); 
				graphics.drawString("否", dialogX + 88 + 30, dialogY + 150 + fontHeight2 / 2, 17); 
			}
			if (state == 17) { 
				if (audioBuf[3] == 2 || audioBuf[3] == 3) { 
					graphics.setColor(6899724);
					graphics.fillRect(dialogX + 25, dialogY + 40, 128, 129); 
					graphics.setColor(16774620);
					graphics.drawString("读取中..", dialogX + 88, dialogY + 90 + fontHeight2 / 2, 17); 
				} else {
					graphics.setColor(6899724);
					graphics.fillRect(dialogX + 25, dialogY + 40 + audioBuf[4] * 44, 128, 41); 
					graphics.setColor(16774620);
					graphics.drawString("读取中..", dialogX + 88, dialogY + 54 + audioBuf[4] * 44 + fontHeight2 / 2, 17); 
				}
				colsDone++; 
				// Loading waits for the second state-17 paint. That way at least one frame has
				// already shown the loading text before setupGame runs.
				if (colsDone >= 2) {
					inSlotMenu = false; 
					ImageBank bank = imageBank; 
					imageBank.miniFrames = null; 
					bank.titleFrames = null; 
					backBuffer3 = null; 
					dialogGraphics = null; 
					backBuffer4 = null;
					// Here animFrame works as a mode flag: 0 starts a new game in the chosen slot,
					// and any other value loads that slot from the record store.
					if (animFrame == 0) {
						initialized = true; 
					}
					setupGame(true); 
					barDrawn = true; 
					if (animFrame == 0) {
						slot = audioBuf[4]; 
					} else {
						// A negative counter2 stops paint from drawing the curtain.
						counter2 = -1; 
						loadFromRecordStore(audioBuf[4]); 
						barDrawn = true; 
					}
				}
			}
		}
		if ((state >= 5 || state == 2) && message2 != null) {
			int boxWidth = font2.stringWidth(message2) + 10;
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
			graphics.drawString(message2, getWidth() / 2, boxY + 3 + fontHeight2, Graphics.TOP | Graphics.HCENTER); 
			graphics.setColor(0); 
			graphics.fillRect((getWidth() - 30) / 2, boxY + 20, 30, 14); 
			graphics.setColor(6098964);
			graphics.drawRect((getWidth() - 30) / 2, boxY + 20, 29, 14); 
			graphics.setColor(13421619);
			graphics.drawString("OK", getWidth() / 2, boxY + 18 + fontHeight2 / 2, Graphics.TOP | Graphics.HCENTER); 
		}
	}
}
