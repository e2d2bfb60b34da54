/*
 * Keeps the small animated extras on a map. It scans the 20 by 20 tile grid for free landing tiles
 * and lamp tiles, runs one state machine per bird and per ground critter, and paints them along
 * with light glows, rain streaks and snowflakes. It also draws several full-screen overlays.
 * applyVariant is the map-change entry point: it rebuilds the point lists, loads or drops bird
 * frames, resets the birds and releases unused image arrays. drawEffects is called once per layer
 * and, after drawing layer 1, calls updateEffects, so the animation moves one step per layer-1
 * call. Nearly every input and output lives on the shared GameCanvas: the clock hour, camera
 * scroll, player tile, the transition array and the curtain and intro ticks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws and animates the ambient layer: birds, ground critters (crabs and rabbits), night lights
 * at lamp tiles, rain, snow, screen transitions, the spotlight and the intro card. All positions
 * are tile coordinates times game.tileSize, minus the camera, plus originX/originY.
 */
public class WeatherEffects {

   /**
    * Every read of map, player, clock and camera goes through this canvas, and drawTransition,
    * drawCurtain and drawIntro write their progress back into it.
    */
   GameCanvas game;
   /**
    * One flag per image kind. loadImages sets entry kind to 1 for kinds below 10, and applyVariant
    * drops a frame array while its flag is 0.
    */
   byte[] loaded;
   /**
    * Eight bird frames, indexed as facing*2 + ((phase+1)%2)*4 + frame. For example, phase 0,
    * facing 1, frame 1 gives 2+4+1 = 7, and a perched bird (phase 1) facing 0 on frame 0 gives 0.
    */
   Image[] birdFrames;
   Image[][] effectFrames;
   Image[] slot2Frames;
   Image[] crabFrames;
   /**
    * Six rabbit frames, three per facing. drawEffects picks 0 or 1 while idle and 0 or 2 while
    * moving, offset by facing*3.
    */
   Image[] rabbitFrames;
   Image[] tileFrames;
   /**
    * Loaded by startRain through loadImages(99, 0), cleared by releaseRain, and stamped once per
    * frame at a random spot while modes[3] is 3.
    */
   Image rainImage;
   /**
    * Copied from the canvas once, in the constructor. Bird, critter, light and snow drawing add
    * these copies, while drawTransition and drawSpotlight read game.originX and game.originY
    * directly.
    */
   int originX;
   int originY;
   // per bird: 0 phase, 1 tile x, 2 tile y, 3 spawn index, 4 facing, 5 frame, 6 hop timer, 7 timer
   short[][] birdStates;
   /**
    * Pixels a flying bird travels per timer step, sideways for birdDx and vertically for birdDy.
    * With the timer at 0 in phase 0 and facing 0, the bird is drawn 4*60 = 240 px left of and 2*60
    * = 120 px above its landing tile, and it reaches the tile when the timer hits 60.
    */
   byte birdDx = 4;
   byte birdDy = 2;
   /**
    * Sets the number of rows in birdStates. The constructor runs after field initializers, so the
    * array is built with 4 rows.
    */
   byte birdCount = 4;
   /**
    * Counts 0 to 14 in drawSpotlight and sets the size of the pulsing corner squares.
    */
   int pulseTick;
   /**
    * How many leading rows of effectStates are drawn and updated. Only 20 rows exist.
    */
   int effectCount;
   // per critter: 0 min x, 1 tile y, 2 kind, 3 max x, 4 pixel offset, 5 tile x, 6 state, 7 frame, 8 tick, 9 counter, 10 facing
   byte[][] effectStates = new byte[20][11];
   /**
    * 400 rows, one for each tile of the 20 by 20 grid, so every tile could be listed as a bird
    * spot.
    */
   byte[][] spawnPoints = new byte[400][2];
   int spawnCount;
   /**
    * Holds lamp tiles as x, y pairs, with lampCount in use. drawEffects draws a glow at each one
    * at night.
    */
   byte[][] lampPoints = new byte[10][2];
   int lampCount;
   int[][] spriteData;
   /**
    * Stays null until initSnow. drawSnow indexes all 25 rows, so initSnow has to run before snow
    * is drawn.
    */
   int[][] snowFlakes;


   /**
    * Field initializers run first, so birdStates is sized from birdCount (4). Every bird starts as
    * zeros, which is phase 0 with a timer of 0.
    */
   public WeatherEffects(GameCanvas canvas) {
      this.game = canvas;
      this.originX = canvas.originX;
      this.originY = canvas.originY;
      this.loaded = new byte[10];
      this.birdStates = new short[this.birdCount][8];
   }

   /**
    * Rebuilds both point lists from scratch. The outer loop runs over x and the inner over y, so
    * points are stored column by column. The counts are reset first so that repeated calls replace
    * the old lists instead of appending.
    */
   public void collectSpawnPoints() {
      this.spawnCount = 0;
      this.lampCount = 0;

      for(byte tileX = 0; tileX < 20; ++tileX) {
         for(byte tileY = 0; tileY < 20; ++tileY) {
            // Both layers empty and attribute bit 4 clear: a bird may land here unless an NPC stands on it
            if (this.game.cellLayers[tileX][tileY][0] < 0 && this.game.cellLayers[tileX][tileY][1] < 0 && (this.game.tileFlags[2][this.game.cellIds[tileX][tileY]] >> 4 & 1) == 0) {
               boolean free = true;
               // The tile an NPC stands on, and the tile directly above it (one less in y), are
               // both rejected as landing spots.
               for(int npc = 0; npc < this.game.npcManager.activeCount; ++npc) {
                  if (tileX == this.game.npcManager.activeNpcs[npc][4] && tileY == this.game.npcManager.activeNpcs[npc][5] || tileX == this.game.npcManager.activeNpcs[npc][4] && tileY == this.game.npcManager.activeNpcs[npc][5] - 1) {
                     free = false;
                     // Setting the index to 100 ends the scan at the first matching NPC, as long
                     // as activeCount is at most 100.
                     npc = 100;
                  }
               }

               if (free) {
                  this.spawnPoints[this.spawnCount][0] = tileX;
                  this.spawnPoints[this.spawnCount][1] = tileY;
                  ++this.spawnCount;
               }
            }

            // Lamp tiles are only gathered on variant 4 maps. A tile counts if either layer
            // holds a block with flag bit 3 set.
            if (this.game.gameMap.variant == 4 && (this.game.cellLayers[tileX][tileY][0] >= 0 && (this.game.tileData[this.game.cellLayers[tileX][tileY][0]] >> 3 & 1) == 1 || this.game.cellLayers[tileX][tileY][1] >= 0 && (this.game.tileData[this.game.cellLayers[tileX][tileY][1]] >> 3 & 1) == 1)) {
               this.lampPoints[this.lampCount][0] = tileX;
               this.lampPoints[this.lampCount][1] = tileY;
               ++this.lampCount;
            }
         }
      }

      // After this, spawnCount is one less than the number of stored points, and it is the bound
      // passed to randomInt wherever a spawn index is drawn.
      --this.spawnCount;
   }

