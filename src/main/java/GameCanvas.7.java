import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, GameConstants {
   static byte sharedFlag;
   static final byte BAR_HEIGHT = 16;
   static final byte BYTE_MAX = 127;
   ImageBank images;
   FarmerController player;
   GameMap menu;
   PetManager farm;
   NpcManager battle;
   WeatherEffects hud;
   SoundPlayer2 menu2;
   boolean paused;
   int state;
   int viewX;
   int viewY;
   int screenWidth;
   int screenHeight;
   int clipWidth;
   int clipHeight;
   int columns;
   int rows;
   int dialogX;
   int dialogY;
   int lotteryX;
   int lotteryY;
   int tileSize;
   int scrollX;
   int scrollY;
   int pendingAction;
   int currentMap;
   boolean active;
   boolean suspended;
   int actionResult;
   Image backBuffer2;
   Graphics backGraphics;
   Image backBuffer3;
   Graphics dialogGraphics;
   byte phase;
   short[][] itemTable;
   byte[] saveData;
   int day;
   byte dialogKind;
   byte[] buffer3;
   int[][] stats;
   Font font;
   int textOffset;
   int[] coins;
   int lastHour;
   byte[] flags3;
   byte[] flags2;
   byte[] flags;
   int animFrame;
   int pendingDialog;
   String message;
   int counter;
   int counter2;
   int[] costs;
   int cursor;
   public int[] itemValues;
   String[] labels;
   String[] itemNames;
   private int selectedIndex;

   /**
    * Paints one frame and also runs game logic, so this order is the order things happen each
    * frame. A pending key is handled before anything is drawn.
    */
   public void paint2(Graphics dc) {
      if (this.actionResult == 1 && this.player.state == 4) {
         this.player.drawProgress();
      } else if (this.pendingAction != -999 && this.state != 9) {
         if (this.battle.dialogNext == 0) {
            if (this.state == 6) {
               this.battle.handleDialogKey(this.pendingAction);
            } else if (this.state != 7 && this.flags3[30] == 0) {
               this.handleKeyAction();
            }
         }

         if (this.state == 1 || this.state == 13) {
            return;
         }
      }

      // A nonzero flags[3] replaces the world with a black screen and only the HUD is drawn.
      if (this.flags[3] == 0) {
         this.render(dc);
      }

      if (this.state != 6) {
         dc.setClip(this.viewX, this.viewY, this.clipWidth, this.clipHeight);
      } else {
         // In state 6 the bottom 16 rows, the same 16 as BAR_HEIGHT, stay outside the clip.
         dc.setClip(this.viewX, this.viewY, this.clipWidth, this.clipHeight - 16);
      }

      if (this.flags[3] == 0) {
         this.hud.drawEffects(dc, 0);
         if (this.currentMap >= 0 && this.currentMap <= 2) {
            this.farm.paintEffects(dc);
         }

         // The pet is drawn before the player when the player is to its right or moving right, so
         // the player overlaps it. The later pet test is the exact opposite, so the pet is never
         // drawn twice in one frame.
         if (this.currentMap == this.player.mapId && this.farm.selected >= 0
            && (this.player.x > this.farm.x || this.player.moveX > 0)
            && this.flags3[12] != 2) {
            this.farm.paintPet(dc);
         }

         if (this.currentMap == 50) {
            // Map 50 units are depth-sorted and drawn in two layers around the player. They are
            // only updated after the second layer.
            this.farm.sortDrawOrder();
            this.farm.paintUnits(dc, 0);
         }

         this.battle.drawNpcs(dc, 0);
         if (this.currentMap == this.player.mapId) {
            this.player.draw(dc, this.images);
         }

         if (this.farm.selected >= 0
            && this.player.x <= this.farm.x
            && this.player.moveX <= 0
            && this.flags3[12] != 2) {
            this.farm.paintPet(dc);
         }

         this.markVisible(this.player.y, this.player.x, this.player.moveY, this.player.moveX, 0);

         if (this.farm.selected >= 0 && this.flags3[12] != 2) {
            this.markVisible(this.farm.y, this.farm.x, this.farm.offset[0], this.farm.offset[1], 1);
         }

         if (this.currentMap == 50) {
            this.farm.paintUnits(dc, 1);
            this.farm.updateUnits();
         }

         this.drawVisibleCells(dc);
         this.hud.drawEffects(dc, 1);
         this.battle.drawNpcs(dc, 1);
         this.player.update();
         this.drawBanner(dc);
         if (this.flags3[15] == 3) {
            this.drawSlots(dc);
         }
      } else {
         dc.setColor(0);
         dc.fillRect(this.viewX, this.viewY, this.screenWidth, this.clipHeight);
         if (this.player.state == 10) {
            this.player.update();
         }

         this.renderHud(dc, false);
      }

      // With flags[0] at 0 the transition is drawn under the HUD, and with any other non-negative
      // value it is drawn over it; -1 skips both. The player's nextState and hover text are
      // cleared on every such frame.
      if (this.flags[0]
         >= 0) {
         if (this.flags[0] == 0) {
            this.hud.drawTransition(dc);
         }

         this.renderHud(dc, false);
         this.player.nextState = -1;
         this.player.hoverText = "";
         if (this.flags[0] != 0) {
            this.hud.drawTransition(dc);
         }
      }

      if (this.currentMap == 59) {
         this.hud.drawSpotlight(dc);
         if (this.player.y == 8 && this.player.x == 19 && this.state != 6
            && this.battle.dialogNext == 0) {
            this.showDialog(99, 14, "钓鱼的开发人员");
         }
      }

      // The clip reaches 48 rows past the screen height so the panels drawn below are not clipped.
      dc.setClip(0, 0, this.screenWidth, this.screenHeight + 48);
      if (this.state != 6 && this.state != 9
         && !this.active) {
         // saveData[0] counts frames up to the limit in saveData[2]. On map 60 it only runs while
         // the player state is 5 or 9. Both are bytes, so the limit is at most 127.
         if (this.counter == 0
            && (this.currentMap != 60 || this.player.state == 9 || this.player.state == 5)) {
            this.saveData[0]++;
         }

         if (this.saveData[0] >= this.saveData[2]
            && (this.currentMap != 60 || this.player.state == 9 || this.player.state == 5)
            && this.state != 6) {
            this.saveData[0] = 0;
            this.advanceFrame(dc);
         }

         if (this.battle.dialogNext == 0) {
            this.drawMoneyPanel(dc);
            // npcData[..][15] picks the screen an NPC opens: 1-4 open menu screens 0-3, 5-7 open
            // intro screens 0-2, 8 opens the result screen, 9 runs a skill-gated event, and 10-11
            // open menu screens 7-8. NPCs whose npcData[..][0] is 60 open nothing. skipIndex is
            // cleared afterwards so the screen opens only once.
            if (this.battle.skipIndex >= 0 && this.battle.npcData[this.battle.skipIndex][15] > 0) {
               if (this.battle.npcData[this.battle.skipIndex][0] != 60) {
                  switch(this.battle.npcData[this.battle.skipIndex][15]) {
                     case 1:
                     case 2:
                     case 3:
                     case 4:
                        this.openMenuScreen(this.battle.npcData[this.battle.skipIndex][15] - 1);
                        break;
                     case 5:
                     case 6:
                     case 7:
                        this.openIntroScreen(this.battle.npcData[this.battle.skipIndex][15] - 5);
                        break;
                     case 8:
                        this.openResultScreen();
                        break;
                     case 9:
                        if (this.player.skillLevels[9] == 0) {
                           this.showDialog(39, 5, "");
                        } else if (this.flags3[14] == 0) {
                           this.menu.runEvent(30, 0, 0);
                        }
                        break;
                     case 10:
                     case 11:
                        this.openMenuScreen(this.battle.npcData[this.battle.skipIndex][15] - 3);
                  }
               }

               this.battle.skipIndex = -1;
            }
         }

         this.drawHealthBars(dc);
      }

      if (this.state == 5 && this.battle.dialogNext > 0) {
         this.battle.runTalkCommand();
      } else if (this.state == 7 && this.player.moveY == 0 && this.player.moveX == 0 && this.flags[0] == -1) {
         this.battle.updateScript();
      }

      // A pending weather change waits until the player stands still and is then applied once.
      if (this.lastHour >= 0 && this.player.moveY == 0 && this.player.moveX == 0) {
         this.updateWeather(this.lastHour, true);
         this.lastHour = -1;
      }

      // A queued dialog is held until the player is idle and no other dialog is running.
      if (this.state == 5 && this.player.state == 0 && this.pendingDialog >= 0
         && this.battle.dialogNext == 0) {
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
            this.viewX + (6 + i * 3) * this.tileSize - this.scrollX - 10,
            this.viewY + 3 * this.tileSize - this.scrollY,
            36,
            17
         );
         dc.setColor(2686986);
         dc.drawRect(
            this.viewX + (6 + i * 3) * this.tileSize - this.scrollX - 10,
            this.viewY + 3 * this.tileSize - this.scrollY,
            35,
            16
         );
         // Anchor 24 is TOP|RIGHT, so the number is right-aligned 33 pixels from the box's left
         // edge.
         dc.drawString(
            new StringBuffer().append(this.player.rewards[i]).append("").toString(),
            this.viewX + (6 + i * 3) * this.tileSize - this.scrollX + 23,
            this.viewY + 3 * this.tileSize - this.scrollY + 2 + this.textOffset,
            24
         );
      }

      // Count down the two refill timers and top up the matching reward when one runs out
      if (this.day < 18 && this.state != 6) {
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
    * Builds the 100x98 lottery panel, centred on screen, into backBuffer2. With regenerate false
    * the previous stats are kept and only the panel is redrawn.
    */
   public void buildLottery(boolean regenerate) {
      this.lotteryX = (this.getWidth() - 100) / 2;
      this.lotteryY = (this.getHeight() - 98) / 2;
      this.state = 10;
      this.images.loadLotto();
      this.flags2[0] = 10;
      this.flags2[1] = 0;
      // The previous flags2[2] is kept in flags2[4] before it is cleared.
      this.flags2[4] = this.flags2[2];
      this.flags2[2] = 0;
      this.animFrame = 0;
      this.backBuffer2 = Image.createImage(100, 98);
      this.dialogGraphics = this.backBuffer2.getGraphics();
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
               this.stats[0][2] = this.randomInt(this.farm.loadedCount - 1);
            } while(this.farm.petStats[this.stats[0][2]][0] != 0);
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
               int symbol = this.randomInt(2);
               this.stats[7][0] = this.stats[8][0] = this.stats[9][0] = symbol;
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
      this.drawTileFrame(this.dialogGraphics, 0, this.stats[1][0], 79, 28, 20);
      this.dialogGraphics.drawImage(this.images.menuFrames[0], 10, 6, 16 | 4);

      int i;
      for(i = 0; i < 5; ++i) {
         this.dialogGraphics.drawImage(this.images.workFrames[0], 4 + i * 19, 47, 20);
         this.drawTileFrame(this.dialogGraphics, 1, 0, 4 + i * 19, 47, 20);
      }

      this.dialogGraphics.setColor(14198089);

      for(i = 0; i < 3; ++i) {
         this.dialogGraphics.drawRect(38 + i * 20, 65, 17, 17);
         this.dialogGraphics.drawImage(this.images.menuFrames[9], 39 + i * 20, 66, 16 | 4);
      }

      this.dialogGraphics.setColor(8609567);
      this.dialogGraphics.drawRect(3, 85, 93, 9);
      this.dialogGraphics.setColor(16777215);
      this.dialogGraphics.drawLine(4, 86, 95, 86);
      this.dialogGraphics.setColor(16774359);
      this.dialogGraphics.fillRect(4, 87, 92, 7);
      this.dialogGraphics.drawImage(this.images.menuFrames[7], 6, 87, 16 | 4);
      this.dialogGraphics.drawImage(this.images.menuFrames[8], 71, 87, 16 | 4);
      this.dialogGraphics.drawImage(this.images.menuFrames[2], 9, 64, 16 | 4);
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
         this.dialogGraphics.drawString(prize, 74, 29 + this.textOffset, 24);
      } else if (this.stats[0][0] == 1) {
         this.dialogGraphics.drawString(this.farm.petNames[this.stats[0][2]], 74, 29 + this.textOffset, 24);
      }
   }

   /**
    * Opens mini-game kind 0, 1 or 2 on a 176x202 panel centred on screen. buffer3 holds the game's
    * state, and its size depends on the kind.
    */
   public void openDialog(int dialogKind) {
      this.dialogX = (this.getWidth() - 176) / 2;
      this.dialogY = (this.getHeight() - 202) / 2;
      this.images.loadMini(dialogKind);
      this.images.loadMoney();
      this.state = 11;
      this.dialogKind = (byte)dialogKind;
      // The current sound is kept in soundState[2] before soundState[0] is set to -1.
      this.menu2.soundState[2] = this.menu2.soundState[0];
      this.menu2.soundState[0] = -1;
      this.flags2[0] = 100;
      int panelHeight = 175;
      // Kind 2 gets a panel 17 pixels taller: 192 instead of 175.
      if (dialogKind == 2) {
         panelHeight += 17;
      }

      this.backBuffer3 = Image.createImage(176, 202);
      this.dialogGraphics = this.backBuffer3.getGraphics();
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
      this.menu2.play(15 + dialogKind, false);
      switch(dialogKind) {
         case 0:
            this.dialogGraphics.setColor(6098964);
            this.dialogGraphics.fillRect(15, 10, 146, 35);
            this.dialogGraphics.setColor(8937242);
            this.dialogGraphics.fillRect(17, 12, 142, 31);
            this.dialogGraphics.drawImage(this.images.miniFrames[1], 27, 49, 20);
            this.dialogGraphics.drawImage(this.images.miniFrames[1], 134, 49, 20);
            this.dialogGraphics.drawImage(this.images.miniFrames[2], 42, 49, 20);
            this.dialogGraphics.drawImage(this.images.miniFrames[2], 42, 104, 20);
            this.dialogGraphics.setColor(10976823);
            this.dialogGraphics.drawRect(26, 48, 123, 71);
            this.dialogGraphics.setColor(8673024);
            this.dialogGraphics.drawRect(42, 64, 91, 39);

            for(int i = 0; i < 3; ++i) {
               this.dialogGraphics.drawImage(this.images.miniFrames[3], 43 + i * 30, 68, 20);
            }

            this.dialogGraphics.drawImage(this.images.miniFrames[4], 58, 119, 20);
            this.dialogGraphics.setColor(6098964);
            this.dialogGraphics.fillRect(15, 146, 146, 27);
            this.dialogGraphics.setColor(8937242);
            this.dialogGraphics.drawRect(17, 148, 141, 22);
            this.dialogGraphics.setColor(2625028);
            this.dialogGraphics.fillRect(18, 149, 140, 21);
            this.paintCounter(this.dialogGraphics);
            // buffer3 for kind 0 holds the phase in [0] (-1 until started), a frame tick in [1],
            // and the three reel symbols in [2..4], which are used as itemFrames indices.
            this.buffer3 = new byte[5];
            this.buffer3[0] = -1;

            for(int i = 0; i < 3; ++i) {
               this.buffer3[2 + i] = (byte)this.randomInt(2);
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
            this.dialogGraphics.drawImage(this.images.miniFrames[1], 26, 83, 20);
            this.dialogGraphics.drawImage(this.images.miniFrames[2], 134, 83, 20);
            this.dialogGraphics.drawImage(this.images.iconFrames[3], 78, 96, 20);
            this.dialogGraphics.setColor(8937242);
            this.dialogGraphics.drawString("/ 20", 88, 55 + this.textOffset, 20);
            this.paintCounter(this.dialogGraphics);
            this.buffer3 = new byte[11];
            this.buffer3[0] = 0;
            this.buffer3[2] = (byte)this.randomInt(57);

            // Repeats the draw until buffer3[3] differs from buffer3[2].
            for(int i = 0; i < 1; ++i) {
               this.buffer3[3] = (byte)this.randomInt(57);
               if (this.buffer3[2] == this.buffer3[3]) {
                  i--;
               }
            }

            this.buffer3[4] = 30;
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
                  InputStream stream = openResource(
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
               this.dialogGraphics.drawImage(this.images.miniFrames[6], 10 + i * 12, 56, 20);
               this.dialogGraphics.drawImage(this.images.miniFrames[6], 10 + i * 12, 138, 20);
            }

            this.dialogGraphics.drawImage(this.images.miniFrames[2], 88, 56, 17);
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

            // buffer3 for kind 2 keeps the three pet ids in [12..14] and three random values in
            // [7..9].
            this.buffer3 = new byte[15];
            this.buffer3[12] = petIds[0];
            this.buffer3[13] = petIds[1];
            this.buffer3[14] = petIds[2];

            for(i = 0; i < 3; ++i) {
               this.buffer3[7 + i] = (byte)this.randomInt(3);
            }

            this.player.rewards = new int[2];
      }

      if (this.player.hudIcon[0] == 0) {
         this.player.hudIcon[0] = -1;
      }

      this.player.hudIcon[2] = -1;
   }

   /**
    * Draws and advances the kind-0 slot game by one frame. buffer3[0] runs from -1 (waiting)
    * through 0-2 (reels stopped so far) to 3 (showing the outcome) and 4 (finished). buffer3[1]
    * counts frames within a phase.
    */
   public void drawResult(Graphics graphics) {
      graphics.drawImage(this.backBuffer3, this.dialogX, this.dialogY, 20);
      graphics.setColor(16777215);
      if (this.buffer3[0] == -1) {
         graphics.drawString("请开始!", this.dialogX + 20, this.dialogY + 153 + this.textOffset, 20);
      }

      if (this.buffer3[0] < 3) {
         switch(this.buffer3[0]) {
            case 0:
               graphics.drawString("发挥你的实力吧!", this.dialogX + 20, this.dialogY + 153 + this.textOffset, 20);
               break;
            case 1:
               graphics.drawString("已经有一个停止了.", this.dialogX + 20, this.dialogY + 153 + this.textOffset, 20);
               break;
            case 2:
               // In phase 2 only the first two reels have stopped, so only they are compared.
               if (this.buffer3[2] == this.buffer3[3]) {
                  graphics.drawString(
                     "到目前为止进展顺利~", this.dialogX + 20, this.dialogY + 153 + this.textOffset, 20
                  );
               } else {
                  graphics.drawString("看来已经泄气了~", this.dialogX + 20, this.dialogY + 153 + this.textOffset, 20);
               }
         }

         this.buffer3[1]++;
         // Values 8 and 53 (Canvas.FIRE and Canvas.KEY_NUM5) skip the 40-frame wait and advance at
         // once, including the step from -1 to 0.
         if (this.pendingAction != 8 && this.pendingAction != 53) {
            if (this.buffer3[1] >= 40) {
               this.buffer3[0]++;
               this.buffer3[1] = 0;
            }
         } else {
            this.buffer3[0]++;
            this.buffer3[1] = 0;
         }
      } else if (this.buffer3[0] == 3) {
         if (this.buffer3[2] == this.buffer3[3] && this.buffer3[2] == this.buffer3[4]) {
            graphics.drawString("哇!! 太棒了!!", this.dialogX + 20, this.dialogY + 153 + this.textOffset, 20);
         } else if (this.buffer3[2] != this.buffer3[3]
            && this.buffer3[2] != this.buffer3[4]
            && this.buffer3[3] != this.buffer3[4]) {
            graphics.drawString(
               "想抽到全部是很难的.",
               this.dialogX + 20,
               this.dialogY + 153 + this.textOffset,
               20
            );
         } else {
            graphics.drawString("可惜~就差一个~", this.dialogX + 20, this.dialogY + 153 + this.textOffset, 20);
         }

         this.buffer3[1]++;
         // The outcome stays up for 20 frames, since the tick was reset to 0 on entering phase 3.
         if (this.buffer3[1] >= 20) {
            this.buffer3[0] = 4;
         }
      }

      // The pending key is consumed every frame, so each value acts only once.
      this.pendingAction = -999;
      // Keep spinning the reels that have not stopped yet
      if (this.buffer3[0] >= 0) {
         // Reels from index buffer3[0] onward are still spinning; % 3 keeps each symbol a valid
         // itemFrames index from 0 to 2. Nothing spins while waiting at -1.
         for(int i = this.buffer3[0]; i < 3; ++i) {
            this.buffer3[2 + i] = (byte)((this.buffer3[2 + i] + 1 + this.randomInt(1)) % 3);
         }
      }

      byte tick = this.buffer3[1];

      for(int i = 0; i < 3; ++i) {
         graphics.drawImage(
            this.images.itemFrames[this.buffer3[2 + i]],
            this.dialogX + 49 + i * 30,
            this.dialogY + 75,
            20
         );
      }

      // Three equal reels pay 3000 and count a win in coins[4]. Every outcome then leaves the
      // game.
      if (this.buffer3[0] == 4) {
         if (this.buffer3[2] == this.buffer3[3] && this.buffer3[2] == this.buffer3[4]) {
            this.coins[4]++;
            this.showNotice("获得3000金!", 0);
            this.coins[0] += 3000;
         }

         this.exitToMenu();
      }
   }

}
