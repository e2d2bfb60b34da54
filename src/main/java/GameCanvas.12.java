import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints the menu screens. cursorState[0] selects the screen: 0 to 4 are the tabs of
 * paintMainScreen, and 5 to 12 are panels. cursorState[3] holds the grid scroll row and
 * cursorState[4] the page.
 */
public class GameCanvas extends Canvas implements Runnable, GameConstants
{
  static final byte EMPTY_MARK = 127;

  ImageBank images;
  FarmerController player;
  SoundPlayer menu;
  PetManager farm;
  int columns;
  int frame2;
  int frameCount;
  int counter;
  Image backBuffer3;
  byte[][] boardTiles;
  byte[][] deckTiles;
  byte[][][] stageTiles;
  byte[][][] codexEntries;
  byte[] buffer3;
  int fontHeight2;
  byte[] modes;
  int[] coins;
  byte[] cursorState;
  String[] buttonLabels;
  String[] labels;
  String[] itemNames;

  public void paintMainScreen(Graphics graphics)
  {
       graphics.setColor(6098964);
       graphics.fillRect(0, 0, backBuffer3.getWidth(), backBuffer3.getHeight());
       graphics.setColor(12292683);
       graphics.fillRect(2, 3, backBuffer3.getWidth() - 4, backBuffer3.getHeight() - 6);
       graphics.fillRect(3, 2, backBuffer3.getWidth() - 6, backBuffer3.getHeight() - 4);
       // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so this pair mirrors around x 3 and x 173.
       graphics.drawImage(images.menuFrames[11], 3, 9, 20);
       graphics.drawImage(images.menuFrames[12], 173, 9, 24);
       graphics.setColor(15389072);
       graphics.fillRect(13, 27, 151, 147);
       // Ten 15-pixel pieces cover the 150-pixel width from x 13. The side loop uses eight
       // 18-pixel pieces to cover 144 pixels from y 27.
       for(int i = 0; i < 150; i += 15) //TOP AND BOTTOM TRIM
           {
               graphics.drawImage(images.menuFrames[22], 13 + i, 21, 20);
               graphics.drawImage(images.menuFrames[23], 13 + i, 174, 20);
           }
       for(int i = 0; i < 144; i += 18) //SIDE TRIM
           {
               graphics.drawImage(images.menuFrames[24], 7, 27 + i, 20);
               graphics.drawImage(images.menuFrames[25], 163, 27 + i, 20);
           }
       // Anchor 36 is BOTTOM|LEFT, so these pieces end at y 174 and fill the gap left below the
       // eighth side piece, which ends at y 171. The corners drawn next cover the trim ends.
       graphics.drawImage(images.menuFrames[24], 7, 174, 36);
       graphics.drawImage(images.menuFrames[25], 163, 174, 36);
       graphics.drawImage(images.menuFrames[18], 7, 21, 20);
       graphics.drawImage(images.menuFrames[19], 163, 21, 20);
       graphics.drawImage(images.menuFrames[20], 7, 174, 20);
       graphics.drawImage(images.menuFrames[21], 163, 174, 20);
       paintCounter(graphics);
       // Tabs 1 and 2 share the grid frame. The tab number minus one selects grid mode 0
       // (deckTiles) or grid mode 1 (boardTiles).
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
               graphics.drawImage(images.menuFrames[16], 162, 164, 24);
               drawGrid(18, 36, cursorState[0] - 1, graphics);
           }
       // tabs before the selected one sit on the left, the rest on the right
       for(int i = 0; i < 5; ++i)
           if(i < cursorState[0])
               graphics.drawImage(images.menuFrames[5 + i], 19 + i*19, 4, 20);
           else
           if(i > cursorState[0])
               graphics.drawImage(images.menuFrames[5 + i], 136 - (4 - i)*19, 4, 20);
           else
               {
                   // The selected tab gets backing frame 10, with its own icon frame i centred at
                   // x 49 + i*19. Unselected tabs use frames 5 to 9 instead.
                   graphics.drawImage(images.menuFrames[10], 20 + i*19, 4, 20);
                   graphics.drawImage(images.menuFrames[i], 49 + i*19, 7, 17);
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
                  graphics.drawString(new StringBuffer().append("第").append(modes[0] + 1).append("年  ").append(labels[modes[1]]).append(" , ").append(modes[2]).append("日").toString(), 86, 31 + fontHeight2, 17);
                  graphics.setColor(13018966);
                  for(int i = 0 ; i < 3; ++i)
                      {
                          graphics.drawLine(55, 89 + i*19, 141, 89 + i*19);
                      }
                  graphics.drawImage(images.menuFrames[29], 14, 57, 20);
                  graphics.drawImage(images.menuFrames[30], 14, 101, 20);
                  // A negative selected means no pet is chosen, so the sprite and name are
                  // skipped.
                  if(farm.selected >= 0)
                      {
                          graphics.drawImage(farm.sprites[farm.selected][4], 46, 66, 3);
                          graphics.setColor(6098964);
                          graphics.drawString(farm.petNames[farm.units[farm.selected][5]], 77, 58 + fontHeight2, 20);
                      }
                  paintCells(graphics);
                  break;
               case 1:
                  graphics.drawImage(images.menuFrames[14], backBuffer3.getWidth() / 2, 164, 17);
                  break;
               case 2:
                  graphics.setColor(9199110);
                  graphics.drawRect(155, 35, 7, 85);
                  graphics.setColor(0);
                  graphics.fillRect(156, 36, 6, 84);
                  graphics.drawImage(images.menuFrames[15], backBuffer3.getWidth() / 2, 164, 17);
                  graphics.drawImage(images.menuFrames[26], 155, 29, 20);
                  graphics.drawImage(images.menuFrames[27], 155, 120, 20);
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
                  graphics.drawImage(images.menuFrames[33], 15, 25, 20);
                  graphics.drawImage(images.menuFrames[34], 15, 100, 20);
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
                          graphics.drawString(buttonLabels[i], 88, 45 + i*26 + fontHeight2, 17);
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
       graphics.drawImage(images.menuFrames[0], 88, 3, 17);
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
       graphics.drawImage(images.menuFrames[1], 119, 155, 20);

       graphics.drawImage(images.menuFrames[2], 14, 31, 20);
       graphics.drawImage(images.menuFrames[3], 14, 143, 20);

       paintCounter(graphics);
  }