   /**
    * Gives each bird a spawn index and a starting phase. Phases are 0 flying in, 1 perched, 2
    * flying off and 3 waiting unseen; updateEffects moves birds through them in that order.
    */
   public void resetBirds() {
      for(int bird = 0; bird < this.birdCount; ++bird) {
         // The draw is bounded by spawnCount, which collectSpawnPoints left one below the number
         // of stored points.
         this.birdStates[bird][3] = (short)this.game.randomInt(this.spawnCount);

         for(int other = 0; other < bird; ++other) {
            // On a repeated index, bird is stepped back by one so that the loop increment returns
            // to the same bird and draws again. A first bird can never clash.
            if (this.birdStates[other][3] == this.birdStates[bird][3]) {
               --bird;
               break;
            }
         }

         // A random phase spreads the birds over the cycle at load instead of having them all
         // arrive together.
         this.birdStates[bird][0] = (short)this.game.randomInt(3);
         this.birdStates[bird][1] = this.spawnPoints[this.birdStates[bird][3]][0];
         this.birdStates[bird][2] = this.spawnPoints[this.birdStates[bird][3]][1];
         this.birdStates[bird][4] = (short)this.game.randomInt(1);
         // Flying birds get a random timer so they start part-way along their path. A perched bird
         // keeps its old [7]; starting from 0 it leaves at its first hop, since updateEffects
         // drops it below 1.
         if (this.birdStates[bird][0] == 0 || this.birdStates[bird][0] == 2) {
            this.birdStates[bird][7] = (short)this.game.randomInt(20);
         }

         this.birdStates[bird][5] = 1;
         // From 18:00 to 05:59 every bird is put into the waiting phase with 10 ticks. Phase 3
         // only counts down between 6:00 and 17:59 and is never drawn, so birds stay away until
         // morning.
         if (this.game.hour < 6 || this.game.hour >= 18) {
            this.birdStates[bird][0] = 3;
            this.birdStates[bird][7] = 10;
         }
      }

   }

   /**
    * Variant 5 keeps the current spawn data. Variant 2, and map 50 once petManager.unitCount is 1 or more,
    * drop the bird frames so no birds appear. Afterwards, any image set whose loaded flag is 0 is
    * released.
    */
   public void applyVariant(byte variant) {
      // Lamp points are cleared for every variant, so variant 5, which skips collectSpawnPoints,
      // draws no night lights.
      this.lampCount = 0;
      if (variant != 5) {
         this.collectSpawnPoints();
         if (variant != 2) {
            if (this.game.currentMap == 50 && this.game.petManager.unitCount >= 1) {
               this.birdFrames = null;
               this.loaded[0] = 0;
            } else {
               // Bird frames are loaded only while their flag is 0, so revisiting a map reuses the
               // frames already in memory.
               if (this.loaded[0] == 0) {
                  this.loadImages(0, 0);
               }

               this.resetBirds();
            }
         } else {
            this.birdFrames = null;
            this.loaded[0] = 0;
         }
      }

      // The five checks below run for every variant. An array is dropped only when its flag is 0.
      if (this.loaded[1] == 0 && this.effectFrames != null) {
         this.effectFrames = null;
      }

      if (this.loaded[2] == 0 && this.slot2Frames != null) {
         this.slot2Frames = null;
      }

      if (this.loaded[3] == 0 && this.crabFrames != null) {
         this.crabFrames = null;
      }

      if (this.loaded[4] == 0 && this.rabbitFrames != null) {
         this.rabbitFrames = null;
      }

      if (this.loaded[5] == 0 && this.tileFrames != null) {
         this.tileFrames = null;
      }

   }

   /**
    * Kind 99 is 10 or more, so no loaded flag is set for rain. The season is recomputed from the
    * hour in four six-hour bands: hours 0 to 5 give 1, 6 to 11 give 2, 12 to 17 give 3 and 18 to
    * 23 give 4. For example, hour 14 gives 14/6 + 1 = 3.
    */
   public void startRain() {
      this.loadImages(99, 0);
      this.game.season = this.game.hour / 6 + 1;
   }

   /**
    * The season is recomputed with the same four-band rule as startRain, so starting and stopping
    * rain both leave it tied to the hour.
    */
   public void releaseRain() {
      this.rainImage = null;
      this.game.season = this.game.hour / 6 + 1;
   }

   /**
    * Each flake holds size, world x, world y and remaining life. The positions are world pixels,
    * and the camera is subtracted when the flake is drawn.
    */
   public void initSnow() {
      // Each of the 25 flakes gets size 3 plus randomInt(2), a position from randomInt(400) on
      // each axis and a life of 20 plus randomInt(20) frames. drawSnow spends that life and then
      // respawns the flake elsewhere.
      this.snowFlakes = new int[25][4];

      for(int flake = 0; flake < 25; ++flake) {
         this.snowFlakes[flake][0] = 3 + this.game.randomInt(2);
         this.snowFlakes[flake][1] = this.game.randomInt(400);
         this.snowFlakes[flake][2] = this.game.randomInt(400);
         this.snowFlakes[flake][3] = 20 + this.game.randomInt(20);
      }

   }

   public void releaseSnow() {
      this.snowFlakes = null;
   }

   /**
    * Loads the frames for one image kind: 0 birds, 3 crabs, 4 rabbits, 99 rain. Kinds 3 and 4 also
    * set up critter row slot of effectStates. Any exception from image loading is swallowed, and
    * the loaded flag is still set afterwards for kinds below 10.
    */
   public void loadImages(int kind, int slot) {
      try {
         switch (kind) {
            case 0:
               this.birdFrames = new Image[8];

               for(int frame = 0; frame < 8; ++frame) {
                  this.birdFrames[frame] = Image.createImage(new StringBuffer().append("/Image/Effect/Bird/Bird_0").append(frame).append(".png").toString());
               }
               break;
            case 3:
               // Crab frames are created only once; later crabs reuse them and only get their own
               // state set up.
               if (this.loaded[3] == 0) {
                  this.crabFrames = new Image[2];

                  for(int frame = 0; frame < 2; ++frame) {
                     this.crabFrames[frame] = Image.createImage(new StringBuffer().append("/Image/Effect/Crab/Crab_0").append(frame).append(".png").toString());
                  }
               }

               // On entry [3] holds the span of the critter's walk. The start tile is min plus
               // randomInt(span), and [3] is then turned into the max tile by adding min. For
               // example, min 5 and span 4 give a start of 5 + randomInt(4) and a max of 9.
               this.effectStates[slot][5] = (byte)(this.effectStates[slot][0] + this.game.randomInt(this.effectStates[slot][3]));
               this.effectStates[slot][3] += this.effectStates[slot][0];
               // A crab starts idle (state 0) on frame 0, with [9], the number of steps before its
               // next change, set to 2 plus randomInt(3).
               this.effectStates[slot][6] = 0;
               this.effectStates[slot][7] = 0;
               this.effectStates[slot][9] = (byte)(2 + this.game.randomInt(3));
               break;
            case 4:
               if (this.loaded[4] == 0) {
                  this.rabbitFrames = new Image[6];

                  for(int frame = 0; frame < 6; ++frame) {
                     this.rabbitFrames[frame] = Image.createImage(new StringBuffer().append("/Image/Effect/Rabbit0/Rabbit0_0").append(frame).append(".png").toString());
                  }
               }

               this.effectStates[slot][5] = (byte)(this.effectStates[slot][0] + this.game.randomInt(this.effectStates[slot][3]));
               this.effectStates[slot][3] += this.effectStates[slot][0];
               // A rabbit starts in state 1, moving toward lower x, instead of idle like the crab.
               this.effectStates[slot][6] = 1;
               this.effectStates[slot][7] = 0;
               this.effectStates[slot][9] = (byte)(2 + this.game.randomInt(3));
               break;
            case 99:
               this.rainImage = Image.createImage("/Image/Effect/Rain.png");
               break;
            default:
               break;
         }
      } catch (Exception ignored) {
      }

      // The flag array has 10 entries, so only kinds 0 to 9 are recorded. Rain (99) is left out.
      if (kind < 10) {
         this.loaded[kind] = 1;
      }
   }

