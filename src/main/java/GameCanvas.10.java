import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas
  extends Canvas
  implements Runnable, GameConstants
{
  ImageStore images;
  Player player;
  MenuData menu;
  Farm farm;
  Battle battle;
  int dialogX;
  int dialogY;
  int itemX;
  int itemY;
  int stateFlag;
  Graphics dialogGraphics;
  byte[][] deckTiles;
  byte[][][] stageTiles;
  byte[][][] codexEntries;
  byte[] byteTable;
  int[][] stats;
  int fontHeight2;
  int[] coins;
  byte[][] itemTable;
  short[][] cardStats;
  String[] cardNames;
  byte[] flags3;
  byte[] cursorState;
  int animFrame;
  String[] buttonLabels;
  String[] labels;
  String[] fishNames;
  String[] cardLabels;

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
      if (this.cursorState[
      
        3] == 4) {
        graphics.drawImage(this.images.menuFrames[28], this.dialogX + 155, this.dialogY + 113, 20);
      } else {
        graphics.drawImage(this.images.menuFrames[28], this.dialogX + 155, this.dialogY + 36 + 

          77 / ((72 - 40) / 8) * this.cursorState[3], 20);
      }
      break;
    case 6: 
    case 7: 
    case 11: 
    case 12: 
      if (this.cursorState[
      
        3] == 4) {
        graphics.drawImage(this.images.menuFrames[17], this.dialogX + 155, this.dialogY + 107, 20);
      } else {
        // Same 19 px step as page 2. Position 4 is pinned to 107, which is 30 + 77.
        graphics.drawImage(this.images.menuFrames[17], this.dialogX + 155, this.dialogY + 30 + 

          77 / ((72 - 40) / 8) * this.cursorState[3], 20);
      }
      break;
    case 9: 
      // The last position is pinned. Otherwise loadedCount - 5 is used as a divisor, so it must
      // not be zero whenever the else branch runs.
      if (this.cursorState[3] == this.farm.loadedCount - 5) {
        graphics.drawImage(this.images.menuFrames[4], this.dialogX + 14, this.dialogY + 136, 20);
      } else {
        graphics.drawImage(this.images.menuFrames[4], this.dialogX + 14, this.dialogY + 38 + 104 / (this.farm.loadedCount - 5) * this.cursorState[3], 20);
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
            graphics.drawImage(this.images.menuFrames[17], this.dialogX + 54, this.dialogY + 70, 20);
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
              
              graphics.drawString(this.menu.skillNames[this.cursorState[2]], this.dialogX + 17, this.dialogY + 145 + this.fontHeight2, 20);
              graphics.setColor(6098964);
              graphics.drawString(this.menu.skillDescs[this.cursorState[2]], this.dialogX + 17, this.dialogY + 161 + this.fontHeight2, 20);
              graphics.drawString("Lv." + this.player.skillLevels[this.cursorState[2]], this.dialogX + 161, this.dialogY + 145 + this.fontHeight2, 24);
            }
            else
            {
              graphics.setColor(13018966);
              graphics.drawString("未学习", this.dialogX + 17, this.dialogY + 145 + this.fontHeight2, 20);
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
          if (this.deckTiles[this.cursorState[2]][0] >= 0)
          {
            // Card ids come in groups of 18, and id / 18 picks both the seed frame and the terrain
            // text below. Id 40 falls in group 2.
            graphics.drawImage(this.images.seedFrames[(this.deckTiles[this.cursorState[2]][0] / 18)], this.dialogX + 26 + this.cursorState[2] % 8 * 17, this.dialogY + 44 + 
              this.cursorState[2] / 8 * 17, 3);
            
            drawTileFrame(graphics, 0, this.deckTiles[this.cursorState[2]][0], this.dialogX + 14, this.dialogY + 140, 20);
            graphics.setColor(0);
            // The grade in byte 1 is shown only once skill 7 has a level. Without it the name is
            // drawn lower, in the centred spot.
            if (this.player.skillLevels[7] > 0)
            {
              graphics.drawString(this.cardNames[this.deckTiles[this.cursorState[2]][0]], this.dialogX + 32, this.dialogY + 132 + this.fontHeight2, 20);
              graphics.drawString("等级 (" + this.deckTiles[this.cursorState[2]][1] + ")", this.dialogX + 32, this.dialogY + 148 + this.fontHeight2, 20);
            }
            else
            {
              graphics.drawString(this.cardNames[this.deckTiles[this.cursorState[2]][0]], this.dialogX + 32, this.dialogY + 141 + this.fontHeight2, 20);
            }
            if (this.deckTiles[this.cursorState[2]][0] >= 0)
            {
              // bit mask of the four seasons; 15 means every season
              if (this.itemTable[this.deckTiles[this.cursorState[2]][0]][0] != 15) {
                for (int season = 0; season < 4; season++) {
                  // Bit n selects labels[n], joined with commas. A mask of 5 (binary 0101) gives
                  // labels[0] and labels[2].
                  if ((this.itemTable[this.deckTiles[this.cursorState[2]][0]][0] >> season & 0x1) == 1)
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
            graphics.drawString(seasonText, this.dialogX + 158, this.dialogY + 132 + this.fontHeight2, 24);
            
            graphics.setColor(6098964);
            if (this.deckTiles[this.cursorState[2]][0] / 18 == 0) {
              graphics.drawString("平原", this.dialogX + 158, this.dialogY + 148 + this.fontHeight2, 24);
            } else if (this.deckTiles[this.cursorState[2]][0] / 18 == 1) {
              graphics.drawString("沿海", this.dialogX + 158, this.dialogY + 148 + this.fontHeight2, 24);
            } else if (this.deckTiles[this.cursorState[2]][0] / 18 == 2) {
              graphics.drawString("山岭", this.dialogX + 158, this.dialogY + 148 + this.fontHeight2, 24);
            } else if (this.deckTiles[this.cursorState[2]][0] / 18 == 3) {
              graphics.drawString("全地带", this.dialogX + 158, this.dialogY + 148 + this.fontHeight2, 24);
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
          
          graphics.drawImage(this.images.menuFrames[17], this.dialogX + 26 + this.cursorState[2] % 8 * 17, this.dialogY + 46 + (this.cursorState[2] / 8 - this.cursorState[3]) * 17, 20);
          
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
          graphics.drawString(this.buttonLabels[this.cursorState[2]], this.dialogX + 88, this.dialogY + 42 + this.cursorState[2] * 26 + this.fontHeight2 / 2, 17);
          
          graphics.drawImage(this.images.menuFrames[17], this.dialogX + 110, this.dialogY + 53 + this.cursorState[2] * 26, 20);
        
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
          graphics.drawImage(this.menu.questImage, this.dialogX + 20, this.dialogY + 70, 36);
          

          graphics.setColor(0);
          graphics.drawString(this.battle.npcNames[this.menu.questId], this.dialogX + 85, this.dialogY + 52 + this.fontHeight2 / 2, 17);
          graphics.setColor(13876872);
          graphics.drawLine(this.dialogX + 21, this.dialogY + 71, this.dialogX + 154, this.dialogY + 71);
          graphics.setColor(16776436);
          graphics.drawLine(this.dialogX + 21, this.dialogY + 72, this.dialogX + 154, this.dialogY + 72);
          graphics.setColor(5910528);
          graphics.drawString(this.menu.questName, this.dialogX + 23, this.dialogY + 79 + this.fontHeight2, 20);
          if (this.menu.itemId >= 0)
          {
            graphics.setColor(7162112);
            graphics.fillRect(this.dialogX + 136, this.dialogY + 49, 17, 17);
            graphics.drawImage(this.images.itemFrames[(4 + this.menu.itemId)], this.dialogX + 140, this.dialogY + 66, 36); } else {
            graphics.setColor(13876872);
            graphics.fillRect(this.dialogX + 136, this.dialogY + 49, 17, 17);
            graphics.drawImage(this.images.menuFrames[32], this.dialogX + 140, this.dialogY + 66, 36);
          }
        } else {
          graphics.setColor(6042113);
          graphics.drawString("没有任务", this.dialogX + 88, this.dialogY + 60 + this.fontHeight2 / 2, 17);
        }
        graphics.setColor(13876872);
        graphics.drawLine(this.dialogX + 21, this.dialogY + 144, this.dialogX + 154, this.dialogY + 144);
        graphics.setColor(16776436);
        graphics.drawLine(this.dialogX + 21, this.dialogY + 145, this.dialogX + 154, this.dialogY + 145);
        // each request takes five bytes in flags3, starting at 31
        byte questSlot = this.cursorState[3];
        int ownedCount = 0;
        if (this.flags3[(31 + questSlot * 5)] == -1)
        {
          graphics.setColor(6098964);
          graphics.drawString(this.battle.npcNames[this.flags3[(32 + questSlot * 5)]], this.dialogX + 20, this.dialogY + 150 + this.fontHeight2, 20);
          




          graphics.setColor(0);
          // Kind 0 counts the crop id directly. Kind 1 counts a fish at 60 + id. Kinds 2 to 4
          // ignore the item byte: they take the label at kind - 2 and count id 100 + kind - 2.
          switch (this.flags3[(33 + questSlot * 5)])
          {
          case 0: 
            graphics.drawString(this.cardNames[this.flags3[(34 + questSlot * 5)]], this.dialogX + 151, this.dialogY + 116 + this.fontHeight2, 24);
            

            ownedCount = this.player.countCrops(this.flags3[(34 + questSlot * 5)]);
            break;
          case 1: 
            graphics.drawString(this.fishNames[this.flags3[(34 + questSlot * 5)]], this.dialogX + 151, this.dialogY + 116 + this.fontHeight2, 24);
            

            ownedCount = this.player.countCrops(60 + this.flags3[(34 + questSlot * 5)]);
            break;
          case 2: 
          case 3: 
          case 4: 
            graphics.drawString(this.cardLabels[(this.flags3[(33 + questSlot * 5)] - 2)], this.dialogX + 151, this.dialogY + 116 + this.fontHeight2, 24);
            

            ownedCount = this.player.countCrops(100 + this.flags3[(33 + questSlot * 5)] - 2);
          }
          // One colour when the player owns at least the required count, another when short.
          if (ownedCount >= this.flags3[(35 + questSlot * 5)]) {
            graphics.setColor(2237183);
          } else {
            graphics.setColor(3368499);
          }
          graphics.drawString("x" + this.flags3[(35 + questSlot * 5)], this.dialogX + 151, this.dialogY + 129 + this.fontHeight2, 24);
        }
        

        if (this.cursorState[1] > 0)
        {
          switch (this.cursorState[2])
          {
          case 0: 
            graphics.drawImage(this.images.menuFrames[17], this.dialogX + 148, this.dialogY + 70, 20);
            

            return;
          case 1: 
            graphics.drawImage(this.images.menuFrames[17], this.dialogX + 148, this.dialogY + 153, 20);
            
            // cursorState[4] cycles 0 to 9, so cursorState[4] / 5 nudges both arrows outward by 0
            // or 1 px. The 8 by 11 clip keeps each arrow image to a single frame.
            graphics.setClip(this.dialogX + 18 - this.cursorState[4] / 5, this.dialogY + 139, 8, 11);
            graphics.drawImage(this.images.menuFrames[11], this.dialogX + 18 - this.cursorState[4] / 5, this.dialogY + 139, 20);
            
            // This clip window starts 10 px to the right of the image origin, so only that part of
            // menuFrames[12] shows.
            graphics.setClip(this.dialogX + 142 + 10 + this.cursorState[4] / 5, this.dialogY + 139, 8, 11);
            graphics.drawImage(this.images.menuFrames[12], this.dialogX + 142 + this.cursorState[4] / 5, this.dialogY + 139, 20);
            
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
        graphics.drawImage(this.images.menuFrames[14], this.dialogX + 60 + tabIndex * 20, this.dialogY + 19, 20);

      }
      else
      {
        if (this.cursorState[0] == 5)
        {
          graphics.setColor(16777215);
          graphics.fillRect(this.dialogX + 18 + this.cursorState[2] % 8 * 17, this.dialogY + 30 + this.cursorState[2] / 8 * 17, 16, 16);
          // Values 0 to 6 of cursorState[4] index stageTiles directly. Value 7 lists fish from
          // stageTiles[4], and value 8 uses stageTiles[5] with sell prices.
          if (this.cursorState[4] < 7)
          {
            if (this.stageTiles[this.cursorState[4]][this.cursorState[2]][0] >= 0)
            {
              graphics.drawImage(this.images.seedFrames[(this.stageTiles[this.cursorState[4]][this.cursorState[2]][0] / 18)], this.dialogX + 26 + this.cursorState[2] % 8 * 17, this.dialogY + 38 + (this.cursorState[2] / 8 - this.cursorState[3]) * 17, 3);
              



              drawTileFrame(graphics, 0, this.stageTiles[this.cursorState[4]][this.cursorState[2]][0], this.dialogX + 13, this.dialogY + 132, 20);
              
              graphics.setColor(0);
              graphics.drawString(this.cardNames[this.stageTiles[this.cursorState[4]][this.cursorState[2]][0]], this.dialogX + 34, this.dialogY + 133 + this.fontHeight2, 20);
              // Grade bands run from 0 to 33 for low, 34 to 66 for middle and anything above for
              // high.
              if (this.stageTiles[this.cursorState[4]][this.cursorState[2]][1] <= 33)
              {
                graphics.setColor(39168);
                graphics.drawString("(下级)", this.dialogX + 160, this.dialogY + 133 + this.fontHeight2, 24);
              }
              else if (this.stageTiles[this.cursorState[4]][this.cursorState[2]][1] <= 66)
              {
                graphics.setColor(153);
                graphics.drawString("(中级)", this.dialogX + 160, this.dialogY + 133 + this.fontHeight2, 24);
              }
              else
              {
                graphics.setColor(10027008);
                graphics.drawString("(上级)", this.dialogX + 160, this.dialogY + 133 + this.fontHeight2, 24);
              }
              graphics.setColor(2687502);
              
              if (this.itemTable[this.stageTiles[this.cursorState[4]][this.cursorState[2]][0]][0] != 15)
              {
                for (int season = 0; season < 4; season++) {
                  if ((this.itemTable[this.stageTiles[this.cursorState[4]][this.cursorState[2]][0]][0] >> season & 0x1) == 1)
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
              graphics.drawString(seasonText, this.dialogX + 20, this.dialogY + 155 + this.fontHeight2, 20);
              
              // Price is the base plus the base times the grade percent. Base 200 at grade 50
              // gives 200 + 10000 / 100 = 300. Multiplying before dividing keeps small bases from
              // rounding to nothing.
              int price = this.cardStats[this.stageTiles[this.cursorState[4]][this.cursorState[2]][0]][6] + this.cardStats[this.stageTiles[this.cursorState[4]][this.cursorState[2]][0]][6] * this.stageTiles[this.cursorState[4]][this.cursorState[2]][1] / 100;
              

              // Skills 9, 10 and 11 give 10, 20 and 30 percent off. A price of 300 with skill 10
              // becomes 300 - 60 = 240.
              if ((this.farm.skillId >= 9) && (this.farm.skillId <= 11)) {
                price -= price * (10 * (this.farm.skillId - 8)) / 100;
              }
              graphics.drawString(price + "", this.dialogX + 160, this.dialogY + 160 + this.fontHeight2, 24);
            }
          } else if (this.cursorState[4] == 7) {
            if (this.stageTiles[4][this.cursorState[2]][0] >= 0)
            {
              // Fish ids start at 60. Every five fish share one item frame, picked by (id - 60) /
              // 5.
              graphics.drawImage(this.images.itemFrames[((this.stageTiles[4][this.cursorState[2]][0] - 60) / 5)], this.dialogX + 26 + this.cursorState[2] % 8 * 17, this.dialogY + 38 + (this.cursorState[2] / 8 - this.cursorState[3]) * 17, 3);
              

              graphics.drawImage(this.images.itemFrames[((this.stageTiles[4][this.cursorState[2]][0] - 60) / 5)], this.dialogX + 13, this.dialogY + 132, 20);
              graphics.setColor(0);
              graphics.drawString(this.fishNames[(this.stageTiles[4][this.cursorState[2]][0] - 60)], this.dialogX + 34, this.dialogY + 133 + this.fontHeight2, 20);
              
              // With f = id - 60, the price is (f % 5 + 1) * 450 + f / 5 * 200. For f = 7 that is
              // 3 * 450 + 200 = 1550, and the line below shows 1550 * 13 = 20150.
              int fishPrice = ((this.stageTiles[4][this.cursorState[2]][0] - 60) % 5 + 1) * 450 + (this.stageTiles[4][this.cursorState[2]][0] - 60) / 5 * 200;
              
              graphics.drawString(fishPrice * 13 + "", this.dialogX + 160, this.dialogY + 159 + this.fontHeight2, 24);
            }
          } else if ((this.cursorState[4] == 8) && 
            (this.stageTiles[5][this.cursorState[2]][0] >= 0))
          {
            drawTileFrame(graphics, 0, this.stageTiles[5][this.cursorState[2]][0], this.dialogX + 26 + this.cursorState[2] % 8 * 17, this.dialogY + 38 + (this.cursorState[2] / 8 - this.cursorState[3]) * 17, 3);
            




            drawTileFrame(graphics, 0, this.stageTiles[5][this.cursorState[2]][0], this.dialogX + 13, this.dialogY + 132, 20);
            
            graphics.setColor(0);
            graphics.drawString(this.cardNames[this.stageTiles[5][this.cursorState[2]][0]], this.dialogX + 34, this.dialogY + 133 + this.fontHeight2, 20);
            
            // Sell price is (base + base * grade / 100) * 13. Base 40 at grade 50 gives (40 + 20)
            // * 13 = 780.
            int sellPrice = (this.cardStats[this.stageTiles[5][this.cursorState[2]][0]][7] + this.cardStats[this.stageTiles[5][this.cursorState[2]][0]][7] * this.stageTiles[5][this.cursorState[2]][1] / 100) * 13;
            

            graphics.drawString(sellPrice + "", this.dialogX + 160, this.dialogY + 159 + this.fontHeight2, 24);
          }
        }
        else if (this.cursorState[0] == 6)
        {
          graphics.setColor(16777215);
          graphics.fillRect(this.dialogX + 18 + this.cursorState[2] % 8 * 17, this.dialogY + 30 + (this.cursorState[2] / 8 - this.cursorState[3]) * 17, 16, 16);
          

          drawCardInfo(graphics, 1);
        }
        

        graphics.drawImage(this.images.menuFrames[14], this.dialogX + 26 + this.cursorState[2] % 8 * 17, this.dialogY + 40 + (this.cursorState[2] / 8 - this.cursorState[3]) * 17, 20);

      }
      
    }
    else if ((this.cursorState[0] == 7) || (this.cursorState[0] == 11) || (this.cursorState[0] == 12))
    {

      graphics.setColor(16777215);
      graphics.fillRect(this.dialogX + 18 + this.cursorState[2] % 8 * 17, this.dialogY + 30 + (this.cursorState[2] / 8 - this.cursorState[3]) * 17, 16, 16);
      

      drawCardInfo(graphics, 2);
      
      graphics.drawImage(this.images.menuFrames[14], this.dialogX + 26 + this.cursorState[2] % 8 * 17, this.dialogY + 40 + (this.cursorState[2] / 8 - this.cursorState[3]) * 17, 20);

    }
    else if (this.cursorState[0] == 8)
    {
      graphics.setColor(16777215);
      graphics.fillRect(this.dialogX + 7, this.dialogY + 35 + this.cursorState[2] * 21, 162, 18);
      
      // A negative skill id leaves the row as an empty black square.
      if (this.codexEntries[this.cursorState[4]][this.cursorState[2]][0] >= 0)
      {
        drawSpriteFrame(graphics, this.images.skillImage, this.codexEntries[this.cursorState[4]][this.cursorState[2]][0], this.dialogX + 8, this.dialogY + 36 + this.cursorState[2] * 21);
        

        graphics.setColor(2625028);
        graphics.drawString(this.menu.skillDescs[this.codexEntries[this.cursorState[4]][this.cursorState[2]][0]], this.dialogX + 8, this.dialogY + 149 + this.fontHeight2, 20);
        // A remaining value of 0 or less in byte 1 means the skill is fully learned, so no price
        // is shown.
        if (this.codexEntries[this.cursorState[4]][this.cursorState[2]][1] <= 0) {
          graphics.drawString(this.menu.skillNames[this.codexEntries[this.cursorState[4]][this.cursorState[2]][0]] + " 已学会", this.dialogX + 28, this.dialogY + 38 + this.cursorState[2] * 21 + this.fontHeight2, 20);
        } else {
          // four price entries per skill, indexed by the current level
          if (this.menu.cropPrices[(this.codexEntries[this.cursorState[4]][this.cursorState[2]][0] << 2) + this.player.skillLevels[this.codexEntries[this.cursorState[4]][this.cursorState[2]][0]]] > this.coins[0]) {
            // Red marks a price above the coins in hand.
            graphics.setColor(16711680);
          }
          graphics.drawString(this.menu.skillNames[this.codexEntries[this.cursorState[4]][this.cursorState[2]][0]] + (this.player.skillLevels[this.codexEntries[this.cursorState[4]][this.cursorState[2]][0]] + 1), this.dialogX + 28, this.dialogY + 38 + this.cursorState[2] * 21 + this.fontHeight2, 20);
          

          // Amounts are written in 万 (10000) and 千 (1000) units, and lower digits are dropped.
          // 25000 shows as 2万5千, 30000 as 3万, 8500 as 8千, and anything under 1000 as 0千.
          if (this.menu.cropPrices[(this.codexEntries[this.cursorState[4]][this.cursorState[2]][0] << 2) + this.player.skillLevels[this.codexEntries[this.cursorState[4]][this.cursorState[2]][0]]] >= 10000)
          {
            if (this.menu.cropPrices[(this.codexEntries[this.cursorState[4]][this.cursorState[2]][0] << 2) + this.player.skillLevels[this.codexEntries[this.cursorState[4]][this.cursorState[2]][0]]] % 10000 == 0)
            {
              priceText = this.menu.cropPrices[(this.codexEntries[this.cursorState[4]][this.cursorState[2]][0] << 2) + this.player.skillLevels[this.codexEntries[this.cursorState[4]][this.cursorState[2]][0]]] / 10000 + "万";
            }
            else
            {
              priceText = this.menu.cropPrices[(this.codexEntries[this.cursorState[4]][this.cursorState[2]][0] << 2) + this.player.skillLevels[this.codexEntries[this.cursorState[4]][this.cursorState[2]][0]]] / 10000 + "万" + this.menu.cropPrices[(this.codexEntries[this.cursorState[4]][this.cursorState[2]][0] << 2) + this.player.skillLevels[this.codexEntries[this.cursorState[4]][this.cursorState[2]][0]]] % 10000 / 1000 + "千";
            }
          }
          else
          {
            priceText = this.menu.cropPrices[(this.codexEntries[this.cursorState[4]][this.cursorState[2]][0] << 2) + this.player.skillLevels[this.codexEntries[this.cursorState[4]][this.cursorState[2]][0]]] / 1000 + "千";
          }
          graphics.drawString(priceText + "金", this.dialogX + 170, this.dialogY + 38 + this.cursorState[2] * 21 + this.fontHeight2, 24);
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
        graphics.drawImage(this.images.petFrames[(this.cursorState[3] + row)], this.dialogX + 33, this.dialogY + 52 + row * 24, 33);
      }
      graphics.drawImage(this.images.menuFrames[5], this.dialogX + 38, this.dialogY + 45 + (this.cursorState[2] - this.cursorState[3]) * 24, 20);
      

      // Red when the pet's price in petStats[..][1] is more than the coins in hand.
      if (this.coins[0] < this.farm.petStats[this.cursorState[2]][1]) {
        graphics.setColor(16711680);
      }
      graphics.drawString(this.farm.petStats[this.cursorState[2]][1] + "", this.dialogX + 114, this.dialogY + 156 + this.fontHeight2, 24);
      
      graphics.setColor(0);
      graphics.drawString(this.farm.petNames[this.cursorState[2]], this.dialogX + 103, this.dialogY + 36 + this.fontHeight2, 17);
      this.farm.drawWrappedText(graphics, this.dialogX + 62, this.dialogY + 60, this.farm.petStats[this.cursorState[2]][2], 80);
    }
    else if (this.cursorState[0] == 10)
    {
      if (this.cursorState[2] < 5) {
        // cursorState[1] % 4 / 2 swaps between two frames every two ticks. Reels 0 to 4 sit in the
        // first row 19 px apart, and reels 5 to 7 in the second row 20 px apart.
        graphics.drawImage(this.images.menuFrames[(3 + this.cursorState[1] % 4 / 2)], this.itemX + 9 + this.cursorState[2] * 19, this.itemY + 42 + this.animFrame / 2, 0x10 | 0x4);
      } else if (this.cursorState[2] < 8) {
        graphics.drawImage(this.images.menuFrames[(5 + this.cursorState[1] % 4 / 2)], this.itemX + 44 + (this.cursorState[2] - 5) * 20, this.itemY + 64 + this.animFrame / 2, 0x10 | 0x4);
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
            this.dialogGraphics.drawImage(this.images.workFrames[1], 4 + this.cursorState[2] * 19, 47, 0x10 | 0x4);
            // The first five reels show tiles from stats[2] to stats[6]. The last three show seed
            // frames from stats[7] to stats[9].
            drawTileFrame(this.dialogGraphics, 0, this.stats[(2 + this.cursorState[2])][0], 4 + this.cursorState[2] * 19, 47, 0x10 | 0x4);
          }
          else
          {
            this.dialogGraphics.drawImage(this.images.workFrames[0], 39 + (this.cursorState[2] - 5) * 20, 66, 0x10 | 0x4);
            
            this.dialogGraphics.drawImage(this.images.seedFrames[this.stats[(this.cursorState[2] - 5 + 7)][0]], 39 + (this.cursorState[2] - 5) * 20, 66, 0x10 | 0x4);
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
          if ((emptySlot = this.player.findEmptySlot()) == -1)
          {
            showNotice("种子已满所以没有奖励.", 1);
          }
          else
          {
            if (this.stats[7][0] == 3)
            {
              // Value 3 draws from ids offset from 54. Other values pick an id inside that value's
              // 18-id group, the same grouping used for the seed frames.
              this.deckTiles[emptySlot][0] = ((byte)(54 + randomInt(3)));
            }
            else
            {
              this.deckTiles[emptySlot][0] = ((byte)(this.stats[7][0] * 18 + randomInt(17)));
            }
            // New seeds get a grade offset from 50.
            this.deckTiles[emptySlot][1] = ((byte)(50 + randomInt(49)));
            showNotice("获得" + this.cardNames[this.deckTiles[emptySlot][0]] + "种子", 0);
          }
        }
        else if (this.stats[0][0] == 0)
        {
          showNotice(this.stats[0][2] + "获得金币", 0);
          
          this.coins[0] += this.stats[0][2];
        }
        else if (this.farm.unitCount >= 15)
        {
          showNotice("宠物已满所以没有奖励", 1);
        }
        else
        {
          this.farm.addUnit(this.stats[0][2]);
          
          this.farm.unitCount += 1;
          showNotice("获得" + this.farm.petNames[this.stats[0][2]], 0);
        }
        // Position 10 is past every reel, so neither the reel drawing nor the tick counting runs
        // again.
        this.cursorState[2] = 10;
        // Saves right away so the reward is kept even if the game is left before the next save.
        saveToRecordStore(false);
      }
    }
  }
}