  public void paintListRows(Graphics graphics)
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
               if(codexEntries[cursorState[4]][i][0] >= 0)
                   {
                       drawSpriteFrame(graphics, images.skillImage, codexEntries[cursorState[4]][i][0], 8, 36 + i*21);
                       graphics.setColor(12292683);
                       // A cost field of zero or less marks the skill as fully learned. Otherwise
                       // the name is followed by skillLevels plus one.
                       if(codexEntries[cursorState[4]][i][1] <= 0)
                           {
                               graphics.drawString(new StringBuffer().append(menu.skillNames[codexEntries[cursorState[4]][i][0]]).append(" 已学会").toString(), 28, 38 + i*21 + fontHeight2, 20);
                           }
                       else
                           {
                               byte level = player.skillLevels[codexEntries[cursorState[4]][i][0]];
                               graphics.drawString(new StringBuffer().append(menu.skillNames[codexEntries[cursorState[4]][i][0]]).append(level + 1).toString(), 28, 38 + i*21 + fontHeight2, 20);
                               // price of the next level, written in units of ten thousand and thousand
                               String price;
                               // levelCosts holds four entries per skill, indexed by skill times
                               // four plus the current level, so level must stay within 0 to 3.
                               // Examples: 30000 shows as "3万", 25000 as "2万5千" and 8500 as "8千".
                               // Hundreds are dropped, and anything below 1000 shows as "0千".
                               if(menu.levelCosts[(codexEntries[cursorState[4]][i][0] << 2) + level] >= 10000)
                                   if(menu.levelCosts[(codexEntries[cursorState[4]][i][0] << 2) + level] % 10000 == 0)
                                       price = new StringBuffer().append(menu.levelCosts[(codexEntries[cursorState[4]][i][0] << 2) + level] / 10000).append("万").toString();
                                   else
                                       price = new StringBuffer().append(menu.levelCosts[(codexEntries[cursorState[4]][i][0] << 2) + level] / 10000).append("万").append(menu.levelCosts[(codexEntries[cursorState[4]][i][0] << 2) + level] % 10000 / 1000).append("千").toString();
                               else
                                   price = new StringBuffer().append(menu.levelCosts[(codexEntries[cursorState[4]][i][0] << 2) + level] / 1000).append("千").toString();

                               graphics.drawString(new StringBuffer().append(price).append("金").toString(), 170, 38 + i*21 + fontHeight2, 24);
                           }
                   }
           }
       paintCounter(graphics);
  }

  public void paintPanel(Graphics graphics, int object)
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

       graphics.drawImage(images.menuFrames[4], 9, 116, 20);
       graphics.drawImage(images.menuFrames[5], 162, 116, 20);
       graphics.drawImage(images.menuFrames[6], 9, 23, 20);
       graphics.drawImage(images.menuFrames[7], 162, 23, 20);

       if(object == 0)
         {
           // From page 7 on there is no second tab and there are no side arrows.
           if(cursorState[4] < 7)
               {
                   graphics.drawImage(images.menuFrames[18], 3, 9, 20);
                   graphics.drawImage(images.menuFrames[19], 173, 9, 24);
               }
           // Only valid when cursorState[0] is 5 or 6. The selected tab uses frame 0 or 2, and the
           // other tab uses frame 3 or 1, with the vertical offsets swapped. For example, 6 draws
           // frame 2 at y 5 and frame 1 at y 4.
           graphics.drawImage(images.menuFrames[(cursorState[0] - 5) << 1], 20, 4 + (cursorState[0] - 5), 20);
           if(cursorState[4] < 7)
               graphics.drawImage(images.menuFrames[3 - ((cursorState[0] - 5) << 1)], 96, 4 + (1 - (cursorState[0] - 5)), 24);
         }
       else
           if(cursorState[0] == 7)
               graphics.drawImage(images.menuFrames[20], 88, 2, 17);
           else
           if(cursorState[0] == 11)
               graphics.drawImage(images.menuFrames[21], 88, 2, 17);
           else
               graphics.drawImage(images.menuFrames[22], 88, 2, 17);

       graphics.setColor(6098964);
       graphics.fillRect(9, 127, 159, 50);
       graphics.setColor(9199110);
       graphics.drawRect(11, 129, 154, 45);
       graphics.setColor(15389072);
       graphics.fillRect(12, 130, 153, 44);

       graphics.drawImage(images.menuFrames[4], 9, 171, 20);
       graphics.drawImage(images.menuFrames[5], 162, 171, 20);
       graphics.drawImage(images.menuFrames[6], 9, 127, 20);
       graphics.drawImage(images.menuFrames[7], 162, 127, 20);

       graphics.setColor(16774359);
       graphics.drawLine(12, 152, 164, 152);
       graphics.setColor(13540417);
       graphics.drawLine(12, 151, 164, 151);
       if(cursorState[0] == 5)
           {
               // Pages below 7 show the stageTiles of that page. Pages 7 and 8 switch to grid
               // modes 3 and 4, which read stageTiles[4] and stageTiles[5].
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
               graphics.drawImage(images.menuFrames[15], 155, 23, 20);
               graphics.drawImage(images.menuFrames[16], 155, 114, 20);
               drawGrid(18, 30, 1, graphics);
           }
       paintCounter(graphics);
  }

  public void paintCounter(Graphics g)
  {
       g.setColor(6098964);
       g.fillRect(8, 181, 160, 17);
       g.setColor(15785918);
       g.drawRect(7, 183, 161, 12);
       g.setColor(15257245);
       g.fillRect(8, 184, 160, 11);
       g.drawImage(images.moneyFrames[10], 4, 181, 20);
       g.drawImage(images.moneyFrames[11], 168, 181, 20);
       g.drawImage(images.moneyFrames[12], 14, 183, 20);

       // digits right to left, with a separator after every third digit
       int offset = 140;
       int divideBy = 10;
       // The units digit is always drawn, so a balance of zero still shows a single 0.
       g.drawImage(images.moneyFrames[coins[0] % 10], 151, 184, 20);
       // Example with coins[0] = 12345: the 5 is drawn at x 151 before the loop, then 4, 3, 2 and
       // 1 at x 140, 129, 118 and 107. At i = 3 the separator goes at x 128, between the thousands
       // digit and the hundreds digit. At i = 5 divideBy is 100000, which is above the value, so i
       // is set to 100 and the loop ends. coins[0] is taken to be non-negative, because the
       // remainder is used directly as a frame index.
       for(int i = 1; i < 11; ++i)
           {
               if(coins[0] >= divideBy)
                   {
                       g.drawImage(images.moneyFrames[coins[0] % (divideBy*10) / divideBy], offset, 184, 20);
                       if((i > 0) && ((i % 3) == 0))
                           g.drawImage(images.moneyFrames[13], offset + 10, 192, 20);
                   }
               else
                   i = 100;
               offset -= 11;
               divideBy *= 10;
           }
  }

  public void paintCells(Graphics graphics)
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
   * Draws an 8 by 5 grid of 17-pixel cells (40 slots) whose top-left corner is at x = row, y =
   * column. people picks the contents: 0 is deckTiles, 1 is the scrolled boardTiles, 2 is
   * stageTiles of page cursorState[4], and 3 and 4 are stageTiles[4] and stageTiles[5].
   */
  public void drawGrid(int row, int column, int people, Graphics g)
  {
       g.setColor(7162112);
       g.fillRect(row, column, 135, 84);
       g.setColor(0x000000);
       for(int i = 0; i < 8; ++i)
           g.drawLine(row + (i*17), column, row + (i*17), column + 84);
       for(int i = 0; i < 5; ++i)
           g.drawLine(row, column + (i*17), row + 133, column + (i*17));
       // The outer border colour depends on the top edge: grids whose top is at y 30 or less, as
       // on the panels, get one colour, and the main screen grid at y 36 gets the other.
       if(column <= 30)
           g.setColor(9199110);
       else
           g.setColor(14198089);
       // These lines sit one pixel left of and above the inner ones, giving each cell a two-tone
       // edge. The extra ninth and sixth lines close off the right and bottom.
       for(int i = 0; i < 9; ++i)
           g.drawLine(row - 1 + (i*17), column, row - 1 + (i*17), column + 84);
       for(int i = 0; i < 6; ++i)
           g.drawLine(row - 1, column - 1 + (i*17), row + 135, column - 1 + (i*17));
       switch(people)
           {
               case 0:
                  for(int i = 0; i < 40; ++i)
                      if(deckTiles[i][0] >= 0)
                          {
                              // Eighteen ids share one seed image, e.g. id 40 draws seedFrames[2].
                              // Anchor 3 centres the image, so the +8 places it in the middle of
                              // the 16-pixel cell.
                              g.drawImage(images.seedFrames[deckTiles[i][0] / 18], row + 8 + (i % 8) * 17, column + 8 + (i / 8) * 17, 3);
                          }
                  break;
               case 1:
                  // cursorState[3] counts 8-slot rows scrolled past, and the window always covers
                  // 40 slots (5 rows). A slot at or beyond 40 plus 8 per level of skillLevels[8]
                  // is drawn crossed out without being read, so boardTiles only needs that many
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
                                  if(boardTiles[i][0] >= 0)
                                      {
                                          if(boardTiles[i][0] >= 100)
                                              g.drawImage(images.itemFrames[19 + boardTiles[i][0] - 100], row + 8 + (i % 8) * 17, column + 8 + ((i / 8) - cursorState[3]) * 17, 3);
                                          else
                                          if(boardTiles[i][0] >= 80)
                                              g.drawImage(images.iItemFrames[boardTiles[i][0] - 80], row + 8 + (i % 8) * 17, column + 8 + ((i / 8) - cursorState[3]) * 17, 3);
                                          else
                                          if(boardTiles[i][0] >= 60)
                                              g.drawImage(images.itemFrames[(boardTiles[i][0] - 60) / 5], row + 8 + (i % 8) * 17, column + 8 + ((i / 8) - cursorState[3]) * 17, 3);
                                          else
                                              drawTileFrame(g, 0, boardTiles[i][0], row + 8 + (i % 8) * 17, column + 8 + ((i / 8) - cursorState[3]) * 17, 3);
                                      }
                              }
                          else
                              {
                                  // slot not yet unlocked: crossed out
                                  g.setColor(12292683);
                                  // Fills 16 by 16 inside the 17-pixel cell, leaving the grid line
                                  // visible. The two lines cross it corner to corner.
                                  g.fillRect(row + (i % 8) * 17, column + ((i / 8) - cursorState[3]) * 17, 16, 16);
                                  g.setColor(11174202);
                                  g.drawLine(row + (i % 8) * 17 + 1, column + ((i / 8) - cursorState[3]) * 17 + 1, row + (i % 8) * 17 + 14, column + ((i / 8) - cursorState[3]) * 17 + 14);
                                  g.drawLine(row + (i % 8) * 17 + 1, column + ((i / 8) - cursorState[3]) * 17 + 15, row + (i % 8) * 17 + 14, column + ((i / 8) - cursorState[3]) * 17 + 1);
                              }
                      }
                  break;
               case 2:
                  for(int i = 0; i < 40; ++i)
                      if(stageTiles[cursorState[4]][i][0] >= 0)
                          {
                              g.drawImage(images.seedFrames[stageTiles[cursorState[4]][i][0] / 18], row + 8 + (i % 8) * 17, column + 8 + (i / 8) * 17, 3);
                          }
                  break;
               case 3:
                  for(int i = 0; i < 40; ++i)
                      if(stageTiles[4][i][0] >= 0)
                          {
                              g.drawImage(images.itemFrames[(stageTiles[4][i][0] - 60) / 5], row + 8 + (i % 8) * 17, column + 8 + (i / 8) * 17, 3);
                          }
                  break;
               case 4:
                  for(int i = 0; i < 40; ++i)
                      if(stageTiles[5][i][0] >= 0)
                          {
                              drawTileFrame(g, 0, stageTiles[5][i][0], row + 8 + (i % 8) * 17, column + 8 + (i / 8) * 17, 3);
                          }
                  break;
               default:
                  break;
           }
  }
}