   /**
    * Draws one layer of ambient effects. Layer 0 holds birds and critters and layer 1 holds
    * lights, rain and snow. After drawing, layer 1 advances all effect state, so the caller is
    * expected to draw layer 0 and then layer 1 each frame.
    */
   public void drawEffects(Graphics graphics, int layer) {
      // When GameCanvas.hashMismatch17() is true, nothing is drawn and no state moves.
      if (GameCanvas.hashMismatch17()) return;
      
      // Night lights are drawn at alpha 100 around each lamp tile, shifted up and left so the 24
      // by 24 glow is centred on the tile.
      if (layer == 1 && (this.game.hour < 6 || this.game.hour >= 18 && this.lampCount > 0)) {
         this.game.setAlpha(100);

         for(int lamp = 0; lamp < this.lampCount; ++lamp) {
            if (this.isVisible(this.lampPoints[lamp][0] * this.game.tileSize - this.game.scrollX - 4, this.lampPoints[lamp][1] * this.game.tileSize - this.game.scrollY - 6, 24, 24)) {
               graphics.drawImage(this.game.images.lightFrames[0], this.originX + this.lampPoints[lamp][0] * this.game.tileSize - this.game.scrollX - 4, this.originY + this.lampPoints[lamp][1] * this.game.tileSize - this.game.scrollY - 6, Graphics.TOP | Graphics.LEFT);
            }
         }

         this.game.setAlpha(255);
      }

      // modes[3] picks the weather: 0 to 2 show birds and critters, 3 shows rain and 4 shows snow.
      // In rain or snow the birds and critters are not drawn but are still updated.
      switch(this.game.modes[3]) {
      case 0:
      case 1:
      case 2:
         // The variant test matches the one in updateEffects, so birds are neither drawn nor moved
         // on variants 2 and 5.
         if (layer == 0 && this.birdFrames != null && this.game.gameMap.variant != 2 && this.game.gameMap.variant != 5) {
            for(int bird = 0; bird < this.birdCount; ++bird) {
               switch(this.birdStates[bird][0]) {
               case 0: {
                  // Flying in, the offset shrinks as the timer rises. At timer 0 the bird is 120
                  // px above its tile; at timer 50 it is 2*10 = 20 px above. Facing 0 comes in
                  // from the left, facing 1 from the right.
                  int y = this.birdStates[bird][2] * this.game.tileSize - this.game.scrollY - this.birdDy * (60 - this.birdStates[bird][7]);
                  if (this.birdStates[bird][4] == 0) {
                     int x = this.birdStates[bird][1] * this.game.tileSize - this.game.scrollX - this.birdDx * (60 - this.birdStates[bird][7]);
                     if (this.isVisible(x, y, 14, 12)) {
                        graphics.drawImage(this.birdFrames[(this.birdStates[bird][4] << 1) + ((this.birdStates[bird][0] + 1) % 2 << 2) + this.birdStates[bird][5]], this.originX + x, this.originY + y, Graphics.TOP | Graphics.LEFT);
                     }
                  } else {
                     int x = this.birdStates[bird][1] * this.game.tileSize - this.game.scrollX + this.birdDx * (60 - this.birdStates[bird][7]);
                     if (this.isVisible(x, y, 14, 12)) {
                        graphics.drawImage(this.birdFrames[(this.birdStates[bird][4] << 1) + ((this.birdStates[bird][0] + 1) % 2 << 2) + this.birdStates[bird][5]], this.originX + x, this.originY + y, Graphics.TOP | Graphics.LEFT);
                     }
                  }
                  break;
               }
               case 1: {
                  // A perched bird is drawn exactly at its tile, with no offset.
                  int x = this.birdStates[bird][1] * this.game.tileSize - this.game.scrollX;
                  int y = this.birdStates[bird][2] * this.game.tileSize - this.game.scrollY;
                  if (this.isVisible(x, y, 14, 12)) {
                     graphics.drawImage(this.birdFrames[(this.birdStates[bird][4] << 1) + ((this.birdStates[bird][0] + 1) % 2 << 2) + this.birdStates[bird][5]], this.originX + x, this.originY + y, Graphics.TOP | Graphics.LEFT);
                  }
                  break;
               }
               case 2: {
                  // Flying off, the offset grows with the timer while the bird climbs. Facing 0
                  // leaves to the right, facing 1 to the left; at timer 60 it is 240 px away
                  // sideways.
                  int y = this.birdStates[bird][2] * this.game.tileSize - this.game.scrollY - this.birdDy * this.birdStates[bird][7];
                  if (this.birdStates[bird][4] == 0) {
                     int x = this.birdStates[bird][1] * this.game.tileSize - this.game.scrollX + this.birdDx * this.birdStates[bird][7];
                     if (this.isVisible(x, y, 14, 12)) {
                        graphics.drawImage(this.birdFrames[(this.birdStates[bird][4] << 1) + ((this.birdStates[bird][0] + 1) % 2 << 2) + this.birdStates[bird][5]], this.originX + x, this.originY + y, Graphics.TOP | Graphics.LEFT);
                     }
                  } else {
                     int x = this.birdStates[bird][1] * this.game.tileSize - this.game.scrollX - this.birdDx * this.birdStates[bird][7];
                     if (this.isVisible(x, y, 14, 12)) {
                        graphics.drawImage(this.birdFrames[(this.birdStates[bird][4] << 1) + ((this.birdStates[bird][0] + 1) % 2 << 2) + this.birdStates[bird][5]], this.originX + x, this.originY + y, Graphics.TOP | Graphics.LEFT);
                     }
                  }
                  break;
               }
               default:
                  break;
               }
            }
         }

         // Critters are shown only from 6:00 to 20:59, the same window in which updateEffects
         // moves them.
         if (this.game.hour >= 6 && this.game.hour < 21) {
            for(int effect = 0; effect < this.effectCount; ++effect) {
               if (layer == 0) {
                  switch(this.effectStates[effect][2]) {
                  case 3: {
                     // The pixel offset [4] moves the crab smoothly between tiles. Before the
                     // offset reaches a whole tile, tile x changes and the offset returns to 0.
                     int x = this.effectStates[effect][5] * this.game.tileSize - this.game.scrollX + this.effectStates[effect][4];
                     int y = this.effectStates[effect][1] * this.game.tileSize - this.game.scrollY;
                     if (this.isVisible(x, y, 19, 12)) {
                        graphics.drawImage(this.crabFrames[this.effectStates[effect][7]], this.originX + x, this.originY + y, Graphics.TOP | Graphics.LEFT);
                     }
                     break;
                  }
                  case 4: {
                     int x = this.effectStates[effect][5] * this.game.tileSize - this.game.scrollX + this.effectStates[effect][4];
                     // The rabbit sprite is lifted 4 px and tested as 16 by 16.
                     int y = this.effectStates[effect][1] * this.game.tileSize - this.game.scrollY - 4;
                     if (this.isVisible(x, y, 16, 16)) {
                        // While idle, frame [7] runs 0 to 5, and dividing by 3 holds each of two
                        // poses for three steps. While moving, [7] is 0 or 1 and doubling picks
                        // pose 0 or 2. For example, facing 1 with idle frame 4 gives 3 + 1 = 4.
                        if (this.effectStates[effect][6] == 0) {
                           graphics.drawImage(this.rabbitFrames[this.effectStates[effect][10] * 3 + this.effectStates[effect][7] / 3], this.originX + x, this.originY + y, Graphics.TOP | Graphics.LEFT);
                        } else {
                           graphics.drawImage(this.rabbitFrames[this.effectStates[effect][10] * 3 + (this.effectStates[effect][7] << 1)], this.originX + x, this.originY + y, Graphics.TOP | Graphics.LEFT);
                        }
                     }
                     break;
                  }
                  default:
                     break;
                  }
               }
            }
         }
         break;
      case 3:
         if (this.game.gameMap.variant < 5 && layer == 1) {
            // Five random streaks per frame, each made of three segments going up and to the
            // right, drawn in white, 0xE5E5E5 and then 0xCBCBCB. With length 6 starting at (100,
            // 200), the points are (103, 194), (106, 188) and (109, 182).
            for(int streak = 0; streak < 5; ++streak) {
               int length = 5 + this.game.randomInt(5);
               int x = this.originX + this.game.randomInt(this.game.clipWidth);
               int y = this.originY + this.game.randomInt(this.game.clipHeight);
               graphics.setColor(16777215);
               graphics.drawLine(x, y, x + length / 2, y - length);
               graphics.setColor(15066597);
               graphics.drawLine(x + length / 2, y - length, x + length, y - (length << 1));
               graphics.setColor(13355979);
               graphics.drawLine(x + length, y - (length << 1), x + length + length / 2, y - length * 3);
            }

            // One copy of the rain image is also stamped at a random point inside the clip area.
            graphics.drawImage(this.rainImage, this.originX + this.game.randomInt(this.game.clipWidth), this.originY + this.game.randomInt(this.game.clipHeight), Graphics.TOP | Graphics.LEFT);
         }
         break;
      case 4:
         if (this.game.gameMap.variant < 5 && layer == 1) {
            this.drawSnow(graphics);
         }
         break;
      default:
         break;
      }

      // The update runs after drawing, so the next layer-0 draw already shows the new positions.
      if (layer == 1) {
         this.updateEffects();
      }

   }

