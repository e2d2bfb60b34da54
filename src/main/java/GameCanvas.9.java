import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主要游戏Canvas对象
 */
public class GameCanvas extends Canvas implements Runnable, GameConstants
{
	int state;
	FarmerController player; //玩家信息类
	GameMap menu;
	PetManager farm;
	NpcManager battle;
	SoundPlayer2 menu2;

	int scrollX;
	int frameCount;
	int pendingAction; //现在按键情况
	Image backBuffer;
	Image backBuffer2;  //图片备用缓冲图片1
	Image backBuffer3; //图片备用缓冲图片2
	Graphics gSprites; //缓冲图片1的画笔
	Graphics dialogGraphics; //画笔
	boolean needsRedraw;
	boolean loading;
	byte tag;
	int actionResult;
	int counter;
	boolean seedPanelReady; //信息面板是否已生成
	int fontHeight2; //字体高度偏移
	Font font2; //用于测量文字宽度的字体
	Font font; //字体
	/**
	 * [i][0] is the kind, with -1 meaning empty. [i][1] is the level, used as a percent bonus on
	 * value.
	 */
	byte[][] boardTiles;  //背包物品的种类与等级
	byte[][] deckTiles; //卡片包的种类与等级
	byte[][][] stageTiles;
	byte[][][] codexEntries;
	int[][] stats; //数值设置
	/**----------------------------- 界面  状态变量 ----------------------- -*/
	byte[] cursorState; //记录光标位置
	int[] coins; //[0 - 资金]
	byte[] modes;
	byte[] flags3;
	/**----------------------------- 其他信息设定 ----------------------- -*/
	String message;
	String[] itemNames;
	String[] labels; //界面中的常用字符
	short[][] cardStats; //植物卡片属性
	int[] prices; //物品的出售价格

	static final byte EMPTY_MARK = (byte) 0x7F;
	