   /**
    * When eventFlags[46] is 2, each flake is drawn as a sprite. Otherwise it is a filled circle,
    * grey in dark mode.
    */
   public void drawSnow(Graphics graphics) {
      // All circles share one colour, so it is set once before the loop. The sprite path does not
      // need a colour.
      if (this.game.eventFlags[46] != 2) {
         if (this.game.darkMode == 1) {
            graphics.setColor(10066329);
         } else {
            graphics.setColor(16777215);
         }
      }

      for(int flake = 0; flake < 25; ++flake) {
         if (this.game.eventFlags[46] == 2) {
            graphics.drawImage(this.game.images.chFrames[17], this.originX + this.snowFlakes[flake][1] - this.game.scrollX, this.originY + this.snowFlakes[flake][2] - this.game.scrollY, Graphics.TOP | Graphics.LEFT);
         } else {
            graphics.fillArc(this.originX + this.snowFlakes[flake][1] - this.game.scrollX, this.originY + this.snowFlakes[flake][2] - this.game.scrollY, this.snowFlakes[flake][0], this.snowFlakes[flake][0], 0, 360);
         }

         // Each frame a flake falls 1 px, drifts sideways by 1 px and spends one frame of its
         // life.
         ++this.snowFlakes[flake][2];
         // Drift is -1 or +1 pixel per frame, as randomInt(1) is doubled and then reduced by 1.
         this.snowFlakes[flake][1] += (this.game.randomInt(1) << 1) - 1;
         this.snowFlakes[flake][3]--;
         // A spent flake is reborn at a random position with a size of 4 plus randomInt(2), one
         // more than initSnow's base size of 3.
         if (this.snowFlakes[flake][3] < 0) {
            this.snowFlakes[flake][0] = 4 + this.game.randomInt(2);
            this.snowFlakes[flake][1] = this.game.randomInt(400);
            this.snowFlakes[flake][2] = this.game.randomInt(400);
            this.snowFlakes[flake][3] = 20 + this.game.randomInt(20);
         }
      }

   }

   /**
    * Tests a rectangle in camera space, before the origin is added, against 0 to screenWidth and 0
    * to screenHeight. Touching an edge does not count: a sprite at x = -14 with width 14 gives x +
    * width = 0 and is hidden.
    */
   public boolean isVisible(int x, int y, int width, int height) {
      return x < this.game.screenWidth && x + width > 0 && y < this.game.screenHeight && y + height > 0;
   }

   /**
    * Advances each bird through phases 0 to 3 and each critter through its idle and walking
    * states. Critter kinds are 3 crab, 4 rabbit and 5, and their states are 0 idle, 1 and 3 moving
    * to lower x, and 2 and 4 moving to higher x.
    */
   public void updateEffects() {
      if (this.game.gameMap.variant != 2 && this.game.gameMap.variant != 5) {
         for(int bird = 0; bird < this.birdCount; ++bird) {
            switch(this.birdStates[bird][0]) {
            case 0:
               // Each tick while flying in, the timer rises by one and the wing frame toggles. At
               // 60 the bird has landed and gets 20 plus randomInt(30) hops before it leaves.
               this.birdStates[bird][7]++;
               this.birdStates[bird][5] = (short)((this.birdStates[bird][5] + 1) % 2);
               if (this.birdStates[bird][7] >= 60) {
                  this.birdStates[bird][0] = 1;
                  this.birdStates[bird][7] = (short)(20 + this.game.randomInt(30));
               }
               break;
            case 1:
               // [6] counts ticks to the next hop and is refilled with 2 plus randomInt(7). Each
               // hop toggles the frame, spends one of the hops in [7], and turns the bird around
               // when randomInt(100) is at most 15.
               this.birdStates[bird][6]--;
               if (this.birdStates[bird][6] <= 0) {
                  this.birdStates[bird][6] = (short)(2 + this.game.randomInt(7));
                  this.birdStates[bird][5] = (short)((this.birdStates[bird][5] + 1) % 2);
                  this.birdStates[bird][7]--;
                  if (this.birdStates[bird][7] <= 0) {
                     this.birdStates[bird][0] = 2;
                  }

                  if (this.game.randomInt(100) <= 15) {
                     this.birdStates[bird][4] = (short)((this.birdStates[bird][4] + 1) % 2);
                  }
               }

               // the player coming close scares the bird away
               if (Math.abs(this.birdStates[bird][1] - this.game.player.tileRow) <= 2 && Math.abs(this.birdStates[bird][2] - this.game.player.tileCol) <= 2) {
                  this.birdStates[bird][0] = 2;
                  this.birdStates[bird][7] = 0;
               }
               break;
            case 2:
               // The bird climbs for 60 ticks, then waits unseen for 20 plus randomInt(20) ticks.
               this.birdStates[bird][7]++;
               this.birdStates[bird][5] = (short)((this.birdStates[bird][5] + 1) % 2);
               if (this.birdStates[bird][7] >= 60) {
                  this.birdStates[bird][0] = 3;
                  this.birdStates[bird][7] = (short)(20 + this.game.randomInt(20));
               }
               break;
            case 3:
               // The wait only runs down in daytime, so a bird that starts waiting at night holds
               // until 6:00.
               if (this.game.hour >= 6 && this.game.hour < 18) {
                  this.birdStates[bird][7]--;
               }

               if (this.birdStates[bird][7] <= 0) {
                  // pick a spawn point that no other bird holds
                  while(true) {
                     this.birdStates[bird][3] = (short)this.game.randomInt(this.spawnCount);

                     for(int other = 0; other < this.birdCount; ++other) {
                        if (bird != other && this.birdStates[other][3] == this.birdStates[bird][3]) {
                           this.birdStates[bird][7] = 1;
                        }
                     }

                     if (this.birdStates[bird][7] == 0) {
                        // The new arrival starts in phase 0 with timer 0, so it enters from the
                        // far end of its flight path.
                        this.birdStates[bird][0] = 0;
                        this.birdStates[bird][1] = this.spawnPoints[this.birdStates[bird][3]][0];
                        this.birdStates[bird][2] = this.spawnPoints[this.birdStates[bird][3]][1];
                        // randomInt(1) picks facing 0 or 1.
                        this.birdStates[bird][4] = (short)this.game.randomInt(1);
                        this.birdStates[bird][7] = 0;
                        this.birdStates[bird][5] = 0;
                        break;
                     }

                     this.birdStates[bird][7] = 0;
                  }
               }
               break;
            default:
               break;
            }
         }
      }

      if (this.game.hour >= 6 && this.game.hour < 21) {
         for(int effect = 0; effect < this.effectCount; ++effect) {
            switch(this.effectStates[effect][2]) {
            case 3:
               // A crab moves only on every third call: [8] counts to 3 and is reset once the move
               // is made.
               this.effectStates[effect][8]++;
               if (this.effectStates[effect][8] >= 3) {
                  switch(this.effectStates[effect][6]) {
                  case 0:
                     this.effectStates[effect][9]--;
                     if (this.effectStates[effect][9] <= 0) {
                        // When the idle count runs out, the crab starts walking in state 1 or 2.
                        this.effectStates[effect][6] = (byte)(1 + this.game.randomInt(1));
                        this.effectStates[effect][9] = (byte)(2 + this.game.randomInt(3));
                     }

                     // A player standing on the crab's tile makes it start in fast state 3 or 4
                     // instead.
                     if (this.game.player.tileCol == this.effectStates[effect][1] && this.effectStates[effect][5] == this.game.player.tileRow) {
                        this.effectStates[effect][6] = (byte)(3 + this.game.randomInt(1));
                        this.effectStates[effect][9] = (byte)(2 + this.game.randomInt(3));
                     }
                     break;
                  case 1:
                  case 3:
                     // At the minimum x it turns to walk the other way. A walking crab the player
                     // steps onto speeds up in the same direction. A player just ahead, one tile
                     // lower in x, makes it flee in state 4.
                     if (this.effectStates[effect][5] <= this.effectStates[effect][0]) {
                        this.effectStates[effect][6] = 2;
                     } else if (this.effectStates[effect][6] == 1 && this.game.player.tileCol == this.effectStates[effect][1] && this.effectStates[effect][5] == this.game.player.tileRow) {
                        this.effectStates[effect][6] = 3;
                     } else if (this.game.player.tileCol == this.effectStates[effect][1] && this.effectStates[effect][5] - 1 == this.game.player.tileRow) {
                        this.effectStates[effect][6] = 4;
                     } else {
                        // States 3 and 4 move 2 px per step and states 1 and 2 move 1 px. With a
                        // tileSize of 16, one tile takes 16 steps (48 calls) walking and 8 steps
                        // fleeing.
                        if (this.effectStates[effect][6] == 3) {
                           this.effectStates[effect][4]--;
                        }

                        this.effectStates[effect][4]--;
                        // After a full tile, tile x steps, the offset resets, and one of the [9]
                        // tiles is spent. At 0 the crab rests in state 0 for 20 plus randomInt(25)
                        // steps.
                        if (this.effectStates[effect][4] <= -this.game.tileSize) {
                           this.effectStates[effect][9]--;
                           if (this.effectStates[effect][9] <= 0) {
                              this.effectStates[effect][6] = 0;
                              this.effectStates[effect][9] = (byte)(20 + this.game.randomInt(25));
                           }

                           this.effectStates[effect][5]--;
                           this.effectStates[effect][4] = 0;
                        }
                     }
                     break;
                  case 2:
                  case 4:
                     // Mirror of the lower-x branch: it turns at the maximum x, speeds up when the
                     // player is on its tile, and flees in state 3 when the player is one tile
                     // ahead.
                     if (this.effectStates[effect][5] >= this.effectStates[effect][3]) {
                        this.effectStates[effect][6] = 1;
                     } else if (this.effectStates[effect][6] == 2 && this.game.player.tileCol == this.effectStates[effect][1] && this.effectStates[effect][5] == this.game.player.tileRow) {
                        this.effectStates[effect][6] = 4;
                     } else if (this.game.player.tileCol == this.effectStates[effect][1] && this.effectStates[effect][5] + 1 == this.game.player.tileRow) {
                        this.effectStates[effect][6] = 3;
                     } else {
                        if (this.effectStates[effect][6] == 4) {
                           this.effectStates[effect][4]++;
                        }

                        this.effectStates[effect][4]++;
                        if (this.effectStates[effect][4] >= this.game.tileSize) {
                           this.effectStates[effect][9]--;
                           if (this.effectStates[effect][9] <= 0) {
                              this.effectStates[effect][6] = 0;
                              this.effectStates[effect][9] = (byte)(20 + this.game.randomInt(25));
                           }

                           this.effectStates[effect][5]++;
                           this.effectStates[effect][4] = 0;
                        }
                     }
                     break;
                  default:
                     break;
                  }

                  // The walk frame alternates between the two crab images on every step, idle or
                  // not.
                  this.effectStates[effect][7] = (byte)((this.effectStates[effect][7] + 1) % 2);
                  this.effectStates[effect][8] = 0;
               }
               break;
            case 4:
               this.effectStates[effect][8]++;
               // A rabbit moves on every second call, faster than crabs.
               if (this.effectStates[effect][8] >= 2) {
                  switch(this.effectStates[effect][6]) {
                  case 0:
                     this.effectStates[effect][9]--;
                     if (this.effectStates[effect][9] <= 0) {
                        this.effectStates[effect][6] = (byte)(1 + this.game.randomInt(1));
                        this.effectStates[effect][9] = (byte)(2 + this.game.randomInt(3));
                        // Frame [7] is reset whenever the rabbit leaves idle, so its moving frame
                        // starts from 0.
                        this.effectStates[effect][7] = 0;
                     }

                     if (this.game.player.tileCol == this.effectStates[effect][1] && this.effectStates[effect][5] == this.game.player.tileRow) {
                        this.effectStates[effect][6] = (byte)(3 + this.game.randomInt(1));
                        this.effectStates[effect][9] = (byte)(2 + this.game.randomInt(3));
                        this.effectStates[effect][7] = 0;
                     }

                     // The idle frame cycles 0 to 5, which drawEffects divides by 3 into two
                     // poses.
                     this.effectStates[effect][7] = (byte)((this.effectStates[effect][7] + 1) % 6);
                     break;
                  case 1:
                  case 3:
                     // Reaching exactly the minimum x makes the rabbit rest; going past it turns
                     // the rabbit around into state 2.
                     if (this.effectStates[effect][5] <= this.effectStates[effect][0]) {
                        if (this.effectStates[effect][5] == this.effectStates[effect][0]) {
                           this.effectStates[effect][6] = 0;
                           this.effectStates[effect][9] = (byte)(20 + this.game.randomInt(25));
                        } else {
                           this.effectStates[effect][6] = 2;
                        }
                     } else if (this.effectStates[effect][6] == 1 && this.game.player.tileCol == this.effectStates[effect][1] && this.effectStates[effect][5] == this.game.player.tileRow) {
                        // When the player is on its tile the rabbit keeps state 1. When the player
                        // is one tile ahead, it turns to state 2 and moves away.
                        this.effectStates[effect][6] = 1;
                     } else if (this.game.player.tileCol == this.effectStates[effect][1] && this.effectStates[effect][5] - 1 == this.game.player.tileRow) {
                        this.effectStates[effect][6] = 2;
                     } else {
                        // A rabbit moves 4 px per step, so with a tileSize of 16 it crosses a tile
                        // in 4 steps (8 calls). Facing 1 selects the frames for moving to lower x.
                        this.effectStates[effect][4] -= 4;
                        if (this.effectStates[effect][4] <= -this.game.tileSize) {
                           this.effectStates[effect][9]--;
                           if (this.effectStates[effect][9] <= 0) {
                              this.effectStates[effect][6] = 0;
                              this.effectStates[effect][9] = (byte)(20 + this.game.randomInt(25));
                           }

                           this.effectStates[effect][5]--;
                           this.effectStates[effect][4] = 0;
                        }

                        this.effectStates[effect][10] = 1;
                     }

                     this.effectStates[effect][7] = (byte)((this.effectStates[effect][7] + 1) % 2);
                     break;
                  case 2:
                  case 4:
                     // Mirror of the lower-x branch: it rests exactly at the maximum x, turns when
                     // past it, and turns to state 1 when the player is one tile ahead.
                     if (this.effectStates[effect][5] >= this.effectStates[effect][3]) {
                        if (this.effectStates[effect][5] == this.effectStates[effect][3]) {
                           this.effectStates[effect][6] = 0;
                           this.effectStates[effect][9] = (byte)(20 + this.game.randomInt(25));
                        } else {
                           this.effectStates[effect][6] = 1;
                        }
                     } else if (this.effectStates[effect][6] == 2 && this.game.player.tileCol == this.effectStates[effect][1] && this.effectStates[effect][5] == this.game.player.tileRow) {
                        this.effectStates[effect][6] = 2;
                     } else if (this.game.player.tileCol == this.effectStates[effect][1] && this.effectStates[effect][5] + 1 == this.game.player.tileRow) {
                        this.effectStates[effect][6] = 1;
                     } else {
                        this.effectStates[effect][4] += 4;
                        if (this.effectStates[effect][4] >= this.game.tileSize) {
                           this.effectStates[effect][9]--;
                           if (this.effectStates[effect][9] <= 0) {
                              this.effectStates[effect][6] = 0;
                              this.effectStates[effect][9] = (byte)(20 + this.game.randomInt(25));
                           }

                           this.effectStates[effect][5]++;
                           this.effectStates[effect][4] = 0;
                        }

                        // Facing 0 selects the rabbit frames for moving to higher x.
                        this.effectStates[effect][10] = 0;
                     }

                     this.effectStates[effect][7] = (byte)((this.effectStates[effect][7] + 1) % 2);
                     break;
                  default:
                     break;
                  }

                  this.effectStates[effect][8] = 0;
               }
               break;
            case 5:
               this.effectStates[effect][8]++;
               // Kind 5 follows the crab's timing and rules, but its fast states add 3 px on top
               // of the normal 1 px, moving 4 px per step, and it also records facing in [10].
               if (this.effectStates[effect][8] >= 3) {
                  switch(this.effectStates[effect][6]) {
                  case 0:
                     this.effectStates[effect][9]--;
                     if (this.effectStates[effect][9] <= 0) {
                        this.effectStates[effect][6] = (byte)(1 + this.game.randomInt(1));
                        this.effectStates[effect][9] = (byte)(2 + this.game.randomInt(3));
                     }

                     if (this.game.player.tileCol == this.effectStates[effect][1] && this.effectStates[effect][5] == this.game.player.tileRow) {
                        this.effectStates[effect][6] = (byte)(3 + this.game.randomInt(1));
                        this.effectStates[effect][9] = (byte)(2 + this.game.randomInt(3));
                     }
                     break;
                  case 1:
                  case 3:
                     if (this.effectStates[effect][5] <= this.effectStates[effect][0]) {
                        this.effectStates[effect][6] = 2;
                     } else if (this.effectStates[effect][6] == 1 && this.game.player.tileCol == this.effectStates[effect][1] && this.effectStates[effect][5] == this.game.player.tileRow) {
                        this.effectStates[effect][6] = 3;
                     } else if (this.game.player.tileCol == this.effectStates[effect][1] && this.effectStates[effect][5] - 1 == this.game.player.tileRow) {
                        this.effectStates[effect][6] = 4;
                     } else {
                        if (this.effectStates[effect][6] == 3) {
                           this.effectStates[effect][4] -= 3;
                        }

                        this.effectStates[effect][4]--;
                        if (this.effectStates[effect][4] <= -this.game.tileSize) {
                           this.effectStates[effect][9]--;
                           if (this.effectStates[effect][9] <= 0) {
                              this.effectStates[effect][6] = 0;
                              this.effectStates[effect][9] = (byte)(20 + this.game.randomInt(25));
                           }

                           this.effectStates[effect][5]--;
                           this.effectStates[effect][4] = 0;
                        }

                        this.effectStates[effect][10] = 1;
                     }
                     break;
                  case 2:
                  case 4:
                     if (this.effectStates[effect][5] >= this.effectStates[effect][3]) {
                        this.effectStates[effect][6] = 1;
                     } else if (this.effectStates[effect][6] == 2 && this.game.player.tileCol == this.effectStates[effect][1] && this.effectStates[effect][5] == this.game.player.tileRow) {
                        this.effectStates[effect][6] = 4;
                     } else if (this.game.player.tileCol == this.effectStates[effect][1] && this.effectStates[effect][5] + 1 == this.game.player.tileRow) {
                        this.effectStates[effect][6] = 3;
                     } else {
                        if (this.effectStates[effect][6] == 4) {
                           this.effectStates[effect][4] += 3;
                        }

                        this.effectStates[effect][4]++;
                        if (this.effectStates[effect][4] >= this.game.tileSize) {
                           this.effectStates[effect][9]--;
                           if (this.effectStates[effect][9] <= 0) {
                              this.effectStates[effect][6] = 0;
                              this.effectStates[effect][9] = (byte)(20 + this.game.randomInt(25));
                           }

                           this.effectStates[effect][5]++;
                           this.effectStates[effect][4] = 0;
                        }

                        this.effectStates[effect][10] = 0;
                     }
                     break;
                  default:
                     break;
                  }

                  this.effectStates[effect][7] = (byte)((this.effectStates[effect][7] + 1) % 2);
                  this.effectStates[effect][8] = 0;
               }
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Draws the active screen transition from game.transition: [0] is the type (0 wipe, 1
    * highlight, -1 done), [1] is the direction or target, [2] is the tick and [3] is set to 1 when
    * a closing wipe ends.
    */
   public void drawTransition(Graphics graphics) {
      int offset = 0;
      // The HUD bar sits 16 px above the play area, and the highlight boxes are placed from this
      // y.
      int barY = this.originY - 16;
      switch(this.game.transition[0]) {
      case 0:
         this.game.transition[3] = 0;
         graphics.setColor(0);
         // Two black bars start 60 px above and below the screen centre and grow toward each other
         // by 1 px per call. After 63 calls the gap is covered and the transition ends.
         if (this.game.curtainTick >= 0 && this.game.transition[1] == 0) {
            graphics.setClip(this.game.originX, this.game.originY - 1, this.game.screenWidth, this.game.clipHeight + 1);
            graphics.fillRect(0, this.game.getHeight() / 2 - 60 - this.game.originY, this.game.getWidth(), this.game.transition[2]);
            graphics.fillRect(0, this.game.getHeight() / 2 + 60 - this.game.originY - 5 - this.game.transition[2], this.game.getWidth(), this.game.transition[2]);
            ++this.game.transition[2];
            if (this.game.transition[2] >= 63) {
               this.game.transition[0] = -1;
               this.game.transition[3] = 1;
            }
         } else {
            graphics.setClip(this.game.originX, this.game.originY, this.game.screenWidth, this.game.clipHeight);
            // When [1] is 0, four bands grow 10 px per call from each edge and close over the
            // view. Otherwise the fills start full and shrink by 10 px per call, uncovering it.
            if (this.game.transition[1] == 0) {
               graphics.fillRect(this.game.originX, this.game.originY, this.game.screenWidth, this.game.transition[2] * 10);
               graphics.fillRect(this.game.originX, this.game.originY, this.game.transition[2] * 10, this.game.clipHeight);
               graphics.fillRect(this.game.originX + this.game.screenWidth - this.game.transition[2] * 10, this.game.originY, this.game.transition[2] * 10, this.game.clipHeight);
               graphics.fillRect(this.game.originX, this.game.originY + this.game.clipHeight - this.game.transition[2] * 10, this.game.screenWidth, this.game.transition[2] * 10);
            } else {
               graphics.fillRect(this.game.originX, this.game.originY, this.game.screenWidth, this.game.clipHeight - this.game.transition[2] * 10);
               graphics.fillRect(this.game.originX, this.game.originY, this.game.screenWidth - this.game.transition[2] * 10, this.game.clipHeight);
               graphics.fillRect(this.game.originX + this.game.transition[2] * 10, this.game.originY, this.game.screenWidth - this.game.transition[2] * 10, this.game.clipHeight);
               graphics.fillRect(this.game.originX, this.game.originY + this.game.transition[2] * 10, this.game.screenWidth, this.game.clipHeight - this.game.transition[2] * 10);
            }

            ++this.game.transition[2];
            // The wipe ends when 10*tick reaches screenHeight; for example, a height of 160 takes
            // 16 calls. Only the closing wipe sets [3].
            if (this.game.transition[2] * 10 >= this.game.screenHeight) {
               this.game.transition[0] = -1;
               if (this.game.transition[1] == 0) {
                  this.game.transition[3] = 1;
               }
            }
         }

         // Restores the full-canvas clip so later drawing is not cut to the view.
         graphics.setClip(0, 0, this.game.getWidth(), this.game.getHeight());
         break;
      case 1:
         graphics.setClip(0, 0, this.game.getWidth(), this.game.getHeight());
         if (this.game.compactLayout) {
            offset = 10;
         }

         // blinking highlight frame, red and yellow in turn
         if (this.game.transition[2] / 4 % 2 == 0) {
            graphics.setColor(16711680);
         } else {
            graphics.setColor(16776960);
         }

         // Each case outlines one HUD element with a double rectangle. The compactLayout flag shifts the
         // offsets.
         switch(this.game.transition[1]) {
         // Targets 0 to 3 are boxes on the top bar measured from hudOffset, and targets 4 to 6 are
         // below the view measured from hudX.
         case 0:
            if (!this.game.compactLayout) {
               offset = 7;
            }

            graphics.drawRect(this.game.hudOffset + offset - 5, barY + 1, 52, 12);
            graphics.drawRect(this.game.hudOffset + offset - 6, barY, 54, 14);
            break;
         case 1:
            graphics.drawRect(this.game.hudOffset + offset + 57, barY + 2, 37, 11);
            graphics.drawRect(this.game.hudOffset + offset + 56, barY + 1, 39, 13);
            break;
         case 2:
            graphics.drawRect(this.game.hudOffset + offset + 95, barY + 1, 31, 14);
            graphics.drawRect(this.game.hudOffset + offset + 94, barY, 33, 16);
            break;
         case 3:
            graphics.drawRect(this.game.hudOffset + offset + 128, barY + 1, 47, 14);
            graphics.drawRect(this.game.hudOffset + offset + 127, barY, 49, 16);
            break;
         case 4:
            if (this.game.compactLayout) {
               offset = -3;
            }

            graphics.drawRect(this.game.hudX + 4 + offset, this.game.originY + this.game.clipHeight + 2, 117, 24);
            graphics.drawRect(this.game.hudX + 3 + offset, this.game.originY + this.game.clipHeight + 1, 119, 26);
            break;
         case 5:
            if (this.game.compactLayout) {
               offset = 3;
            }

            graphics.drawRect(this.game.hudX + offset + 120, this.game.originY + this.game.clipHeight + 7, 53, 8);
            graphics.drawRect(this.game.hudX + offset + 119, this.game.originY + this.game.clipHeight + 6, 55, 10);
            break;
         case 6:
            if (this.game.compactLayout) {
               offset = 3;
            }

            graphics.drawRect(this.game.hudX + offset + 120, this.game.originY + this.game.clipHeight + 16, 53, 8);
            graphics.drawRect(this.game.hudX + offset + 119, this.game.originY + this.game.clipHeight + 15, 55, 10);
            break;
         default:
            break;
         }

         ++this.game.transition[2];
         // The highlight lasts 46 ticks. Ending on target 6 also clears pendingAction, and both
         // the top bar and the whole screen are marked for redraw.
         if (this.game.transition[2] >= 46) {
            if (this.game.transition[1] == 6) {
               this.game.pendingAction = -1;
            }

            this.game.transition[0] = -1;
            this.game.topBarDirty = true;
            this.game.redrawRequested = true;
         }
         break;
      default:
         break;
      }

      // advanceScript runs on every call that sees [0] as -1, both when the transition ended just
      // now and when it had already ended.
      if (this.game.transition[0] == -1) {
         this.game.npcManager.advanceScript();
      }

   }

   /**
    * Darkens the view apart from a box around the player: 30 px beyond the sprite on each side, 3
    * px left of its x and 4 px above its foot. player.tileRow gives the x and tileCol the y.
    */
   public void drawSpotlight(Graphics graphics) {
      graphics.setClip(this.game.originX, this.game.originY, this.game.clipWidth, this.game.clipHeight);
      int left = this.game.player.tileRow * this.game.tileSize - this.game.scrollX + this.game.player.rowOffset - 3 - 30;
      int top = (this.game.player.tileCol + 1) * this.game.tileSize - this.game.scrollY + this.game.player.colOffset - 4 - this.game.images.chStandardFrames[0].getHeight() - 30;
      int right = this.game.player.tileRow * this.game.tileSize - this.game.scrollX + this.game.player.rowOffset - 3 + this.game.images.chStandardFrames[0].getWidth() + 30;
      int bottom = (this.game.player.tileCol + 1) * this.game.tileSize - this.game.scrollY + this.game.player.colOffset - 4 + 30;
      // The corner square size pulses over 15 calls: 15 on ticks 0 to 3, 17 on ticks 7 to 11, and
      // 16 on ticks 4 to 6 and 12 to 14.
      this.pulseTick = (this.pulseTick + 1) % 15;
      int corner;
      if (this.pulseTick <= 3) {
         corner = 15;
      } else if (this.pulseTick > 6 && this.pulseTick < 12) {
         corner = 17;
      } else {
         corner = 16;
      }

      graphics.setColor(0);
      // The four fills are solid black bands outside the box, followed by solid squares in its
      // corners that round it off.
      graphics.fillRect(this.game.originX, this.game.originY, left, this.game.clipHeight);
      graphics.fillRect(this.game.originX + right, this.game.originY, this.game.clipWidth - right, this.game.clipHeight);
      graphics.fillRect(this.game.originX, this.game.originY, this.game.clipWidth, top);
      graphics.fillRect(this.game.originX, this.game.originY + bottom, this.game.clipWidth, this.game.clipHeight - bottom);
      graphics.fillRect(this.game.originX + left, this.game.originY + top, corner, corner);
      graphics.fillRect(this.game.originX + right - corner, this.game.originY + top, corner, corner);
      graphics.fillRect(this.game.originX + left, this.game.originY + bottom - corner, corner, corner);
      graphics.fillRect(this.game.originX + right - corner, this.game.originY + bottom - corner, corner, corner);
      // At alpha 100 the box's four edge strips, between the corners, are half-shaded for a soft
      // rim.
      this.game.setAlpha(100);
      graphics.setColor(0);
      graphics.fillRect(this.game.originX + left, this.game.originY + top + corner, corner, bottom - top - (corner << 1));
      graphics.fillRect(this.game.originX + right - corner, this.game.originY + top + corner, corner, bottom - top - (corner << 1));
      graphics.fillRect(this.game.originX + left + corner, this.game.originY + top, right - left - (corner << 1), corner);
      graphics.fillRect(this.game.originX + left + corner, this.game.originY + bottom - corner, right - left - (corner << 1), corner);
      this.game.setAlpha(255);
      // The clip is restored to the screen plus 48 px below it, not to the play area alone.
      graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight + 48);
   }

   /**
    * Shows game.message in white on black, centred in the play area. After 30 calls it moves to
    * state 5 if checkScriptEnd returns 0 and to state 7 otherwise. introTick is not reset here, so
    * every later call sets the state again.
    */
   public void drawIntro(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(this.game.originX, this.game.originY, this.game.clipWidth, this.game.clipHeight);
      graphics.setColor(16777215);
      // The anchor centres the text horizontally.
      graphics.drawString(this.game.message, this.game.originX + this.game.clipWidth / 2, this.game.originY + this.game.clipHeight / 2 - 7 + this.game.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
      this.game.introTick++;

      if (this.game.introTick >= 30) {
         if (this.game.npcManager.checkScriptEnd(this.game.npcManager.scriptPos, this.game.npcManager.animationScript) == 0) {
            this.game.state = 5;
         } else {
            this.game.state = 7;
         }

      }
   }

   /**
    * Opens two black bars away from the screen centre and then closes them slightly. For ticks 1
    * to 60 each bar edge moves 1 px per tick away from the centre. For ticks 61 to 70 they move
    * back half a px per tick, ending 55 px from the centre.
    */
   public void drawCurtain(Graphics graphics) {
      // When GameCanvas.hashMismatch2() is true, the curtain is neither drawn nor advanced.
      if (GameCanvas.hashMismatch2()) return;
      
      int limit = 60;
      graphics.setColor(0);
      this.game.curtainTick++;
      if (this.game.curtainTick <= 60) {
         graphics.fillRect(0, 0, this.game.getWidth(), this.game.getHeight() / 2 - this.game.originY - this.game.curtainTick);
         graphics.fillRect(0, this.game.getHeight() / 2 + this.game.curtainTick - this.game.originY - 5, this.game.getWidth(), this.game.getHeight() / 2 - this.game.curtainTick + this.game.originY + 6);
      } else if (this.game.curtainTick <= limit + 10) {
         graphics.fillRect(0, 0, this.game.getWidth(), this.game.getHeight() / 2 - limit - this.game.originY + (this.game.curtainTick - limit) / 2);
         graphics.fillRect(0, this.game.getHeight() / 2 + limit - (this.game.curtainTick - limit) / 2 - this.originY - 5, this.game.getWidth(), this.game.getHeight() / 2 - limit + (this.game.curtainTick - limit) / 2 + this.game.originY + 6);
      }

      // At tick 70 the counter is stepped back to 69, so the next call raises it to 70 again and
      // the bars are held at their final place.
      if (this.game.curtainTick >= limit + 10) {
         this.game.curtainTick--;
      }

   }
}