	public void update()
	{
		if (this.pendingAction == -7) //按下右软键
		{
			switch (this.cursorState[0])
			{
			case 10:
				if (this.pendingAction == -7)
				{
					if (this.cursorState[2] >= 10)
					{
						// Screen 10 exits by freeing the panel images and clearing the bag slot
						// held in cursorState[4].
						this.backBuffer3 = this.backBuffer2 = null; //释放缓冲图片
						this.boardTiles[this.cursorState[4]][0] = this.boardTiles[this.cursorState[4]][1] = -1;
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
			if (this.pendingAction == -7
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
			if (this.pendingAction == 9 || this.pendingAction == 49 || (this.cursorState[1] == 0 && this.isActionKey(12))) //标签左移
			{
				this.cursorState[0]--;
				if (this.cursorState[0] < 0)
					this.cursorState[0] = 4;
				this.cursorState[1] = this.cursorState[3] = 0;
				this.paintMainScreen(this.dialogGraphics);
			} else if (this.pendingAction == 10 || this.pendingAction == 51 || (this.cursorState[1] == 0 && this.isActionKey(13))) //标签右移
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
							if (this.farm.selected >= 0)
								this.menu.showPopup(55, 0, 0);
						}
					} else if (this.cursorState[1] == 2)
					{
						switch (this.pendingAction)
						{
						case 1:
						case 50: //上移
							// Tab 0 is a 4-column by 3-row grid of 12 cells.
							this.cursorState[2] -= 4;
							break;
						case 5:
						case 54: //后移
							this.cursorState[2]++;
							break;
						case 2:
						case 52: //前移
							this.cursorState[2]--;
							break;
						case 6:
						case 56: //下移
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
					if (this.pendingAction == 48 && this.deckTiles[this.cursorState[2]][0] >= 0)
					{
						this.menu.showPopup(65, 0, 0);
					} else if (this.isActionKey(14))
					{
						// Swapping with slot 0 lets any card be moved to the front.
						if (this.deckTiles[this.cursorState[2]][0] >= 0)
						{
							//与第一个位置的卡片交换
							byte[] temp2 = new byte[2];
							temp2[0] = this.deckTiles[this.cursorState[2]][0];
							temp2[1] = this.deckTiles[this.cursorState[2]][1];
							this.deckTiles[this.cursorState[2]][0] = this.deckTiles[0][0];
							this.deckTiles[this.cursorState[2]][1] = this.deckTiles[0][1];
							this.deckTiles[0][0] = temp2[0];
							this.deckTiles[0][1] = temp2[1];
							this.drawGrid(18, 36, 0, this.dialogGraphics);
						}
					} else
						this.moveCursorGrid();
					break;
				case 2: //标签3
					if (this.pendingAction == 48 && this.boardTiles[this.cursorState[2]][0] >= 0)
					{
						// Kinds 80 and up cannot be discarded. Other kinds ask for confirmation
						// with popup 23.
						if (this.boardTiles[this.cursorState[2]][0] >= 80)
						{
							this.showNotice("不能丢弃.", 1);
						} else
							this.menu.showPopup(23, 0, 0);
					} else
						this.handleGridAction(36);
					break; //此函数集合了八个按键的所有动作
				case 3: //标签4
					switch (this.pendingAction)
					{
					case 8:
					case 53: //确定键
					case -6:
						// Row 0 opens the panel when coins[5] >= 0. Otherwise this reads flags3[31
						// + (row-1)*5], which is flags3[26] for row 0.
						if (this.cursorState[2] == 0 && this.coins[5] >= 0)
						{
							this.drawSeedPanel();
						} else if (this.flags3[31 + (this.cursorState[2] - 1) * 5] == -1)
						{
							this.menu.showPopup(68, 0, 0);
						}
						break;
					case 1:
					case 50: //上移
						this.cursorState[2]--;
						break;
					case 6:
					case 56: //下移
						this.cursorState[2]++;
						break;
					case 2:
					case 52: //前移
						this.cursorState[3]--;
						break;
					case 5:
					case 54: //后移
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
					case -6:
					case 53:
					case 8: //确定键
						switch (this.cursorState[2])
						{
						case 0: // 存储
							this.saveToRecordStore(true);
							break;
						case 1: // 读取
							this.loadSaveSlots();
							break;
						case 2: // 主菜单
							this.showMainMenu();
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
					case 1:
					case 50: //上移
						this.cursorState[2]--;
						break;
					case 6:
					case 56: //下移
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
			if (this.pendingAction == 9 || this.pendingAction == 49 || (this.cursorState[1] == 0 && this.isActionKey(12))) //标签左移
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
			} else if (this.pendingAction == 10 || this.pendingAction == 51 || (this.cursorState[1] == 0 && this.isActionKey(13))) //标签右移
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
							if (this.stageTiles[this.cursorState[4]][this.cursorState[2]][0] >= 0)
							{
								// The buy price is base cardStats[kind][6] plus the level as a
								// percent, truncated. For example, base 200 at level 10 gives 200
								// + 20 = 220.
								temp = this.cardStats[this.stageTiles[this.cursorState[4]][this.cursorState[2]][0]][6] + this.cardStats[this.stageTiles[this.cursorState[4]][this.cursorState[2]][0]][6] * this.stageTiles[this.cursorState[4]][this.cursorState[2]][1] / 100;
								if (this.farm.skillId >= 9 && this.farm.skillId <= 11)
									temp -= temp * (10 * (farm.skillId - 8)) / 100;
								if (this.coins[0] < temp)
								{
									this.showNotice("资金不足.", 1);
								} else
								{
									this.plantSeed(temp);
									this.paintCounter(this.dialogGraphics);
									this.drawGrid(18, 30, 2, this.dialogGraphics);
								}
							}
						} else if (this.cursorState[4] == 7)
						{
							if (this.stageTiles[4][this.cursorState[2]][0] >= 0)
							{
								// Shop 7 sells kinds 60 and up at ((k-60)%5+1)*450 + (k-60)/5*200,
								// times 13. For example, kind 67 gives (3*450 + 200)*13 = 20150.
								int tempPrice = (((this.stageTiles[4][this.cursorState[2]][0] - 60) % 5 + 1) * 450 + (this.stageTiles[4][this.cursorState[2]][0] - 60) / 5 * 200) * 13;
								// Funds are checked before space. findFreeSlot is called again
								// below for the actual slot.
								if (this.coins[0] < tempPrice)
								{
									this.showNotice("资金不足.", 1);
								} else if (this.player.findFreeSlot(0) == -1)
								{
									this.showNotice("背包已满.", 1);
								} else
								{
									this.coins[0] -= tempPrice;
									temp = this.player.findFreeSlot(0);
									this.boardTiles[temp][0] = this.stageTiles[4][this.cursorState[2]][0];
									// Items from shop 7 always arrive at level 10.
									this.boardTiles[temp][1] = 10;
									// Only the kind is set to -1, which is enough to mark the slot
									// empty.
									this.stageTiles[4][this.cursorState[2]][0] = -1;
									this.paintCounter(this.dialogGraphics);
									this.drawGrid(18, 30, 3, this.dialogGraphics);
								}
							}
						} else if (this.cursorState[4] == 8)
						{
							if (this.stageTiles[5][this.cursorState[2]][0] >= 0)
							{
								// Shop 8 charges 13 times the item's sell value, and the bought
								// item keeps its level.
								int tempPrice = (this.cardStats[this.stageTiles[5][this.cursorState[2]][0]][7] + this.cardStats[this.stageTiles[5][this.cursorState[2]][0]][7] * this.stageTiles[5][this.cursorState[2]][1] / 100) * 13;
								if (this.coins[0] < tempPrice)
								{
									this.showNotice("资金不足.", 1);
								} else if (this.player.findFreeSlot(0) == -1)
								{
									this.showNotice("背包已满.", 1);
								} else
								{
									this.coins[0] -= tempPrice;
									temp = this.player.findFreeSlot(0);
									this.boardTiles[temp][0] = this.stageTiles[5][this.cursorState[2]][0];
									this.boardTiles[temp][1] = this.stageTiles[5][this.cursorState[2]][1];
									this.stageTiles[5][this.cursorState[2]][0] = -1;
									this.paintCounter(this.dialogGraphics);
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
						if (this.boardTiles[this.cursorState[2]][0] >= 0)
						{
							// Kinds below 60 sell at full value in shop 3 and at 80% elsewhere.
							// For example, a value of 220 gives 176.
							if (this.boardTiles[this.cursorState[2]][0] < 60)
							{
								if (this.cursorState[4] == 3)
									this.coins[0] += this.cardStats[this.boardTiles[this.cursorState[2]][0]][7] + this.cardStats[this.boardTiles[this.cursorState[2]][0]][7] * this.boardTiles[this.cursorState[2]][1] / 100;
								else
									this.coins[0] += (this.cardStats[this.boardTiles[this.cursorState[2]][0]][7] + this.cardStats[this.boardTiles[this.cursorState[2]][0]][7] * this.boardTiles[this.cursorState[2]][1] / 100) * 80 / 100;
								this.boardTiles[this.cursorState[2]][0] = -1;
								this.boardTiles[this.cursorState[2]][1] = -1;
								this.paintCounter(this.dialogGraphics);
								this.drawGrid(18, 30, 1, this.dialogGraphics);
							} else if (this.boardTiles[this.cursorState[2]][0] < 75)
							{
								// Kinds 60..74 sell for ((k-60)%5+1)*300 + (k-60)/5*200. For
								// example, kind 67 gives 900 + 200 = 1100.
								this.coins[0] += ((this.boardTiles[this.cursorState[2]][0] - 60) % 5 + 1) * 300 + (this.boardTiles[this.cursorState[2]][0] - 60) / 5 * 200;
								this.boardTiles[this.cursorState[2]][0] = -1;
								this.boardTiles[this.cursorState[2]][1] = -1;
								this.paintCounter(this.dialogGraphics);
								this.drawGrid(18, 30, 1, this.dialogGraphics);
							} else if (this.boardTiles[this.cursorState[2]][0] >= 100)
							{
								this.coins[0] += this.prices[this.boardTiles[this.cursorState[2]][0] - 100];
								this.boardTiles[this.cursorState[2]][0] = -1;
								this.boardTiles[this.cursorState[2]][1] = -1;
								this.paintCounter(this.dialogGraphics);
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
				if (this.boardTiles[this.cursorState[2]][0] >= 0)
				{
					if (this.boardTiles[this.cursorState[2]][0] < 60)
					{
						this.closeScreen();
						if (this.actionResult == 3)
							this.state = 7;

						if (this.cursorState[0] == 11)
						{
							// rewards[0..5] hold three kind/level pairs, with the chosen bag item
							// as the middle pair. rewards[6..8] receive their values.
							this.player.rewards[0] = this.getRandom(57);
							this.player.rewards[1] = 1 + this.getRandom(98);
							this.player.rewards[2] = this.boardTiles[this.cursorState[2]][0];
							this.player.rewards[3] = this.boardTiles[this.cursorState[2]][1];
							this.player.rewards[4] = this.getRandom(57);
							this.player.rewards[5] = 1 + this.getRandom(98);
							for (int b = 0; b < 3; b++)
							{
								// b<<1 selects pair b. The value is cardStats[kind][7] plus the
								// level as a percent.
								this.player.rewards[6 + b] = this.cardStats[this.player.rewards[b << 1]][7] + this.cardStats[this.player.rewards[b << 1]][7] * this.player.rewards[1 + (b << 1)] / 100;
								// Kinds below 54 get +30% when kind%18 is 16 or 17, or when
								// kind%18/4 equals modes[1]. For example, kind 22 has 22%18 = 4
								// and 4/4 = 1, so a value of 150 becomes 195 when modes[1] is 1.
								if (this.player.rewards[b << 1] < 54 && (this.player.rewards[b << 1] % 18 >= 16 || this.player.rewards[b << 1] % 18 / 4 == this.modes[1]))
								{
									this.player.rewards[6 + b] += this.player.rewards[6 + b] * 30 / 100; //符合条件时加成30%
								}
							}
							this.flags3[29] = 3;
							this.battle.loadAnimation(110);
						} else if (this.cursorState[0] == 12)
						{
							// A counter of 0 or 1 picks that effects row, and any other value
							// picks row 2.
							if (this.counter == 0)
								this.farm.effects[0][this.player.selectedIndex][1] = this.boardTiles[this.cursorState[2]][0];
							else if (this.counter == 1)
								this.farm.effects[1][this.player.selectedIndex][1] = this.boardTiles[this.cursorState[2]][0];
							else
								this.farm.effects[2][this.player.selectedIndex][1] = this.boardTiles[this.cursorState[2]][0];
						} else
						{
							int petCard2 = this.cardStats[this.boardTiles[this.cursorState[2]][0]][7] + this.cardStats[this.boardTiles[this.cursorState[2]][0]][7] * this.boardTiles[this.cursorState[2]][1] / 100;
							this.startAction(petCard2);
							this.menu2.updateWeather(13, false);
						}
						// The item is removed after each of the three uses.
						this.boardTiles[this.cursorState[2]][0] = -1; //清空背包格子
						this.boardTiles[this.cursorState[2]][1] = -1;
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
			case 8:
			case 53: //确定键
			case -6:
				// codexEntries[screen][row] is {skill id, remaining learn count}. A count of 0 or
				// less means nothing is left to learn.
				if (this.codexEntries[this.cursorState[4]][this.cursorState[2]][1] <= 0)
					this.showNotice("已学会.", 1);
				else if (this.menu.cropPrices[(this.codexEntries[this.cursorState[4]][this.cursorState[2]][0] << 2) + this.player.skillLevels[this.codexEntries[this.cursorState[4]][this.cursorState[2]][0]]] > this.coins[0])
					this.showNotice("资金不足.", 1);
				else
				{
					this.coins[0] -= this.menu.cropPrices[(this.codexEntries[this.cursorState[4]][this.cursorState[2]][0] << 2) + this.player.skillLevels[this.codexEntries[this.cursorState[4]][this.cursorState[2]][0]]];
					this.player.skillLevels[this.codexEntries[this.cursorState[4]][this.cursorState[2]][0]]++;
					this.codexEntries[this.cursorState[4]][this.cursorState[2]][1]--;
					this.paintCounter(this.dialogGraphics);
					this.paintListRows(this.dialogGraphics);
					this.showNotice("学会" + this.menu.skillNames[this.codexEntries[this.cursorState[4]][this.cursorState[2]][0]], 0);
				}
				break;
			case 1:
			case 50: //上移
				this.cursorState[2]--;
				// Rows 0..4 wrap both ways.
				if (this.cursorState[2] < 0)
					this.cursorState[2] = 4;
				break;
			case 6:
			case 56: //下移
				this.cursorState[2]++;
				if (this.cursorState[2] >= 5)
					this.cursorState[2] = 0;
				break;
			}
		} else if (this.cursorState[0] == 9) //宠物选择
		{
			switch (this.pendingAction)
			{
			case 8:
			case 53: //确定键
			case -6:
				// same is set when any of the 15 units already has this pet index in column 5.
				boolean same = false;
				for (int b = 0; b < 15; b++)
					if (this.farm.units[b][5] == this.cursorState[2])
						same = true;
				// Pets whose petStats[i][0] is 0 have a price in petStats[i][1]. If the player
				// cannot afford it, popup 69 is shown unless the pet is a duplicate.
				if (this.farm.petStats[this.cursorState[2]][0] == 0)
				{
					if (this.farm.unitCount >= 15)
					{
						this.showNotice("宠物数量已满。", 1);
					} else if (this.coins[0] < this.farm.petStats[this.cursorState[2]][1])
					{
						if (same)
						{
							this.showNotice("已有相同的宠物。", 1);
						} else
						{
							this.menu.showPopup(69, 0, 0);
						}
					} else
					{
						if (same)
						{
							this.showNotice("已有相同的宠物。", 1);
						} else
							this.menu.showPopup(22, 0, 0);
					}
				} else
				{
					if (this.farm.unitCount >= 15)
					{
						this.showNotice("宠物数量已满。", 1);
					} else if (same)
					{
						this.showNotice("已有相同的宠物。", 1);
					} else
						this.menu.showPopup(22, 0, 0);
				}
				break;
			case 1:
			case 50: //上移
				this.cursorState[2]--;
				break;
			case 6:
			case 56: //下移
				this.cursorState[2]++;
				break;
			}
			// cursorState[3] is the top of a 5-row list window.
			if (this.cursorState[2] - this.cursorState[3] < 0 && this.cursorState[3] > 0)
				this.cursorState[3]--;
			// Moving down past the end returns to row 0. Moving up from row 0 goes to the last
			// row, and the check below scrolls it into view. For example, with 8 loaded, -1
			// becomes 7 with top 3.
			if (this.cursorState[2] >= farm.loadedCount)
				this.cursorState[2] = this.cursorState[3] = 0;
			else if (this.cursorState[2] < 0)
				this.cursorState[2] = (byte) (this.farm.loadedCount - 1);
			if (this.cursorState[2] - this.cursorState[3] > 4)
				this.cursorState[3] = (byte) (this.cursorState[2] - 4);
		} else if (this.cursorState[0] == 10)
		{
			processInput();
		}
		this.pendingAction = -999;
	}
	
	/**
	 * 生成信息面板图片：标题名称与逐字排版的文字内容
	 */
	public void drawSeedPanel()
	{
		// The first two characters of questText are an NPC index, where a negative value selects
		// the fixed name. parseInt throws if they are not a number.
		int npcId = Integer.parseInt(this.menu.questText.substring(0, 2));
		String sTemp = this.menu.questText.substring(2, this.menu.questText.length());
		this.backBuffer2 = Image.createImage(106, 120);
		this.gSprites = this.backBuffer2.getGraphics();
		this.gSprites.setFont(this.font);
		this.gSprites.setColor(0x5D1014);
		this.gSprites.fillRect(0, 0, 106, 120);
		this.gSprites.setColor(0xEFE2C1);
		gSprites.drawRect(1, 1, 103, 117);
		if (npcId >= 0)
			this.gSprites.drawString(this.battle.npcNames[npcId], 4, 6 + this.fontHeight2, Graphics.LEFT | Graphics.TOP);
		else
			this.gSprites.drawString("洛伊", 4, 6 + this.fontHeight2, Graphics.LEFT | Graphics.TOP);
		int tx, ty;
		tx = 4;
		ty = 24;
		this.gSprites.setColor(0xFFFFFF);
		// The text is drawn one character at a time so it can wrap anywhere. A line wraps once x
		// reaches 90, and lines are 18 px apart.
		for (int b = 0; b < sTemp.length(); b++)
		{
			// Widths are measured with font2 while drawing uses font, so the two should match.
			this.gSprites.drawString(sTemp.substring(b, b + 1), tx, ty + this.fontHeight2, Graphics.LEFT | Graphics.TOP);
			//行首的空格不占宽度
			if (!((sTemp.substring(b, b + 1).equals(" ") && tx == 4)))
				tx += this.font2.stringWidth(sTemp.substring(b, b + 1));

			if (tx >= 106 - 16)
			{
				tx = 4;
				ty += 18;
			}
		}
		// update() shows this panel only after the image is complete.
		this.seedPanelReady = true;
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
		case 1:
		case 50: //上移
			this.cursorState[2] -= 8;
			break;
		case 5:
		case 54: //后移
			this.cursorState[2]++;
			break;
		case 2:
		case 52: //前移
			this.cursorState[2]--;
			break;
		case 6:
		case 56: //下移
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
	public void handleGridAction(int scx)
	{
		switch (this.pendingAction)
		{
		case 1:
		case 50: //上移
			this.cursorState[2] -= 8;
			break;
		case 5:
		case 54: //后移
			this.cursorState[2]++;
			break;
		case 2:
		case 52: //前移
			this.cursorState[2]--;
			break;
		case 6:
		case 56: //下移
			this.cursorState[2] += 8;
			break;
		case 8:
		case 53: //确定键
		case -6:
			if (this.boardTiles[this.cursorState[2]][0] >= 0)
			{
				// Kinds 75..99 and above 101 are special items. Kinds below 75, and kinds 100 and
				// 101, open popup 3 instead.
				if (this.boardTiles[this.cursorState[2]][0] >= 75 && (this.boardTiles[this.cursorState[2]][0] < 100 || this.boardTiles[this.cursorState[2]][0] > 101))
				{
					if (this.boardTiles[this.cursorState[2]][0] == 75)
					{
						// Kind 75 is consumed only when a free seed slot exists. The save runs
						// after the bag is cleared, and the return skips the bounds and scrolling
						// below.
						if (this.player.findEmptySlot() >= 0)
						{
							this.boardTiles[this.cursorState[2]][0] = (byte) (this.boardTiles[this.cursorState[2]][1] = -1);
							this.buildLottery(true);
							this.saveToRecordStore(false);
							return;
						} else
						{
							this.showNotice("种子数量已满。", 1);
						}
					} else if (this.boardTiles[this.cursorState[2]][0] == 83)
					{
						this.showDialog(0, 209 + 352, "");
					}
				} else
				{
					this.menu.popupVisible = true;
					this.menu.showPopup(3, 0, 0);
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
				this.cursorState[3] = (byte) (18 / 2 - 5);
				this.drawGrid(18, scx, 1, this.dialogGraphics);
			}
		} else if (this.cursorState[2] >= 9 * 8)
		{
			// Wrapping forward returns to the same column in the first row with the view at the
			// top. For example, 68+8 = 76 becomes 4.
			this.cursorState[2] = (byte) (this.cursorState[2] % (9 * 8));
			this.cursorState[3] = 0;
			this.drawGrid(18, scx, 1, this.dialogGraphics);
		}

		//光标超出可见的5行时滚动
		if ((this.cursorState[2] - (this.cursorState[3] << 3)) >= 40)
		{
			this.cursorState[3]++;
			this.drawGrid(18, scx, 1, this.dialogGraphics);
		} else if ((this.cursorState[2] - (this.cursorState[3] << 3)) < 0)
		{
			this.cursorState[3]--;
			this.drawGrid(18, scx, 1, this.dialogGraphics);
		}
	}
}
