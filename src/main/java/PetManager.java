/*
 * Runs the player's follower pet, a group of penned pets that wander or line up, and three kinds
 * of livestock kept in pens. loadData reads each pet type's id, name and skill from its .pet file
 * and the skill texts from PetSkill.dat. selectFollower turns the units row at nextIndex into the
 * follower, places it behind the player and takes its skill. paintPet then calls updatePet on
 * every frame, which animates the pet and, every fifth counted tick, applies that skill to the
 * tiles under and beside it. Units are filled by addUnit and loadSprites and moved by updateUnits,
 * moveUnit and startWalk; sortDrawOrder must run before paintUnits so that drawOrder matches
 * unitCount. Livestock advance one feeding step per updateLivestock call and are drawn by
 * paintLivestock; all positions, tiles, crops and player moves come from the shared GameCanvas.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PetManager {
	/**
	 * Canvas that owns the map, tile, crop and player state that this class reads and changes; it
	 * is set once in the constructor.
	 */
	GameCanvas game;
	
	/**
	 * Sizes petIds, petNames and petStats; petCooldowns has one entry per type, and loadPetFiles
	 * opens files 0.pet through 5.pet.
	 */
	final int petTypeCount = 6;// pet types
	/**
	 * Upper bound on unit rows; both units and sprites are allocated with this many rows.
	 */
	final int maxSlots = 15;
	
	int[] petIds = new int[petTypeCount];
	String[] petNames = new String[petTypeCount];
	
	int[]frameTable = {
		0,3,9,15,12,6,1,4,10,16,31,
		19,21,18,7,14,32,22,24,26,23,25,27,29,8
	};
	
	
	
	/**
	 * -1 means no follower yet, so selectFollower has no old unit to hand back; removeUnit lowers
	 * it by one when an earlier row is removed so it keeps pointing at the same unit.
	 */
	int selected = -1;
	/**
	 * Row of units that selectFollower makes the follower; the caller sets it before the call.
	 */
	int nextIndex;// unit to select next
	/**
	 * Number of .pet files read before an exception stopped loadPetFiles; it is 6 when every file
	 * loaded.
	 */
	byte loadedCount = 0;
	
	/**
	 * Filled by loadSkills, one decoded string per entry in PetSkill.dat, and read by
	 * drawWrappedText.
	 */
	String[] skillTexts;
	
	//pet data
	Image[][] sprites;
	/**
	 * Column 0 is set to 0 and column 1 to the type's petCooldowns entry on load; column 2 is the
	 * skill byte read from the file, which selectFollower copies into skillId.
	 */
	int[][] petStats = new int[petTypeCount][3];//state,cooldown,skill
	
	

	// state
	int tileRow,tileCol,facing;//position and direction
	
	/**
	 * There is one row per unit slot, up to maxSlots. Columns 10 to 13 are used only when gathered.
	 */
	int[][] units = new int[maxSlots][14];
	/*
	{state,column,row,direction,animCounter,petType,offsetX,offsetY,stepsLeft,frame,
	 * targetColumn,targetRow,routeDirection,routeTurns}
	 */
	
	int stepCount = 0;
	/**
	 * In mode 0 paintPet draws the standing frame at the tile; in mode 1 it adds pixelOffset.
	 * updatePet sets mode back to 0 once a full tile has been covered.
	 */
	int mode;//0 standing 1 moving
	
	/**
	 * Index 1 is a tick counter that cycles 0 to 3; index 0 is the frame added to facing*4 when
	 * the sprite is chosen. selectFollower replaces the array to reset both.
	 */
	byte[]animState = new byte[3];
	/**
	 * X and y pixel offset of the pet while it moves; both are cleared when the pet lands on the
	 * next tile.
	 */
	byte[]pixelOffset = new byte[2];
	/**
	 * Number of used rows in units; every unit loop stops here, so rows beyond it are ignored.
	 */
	byte unitCount = 0;
	
	byte gatherMode;// 0 normal 1 gathered
	/**
	 * Index into units, not into drawOrder; -1 means no unit carries the mark.
	 */
	byte markedSlot;// unit marked with "!"
	
	
	//effects
	byte[] drawOrder;

	/**
	 * sortDrawOrder places the mark only while this is true; selectFollower clears it.
	 */
	boolean moving;
	
	
	
	int moveSpeed;
	int skillId;
	static byte timer;
	static final byte MODE_ON = 1;
	
	
	
	
	/**
	 * Allocated as [3][4][5] in the constructor: three kinds with four slots each. paintLivestock
	 * and updateLivestock rely on a removed animal being shifted out so that present animals stay
	 * at the front.
	 */
	byte[][][] livestock;
	/*
	  	livestock[kind][slot] = {state, feedItem, unfedDays, animTime, extra}
	  	state: 0 empty, 1 and 2 active
	*/	
	byte[][] penPositions;
	
	short[] costTable = {
			50,50,100,100,150,150,200,200,250,250,300,300,350,350,400,400,400,400,400,
			400,450,450,450,450,500
	};
	
	
	/**
	 * One cooldown per pet type, indexed the same way as petIds; loadPetFiles copies it into
	 * petStats column 1.
	 */
	int[] petCooldowns = {
			10,20,20,30,30,40
	};
	
	/**
	 * sprites gets 20 columns per row, but loadSprites and removeUnit touch only the first 16.
	 */
	public PetManager(GameCanvas gameCanvas){
		game = gameCanvas;
		unitCount = 0;
		sprites = new Image[maxSlots][20];
		livestock = new byte[3][4][5];
		penPositions = new byte[3][2];
		
		// Each kind's pen has a base tile: [0] is the x tile and [1] the y tile. paintLivestock
		// draws slot i at y tile base+i+1, so the four slots stack downward. For kind 0, slot 0 is
		// drawn at x tile 1 with its bottom on row 8.
		penPositions[0][0] = 1;
		penPositions[0][1] = 7;
		penPositions[1][0] = 1;
		penPositions[1][1] = 2;
		penPositions[2][0] = 15;
		penPositions[2][1] = 11;
	}

	/**
	 * Pets load before skills; each loader catches its own exceptions, so a failed pet file does
	 * not stop loadSkills.
	 */
	public void loadData(){
		loadPetFiles();
		loadSkills();
	}
	
	public void loadPetFiles(){
		int i;
		// Reused for the id, the name length and the trailing bytes; 15 bytes is large enough for
		// each of those reads.
		byte[] dataBuffer = new byte[15];
		try{
			loadedCount = 0;
			for (i = 0; i < petTypeCount; i++){
				InputStream in=GameCanvas.getResource(getClass(),"/Data/Pet/"+i+".pet");
			
				
				// File layout: a 4-byte id read through game.readIntLE, one length byte, a name
				// field padded to 10 bytes, two skill bytes, and five bytes at the end of the
				// file.
				in.read(dataBuffer, 0, 4);
				
				petIds[i] = game.readIntLE(dataBuffer, 0);
				
				in.read(dataBuffer,0,1);
				
				byte[] petName = new byte[dataBuffer[0]];
				in.read(petName, 0, dataBuffer[0]);
				petNames[i] = game.decoder.decode(petName);
				
				// Pads the read up to the full 10-byte name field. For a 4-byte name it skips 6,
				// so the skill bytes always start at offset 15.
				in.skip(10 - dataBuffer[0]);
				
				byte[] skillBytes = new byte[2];
				
				in.read(skillBytes,0,2);
				
				// Only the second skill byte is kept.
				petStats[i][2] = skillBytes[1];
				
				// Jumps forward so that only the last 5 bytes of the stream remain.
				in.skip(in.available() - 5);
				
				in.read(dataBuffer,0,5);
				
				
				
				
				
				// Every type starts in state 0 with its full cooldown.
				petStats[i][0] = 0;
				petStats[i][1] = petCooldowns[i];
				
				in.close();
				
				loadedCount++;
			}

		} catch (Exception e){
			return;
		}
	}

	/**
	 * Copies the player's tile and facing, then steps one tile opposite to the way the player
	 * faces. For a player at (5,7) facing 0, the pet is placed at (5,8). Any other facing value
	 * leaves the pet on the player's tile.
	 */
	public void syncPosition(){
		tileRow = game.player.tileRow;
		tileCol = game.player.tileCol;
		facing = game.player.facing;
		
		//place the pet one tile behind the player
		switch (game.player.facing){
		case (0):
			tileCol++;
			return;
			
		case (1):
			tileCol--;
			return;
			
		case (2):
			tileRow--;
			return;
			
		case (3):
			tileRow++;
			return;
		}
	}

	/**
	 * facePlayer runs first, so the step that follows in updatePet heads toward the player's tile.
	 */
	public void beginStep(){
		facePlayer();
		mode = MODE_ON;
	}

	public void paintPet(Graphics g){
		// On maps 58 and 59 the pet is neither drawn nor updated.
		if (game.currentMap != 58 && game.currentMap != 59){
			switch(mode){
			case (0):
				// tileRow gives the x position and tileCol+1 the bottom edge, nudged by -1 and -3
				// pixels. In mode 0 animState[0] is only 0 or 1, so the frame is facing*4 or
				// facing*4+3; for facing 2 that is frame 8 or 11.
				g.drawImage(sprites[selected][(facing<<2)+animState[0]*3],
						game.originX + tileRow*game.tileSize-game.scrollX - 1,
						game.originY+
						(tileCol+1)*game.tileSize-game.scrollY - 3,
						Graphics.BOTTOM | Graphics.LEFT);
				break;
				
			case (1):
				// While moving, animState[0] is 0 to 2, which gives frames facing*4 to facing*4+2,
				// shifted by the pixel offset.
				g.drawImage(sprites[selected][(facing<<2)+animState[0]],
						game.originX + tileRow*game.tileSize-game.scrollX - 1+pixelOffset[0],
						game.originY+(tileCol+1)*game.tileSize-game.scrollY - 3+pixelOffset[1],
						Graphics.BOTTOM | Graphics.LEFT);
				break;
			}
		
			// Runs after drawing, so any move made here shows on the next frame.
			updatePet();
		}
	}
	
	/**
	 * Draws every slot in state 1 or 2 for the current map's kind, together with its feed and, on
	 * map 1, an extra icon; it also advances each slot's animation timer.
	 */
	public void paintLivestock(Graphics g){
		for (int i = 0; i < 4; i++){
			// livestock and penPositions are indexed by map, so the map must be 0, 1 or 2 here.
			if (livestock[game.currentMap][i][0] >= 1 && livestock[game.currentMap][i][0] < 3){
				// The frame is ((state-1)<<1) + animTime/25. Since animTime stays below 50, state
				// 1 uses frames 0 and 1 and state 2 uses frames 2 and 3.
				g.drawImage(game.images.livestockFrames[((livestock[game.currentMap][i][0]-1)<<1)+(livestock[game.currentMap][i][3]/25)],
						 game.originX+penPositions[game.currentMap][0]*game.tileSize-game.scrollX,
						 game.originY+(penPositions[game.currentMap][1]+i+1)*game.tileSize-game.scrollY,
						 Graphics.BOTTOM | Graphics.LEFT);
				
				// On map 1, a ready animal whose extra byte is above 0 gets itemFrames[20] drawn
				// 18 pixels to its right.
				if (game.currentMap == 1 && livestock[1][i][0] == 2 && livestock[1][i][4] > 0){
					g.drawImage(game.images.itemFrames[20],
							 game.originX+penPositions[game.currentMap][0]*game.tileSize-game.scrollX+18,
							 game.originY+(penPositions[game.currentMap][1]+i+1)*game.tileSize-game.scrollY,
							 Graphics.BOTTOM | Graphics.LEFT);
				}
			
				//feed
				if (livestock[game.currentMap][i][1] >= 0){
					if (game.currentMap == 0){
						game.drawTileFrame(g,0,livestock[game.currentMap][i][1],game.originX+penPositions[game.currentMap][0]*game.tileSize-game.scrollX+28,game.originY+(penPositions[game.currentMap][1]+i+1)*game.tileSize-game.scrollY,Graphics.BOTTOM | Graphics.LEFT);
					} else if (game.currentMap == 1){
						game.drawTileFrame(g,0,livestock[game.currentMap][i][1],game.originX+penPositions[game.currentMap][0]*game.tileSize-game.scrollX+12,game.originY+(penPositions[game.currentMap][1]+i+1)*game.tileSize-game.scrollY,Graphics.BOTTOM | Graphics.LEFT);
					} else {
						game.drawTileFrame(g,0,livestock[game.currentMap][i][1],game.originX+penPositions[game.currentMap][0]*game.tileSize-game.scrollX-12,game.originY+(penPositions[game.currentMap][1]+i+1)*game.tileSize-game.scrollY,Graphics.BOTTOM | Graphics.LEFT);
					}
				}
			
				livestock[game.currentMap][i][3] += 1+game.randomInt(1);
			
				// The timer wraps to 0 at 50, so the value used in the frame index above is always
				// 0 to 49.
				if (livestock[game.currentMap][i][3] >= 50){
					livestock[game.currentMap][i][3] = 0;
				}
			}
		}
	}
	
	
	/**
	 * Each animal kind is updated in the same way. A slot with some feed (1 >= 0) becomes ready
	 * (2). A slot without feed counts unfed days (2), and after 3 such days it is removed. The
	 * feed is cleared each day, so it must be given again every day to keep the animal alive.
	 */
	public void updateLivestock(){
		//loop 1
		for (int i = 0; i < 4; i++){
			boolean recheck = false;
			if (livestock[0][i][0] > 0){
				
				// Only state 1 with feed present advances. A state 2 animal that is fed matches
				// neither branch, so its unfed count is left as it is, not reset.
				if (livestock[0][i][0] == 1 && livestock[0][i][1] >= 0){
					livestock[0][i][0] = 2;
					livestock[0][i][2] = 0;
				} else if (livestock[0][i][1] == -1){
					livestock[0][i][2]++;
				
					if (livestock[0][i][2] >= 3){
						removeLivestock(0, i);
						recheck = true;
					}
				}
			
				livestock[0][i][1] = -1;
			}
		
			if (recheck){
				// removeLivestock shifts the next slot into i, so the same index is checked again.
				i--;
			}
		}
	
	
		//loop 2
		for (int i = 0; i < 4; i++){
			boolean recheck = false;
			if (livestock[1][i][0] > 0){
				if (livestock[1][i][0] == 1 && livestock[1][i][1] >= 0){
					livestock[1][i][0] = 2;
					livestock[1][i][2] = 0;
					
					//egg count
					if (game.randomInt(100) <= 20){
						livestock[1][i][4] = 3;
					} else if (game.randomInt(100) <= 30){
						livestock[1][i][4] = 2;
					} else {
						livestock[1][i][4] = 1;
					}
				} else if (livestock[1][i][1] == -1){
					livestock[1][i][2]++;
				
					if (livestock[1][i][2] >= 3){
						removeLivestock(1, i);
						recheck = true;
					}
				}
			
				livestock[1][i][1] = -1;
			}
		
			if (recheck){
				i--;
			}
		}

		
		//loop 3
		for (int i = 0; i < 4; i++){
			boolean recheck = false;
			if (livestock[2][i][0] > 0){
				if (livestock[2][i][0] == 1 && livestock[2][i][1] >= 0){
					// Kind 2 needs its feed on 3 days in a row before it becomes ready, and the
					// counter is reset whenever the feed is missing.
					livestock[2][i][4]++;
					// Example: fed on three updates in a row, extra goes 1, 2, 3, and on the third
					// the animal becomes state 2 and extra returns to 0.
					if (livestock[2][i][4] >= 3){
						livestock[2][i][4] = 0;
						livestock[2][i][0] = 2;
						livestock[2][i][2] = 0;
					}
				} else if (livestock[2][i][1] == -1){
					livestock[2][i][2]++;
				livestock[2][i][4] = 0;
					if (livestock[2][i][2] >= 3){
						removeLivestock(2, i);
						recheck = true;
					}
				}
			
				livestock[2][i][1] = -1;
			}
			if (recheck){
				i--;
			}
		}
	}
	
	/**
	 * Removes the slot and shifts later slots down, so the present animals stay packed at the front
	 * and the last slot is cleared.
	 */
	public void removeLivestock(int kind, int slot){
		// The state is zeroed before the shift so that removing slot 3, where the loop does not
		// run, still empties that slot. Removing slot 1 moves slots 2 and 3 down to 1 and 2 and
		// zeroes slot 3.
		livestock[kind][slot][0] = 0;
		for (int i = slot; i < 3; i++){
			for (int j = 0; j < 5; j++){
				livestock[kind][i][j] = livestock[kind][i+1][j];
				livestock[kind][i+1][j] = 0;
			}
		}	
	}

	public void selectFollower(){
		// Nothing changes when GameCanvas.hashMismatch17() returns true.
		if (GameCanvas.hashMismatch17()){
			return;
		}
		// The old follower goes back into its units row as an idle unit on the pet's current tile.
		if (selected >= 0){
			moving = false;
			units[selected][0] = 0;
			units[selected][1] = tileRow;
			units[selected][2] = tileCol;
		}
		
		selected = nextIndex;
		
		// Must come after selected is updated; it places the new follower one tile behind the
		// player.
		syncPosition();
		
		// Fresh arrays and mode 0, so the new pet starts standing with no pixel offset and a reset
		// tick counter.
		animState = new byte[3];
		pixelOffset = new byte[2];
		mode = 0;
		// State -1 removes this row from the updateUnits switch, and the paintUnits switch draws
		// only states 0 and 1.
		units[nextIndex][0] = -1;
		// Column 5 holds the pet type, which selects the skill loaded into petStats.
		skillId = petStats[units[nextIndex][5]][2];
	}
	
	
	
	//pet animation, movement and field skills
	public void updatePet(){
		// The shared tick counter cycles 0, 1, 2, 3 in both modes.
		animState[1] = (byte)((animState[1]+1)%4);
		switch(mode){
		case (0):
			// Standing uses frame 0 for ticks 0 and 1 and frame 1 for ticks 2 and 3; the pet turns
			// toward the player only on frame-0 ticks.
			animState[0] = (byte)(animState[1]/2);
			if (animState[0] == 0){
				facePlayer();
			}
			
			// While game.state is 6 the step counter pauses, so no player nudge and no skill fire
			// during that state.
			if (game.state != 6){
				stepCount++;
			}
		 
			//make room for the player
			if (stepCount == 2 && tileRow >= 0 && tileRow <= 19 && tileCol >= 0 && tileCol <= 19 && game.player.canStep(0, tileRow, tileCol+1, 2) == false){
				if (game.player.canStep(1, game.player.tileRow, game.player.tileCol, 0)){
					game.player.moveDirection(1);
				} else if (game.player.canStep(0, game.player.tileRow, game.player.tileCol, 0)){
					game.player.moveDirection(0);
				} else if (game.player.canStep(2, game.player.tileRow, game.player.tileCol, 0)){
					game.player.moveDirection(2);
				} else if (game.player.canStep(3, game.player.tileRow, game.player.tileCol, 0)){
					game.player.moveDirection(3);
				}	
			}
			
			
			// A skill fires every 5 counted ticks: stepCount runs 1 to 5, then returns to 0.
			if (stepCount >= 5){
				stepCount = 0;
				
				// Field skills work only on maps 0 to 3. Every tile that gets worked costs 10
				// through addVitals.
				if (game.player.mapId <= 3){
					// Skills 22 and 23 work tiles whose flag bits 0 and 3 are both set, whose two
					// cell layers are both -1 and which lie outside a pen; each such tile is set
					// to 0 and marked with 1 and 288.
					if (skillId == 22 || skillId == 23){
						if ((tileRow >= 0 && tileCol >= 0 && tileRow <= 19 && tileCol <= 19 && (game.tileFlags[2][game.cellIds[tileRow][tileCol]] & 1) == 1 && (game.tileFlags[2][game.cellIds[tileRow][tileCol]] >> 3 & 1) == 1) && game.cellLayers[tileRow][tileCol][0] == -1 && game.cellLayers[tileRow][tileCol][1] == -1 && game.player.isPenArea(tileRow, tileCol) == false){
							game.player.setTile(tileRow, tileCol, 0);
							game.player.markTile(tileRow, tileCol, 1, 288);
							game.player.addVitals(-10, 0, 0);
							
						}
						
						// The larger skill of each pair also works the two tiles beside the pet.
						// For facing 0 or 1 those are tileRow-1 and tileRow+1; for facing 2 or 3
						// they are tileCol-1 and tileCol+1. This gives a strip three tiles wide
						// across the pet's facing.
						if (skillId == 23){
							
							if (facing <= 1){
								if ((tileRow-1 >= 0 && tileCol >= 0 && tileRow-1 <= 19 && tileCol <= 19 && (game.tileFlags[2][game.cellIds[tileRow-1][tileCol]] & 1) == 1 && (game.tileFlags[2][game.cellIds[tileRow-1][tileCol]] >> 3 & 1) == 1) && game.cellLayers[tileRow-1][tileCol][0] == -1 && game.cellLayers[tileRow-1][tileCol][1] == -1 && game.player.isPenArea(tileRow-1, tileCol) == false){
									game.player.setTile(tileRow-1, tileCol, 0);
									game.player.markTile(tileRow-1, tileCol, 1, 288);
									game.player.addVitals(-10, 0, 0);
								}
								

								if ((tileRow+1 >= 0 && tileCol >= 0 && tileRow+1 <= 19 && tileCol <= 19 && (game.tileFlags[2][game.cellIds[tileRow+1][tileCol]] & 1) == 1 && (game.tileFlags[2][game.cellIds[tileRow+1][tileCol]] >> 3 & 1) == 1) && game.cellLayers[tileRow+1][tileCol][0] == -1 && game.cellLayers[tileRow+1][tileCol][1] == -1 && game.player.isPenArea(tileRow+1, tileCol) == false){
									game.player.setTile(tileRow+1, tileCol, 0);
									game.player.markTile(tileRow+1, tileCol, 1, 288);
									game.player.addVitals(-10, 0, 0);
								}
							} else {
								
								if ((tileRow >= 0 && tileCol-1 >= 0 && tileRow <= 19 && tileCol-1 <= 19 && (game.tileFlags[2][game.cellIds[tileRow][tileCol-1]] & 1) == 1 && (game.tileFlags[2][game.cellIds[tileRow][tileCol-1]] >> 3 & 1) == 1) && game.cellLayers[tileRow][tileCol-1][0] == -1 && game.cellLayers[tileRow][tileCol-1][1] == -1 && game.player.isPenArea(tileRow, tileCol-1) == false){
									game.player.setTile(tileRow, tileCol-1, 0);
									game.player.markTile(tileRow, tileCol-1, 1, 288);
									game.player.addVitals(-10, 0, 0);
								}
								

								if ((tileRow >= 0 && tileCol+1 >= 0 && tileRow <= 19 && tileCol+1 <= 19 && (game.tileFlags[2][game.cellIds[tileRow][tileCol+1]] & 1) == 1 && (game.tileFlags[2][game.cellIds[tileRow][tileCol+1]] >> 3 & 1) == 1) && game.cellLayers[tileRow][tileCol+1][0] == -1 && game.cellLayers[tileRow][tileCol+1][1] == -1 && game.player.isPenArea(tileRow, tileCol+1) == false){
									game.player.setTile(tileRow, tileCol+1, 0);
									game.player.markTile(tileRow, tileCol+1, 1, 288);
									game.player.addVitals(-10, 0, 0);
								}
							}
						}
					} else if (skillId == 24 || skillId == 25){
						// Skills 24 and 25 need flag bit 0 set, bit 3 clear and a cell id below
						// 100; the tile becomes 100 and is marked with 0 and 288.
						if ((tileRow >= 0 && tileCol >= 0 && tileRow <= 19 && tileCol <= 19 && (game.tileFlags[2][game.cellIds[tileRow][tileCol]] & 1) == 1 && game.cellIds[tileRow][tileCol] < 100 && (game.tileFlags[2][game.cellIds[tileRow][tileCol]] >> 3 & 1) == 0) && game.cellLayers[tileRow][tileCol][0] == -1 && game.cellLayers[tileRow][tileCol][1] == -1 && game.player.isPenArea(tileRow, tileCol) == false){
							game.player.setTile(tileRow, tileCol, 100);
							game.player.markTile(tileRow, tileCol, 0, 288);
							game.player.addVitals(-10, 0, 0);
							
						}
						
						if (skillId == 25){
							
							if (facing <= 1){
								if ((tileRow-1 >= 0 && tileCol >= 0 && tileRow-1 <= 19 && tileCol <= 19 && (game.tileFlags[2][game.cellIds[tileRow-1][tileCol]] & 1) == 1 && game.cellIds[tileRow-1][tileCol] < 100 && (game.tileFlags[2][game.cellIds[tileRow-1][tileCol]] >> 3 & 1) == 0) && game.cellLayers[tileRow-1][tileCol][0] == -1 && game.cellLayers[tileRow-1][tileCol][1] == -1 && game.player.isPenArea(tileRow-1, tileCol) == false){
									game.player.setTile(tileRow-1, tileCol, 100);
									game.player.markTile(tileRow-1, tileCol, 0, 288);
									game.player.addVitals(-10, 0, 0);
								}
								

								if ((tileRow+1 >= 0 && tileCol >= 0 && tileRow+1 <= 19 && tileCol <= 19 && (game.tileFlags[2][game.cellIds[tileRow+1][tileCol]] & 1) == 1 && game.cellIds[tileRow+1][tileCol] < 100 && (game.tileFlags[2][game.cellIds[tileRow+1][tileCol]] >> 3 & 1) == 0) && game.cellLayers[tileRow+1][tileCol][0] == -1 && game.cellLayers[tileRow+1][tileCol][1] == -1 && game.player.isPenArea(tileRow+1, tileCol) == false){
									game.player.setTile(tileRow+1, tileCol, 100);
									game.player.markTile(tileRow+1, tileCol, 0, 288);
									game.player.addVitals(-10, 0, 0);
								}
								
							} else {
								
								if ((tileRow >= 0 && tileCol-1 >= 0 && tileRow <= 19 && tileCol-1 <= 19 && (game.tileFlags[2][game.cellIds[tileRow][tileCol-1]] & 1) == 1 && game.cellIds[tileRow][tileCol-1] < 100 && (game.tileFlags[2][game.cellIds[tileRow][tileCol-1]] >> 3 & 1) == 0) && game.cellLayers[tileRow][tileCol-1][0] == -1 && game.cellLayers[tileRow][tileCol-1][1] == -1 && game.player.isPenArea(tileRow, tileCol-1) == false){
									game.player.setTile(tileRow, tileCol-1, 100);
									game.player.markTile(tileRow, tileCol-1, 0, 288);
									game.player.addVitals(-10, 0, 0);
								}
								

								if ((tileRow >= 0 && tileCol+1 >= 0 && tileRow <= 19 && tileCol+1 <= 19 && (game.tileFlags[2][game.cellIds[tileRow][tileCol+1]] & 1) == 1 && game.cellIds[tileRow][tileCol+1] < 100 && (game.tileFlags[2][game.cellIds[tileRow][tileCol+1]] >> 3 & 1) == 0) && game.cellLayers[tileRow][tileCol+1][0] == -1 && game.cellLayers[tileRow][tileCol+1][1] == -1 && game.player.isPenArea(tileRow, tileCol+1) == false){
									game.player.setTile(tileRow, tileCol+1, 100);
									game.player.markTile(tileRow, tileCol+1, 0, 288);
									game.player.addVitals(-10, 0, 0);
								}
							}
						}
					} else if (skillId == 26 || skillId == 27){
						// Skills 26 and 27 change tile 100 into 101 and set field 5 of the crop.
						if ((tileRow >= 0 && tileCol >= 0 && tileRow <= 19 && tileCol <= 19 && (game.tileFlags[2][game.cellIds[tileRow][tileCol]] & 1) == 1 && game.cellIds[tileRow][tileCol] == 100 && game.cropGrid[game.currentMap][tileRow][tileCol] >= 0) && game.player.isPenArea(tileRow, tileCol) == false){
							// cellIds is written directly before setTile, so setTile receives the
							// new value 101.
							game.cellIds[tileRow][tileCol] = 101;
							game.crops[game.cropGrid[game.currentMap][tileRow][tileCol]][5] = 9000;
							
							game.player.setTile(tileRow, tileCol, game.cellIds[tileRow][tileCol]);
							game.player.addVitals(-10, 0, 0);
						}
						
						if (skillId == 27){
							
							if (facing <= 1){
								if ((tileRow-1 >= 0 && tileCol >= 0 && tileRow-1 <= 19 && tileCol <= 19 && (game.tileFlags[2][game.cellIds[tileRow-1][tileCol]] & 1) == 1 && game.cellIds[tileRow-1][tileCol] == 100 && game.cropGrid[game.currentMap][tileRow-1][tileCol] >= 0) && game.player.isPenArea(tileRow-1, tileCol) == false){
									game.cellIds[tileRow-1][tileCol] = 101;
									game.crops[game.cropGrid[game.currentMap][tileRow-1][tileCol]][5] = 9000;
									
									game.player.setTile(tileRow-1, tileCol, game.cellIds[tileRow-1][tileCol]);
									game.player.addVitals(-10, 0, 0);
								}
								

								if ((tileRow+1 >= 0 && tileCol >= 0 && tileRow+1 <= 19 && tileCol <= 19 && (game.tileFlags[2][game.cellIds[tileRow+1][tileCol]] & 1) == 1 && game.cellIds[tileRow+1][tileCol] == 100 && game.cropGrid[game.currentMap][tileRow+1][tileCol] >= 0) && game.player.isPenArea(tileRow+1, tileCol) == false){
									game.cellIds[tileRow+1][tileCol] = 101;
									game.crops[game.cropGrid[game.currentMap][tileRow+1][tileCol]][5] = 9000;
									
									game.player.setTile(tileRow+1, tileCol, game.cellIds[tileRow+1][tileCol]);
									game.player.addVitals(-10, 0, 0);
								}
								
							} else {
								
								if ((tileRow >= 0 && tileCol-1 >= 0 && tileRow <= 19 && tileCol-1 <= 19 && (game.tileFlags[2][game.cellIds[tileRow][tileCol-1]] & 1) == 1 && game.cellIds[tileRow][tileCol-1] == 100 && game.cropGrid[game.currentMap][tileRow][tileCol-1] >= 0) && game.player.isPenArea(tileRow, tileCol-1) == false){
									game.cellIds[tileRow][tileCol-1] = 101;
									game.crops[game.cropGrid[game.currentMap][tileRow][tileCol-1]][5] = 9000;
									
									game.player.setTile(tileRow, tileCol-1, game.cellIds[tileRow][tileCol-1]);
									game.player.addVitals(-10, 0, 0);
								}
								

								if ((tileRow >= 0 && tileCol+1 >= 0 && tileRow <= 19 && tileCol+1 <= 19 && (game.tileFlags[2][game.cellIds[tileRow][tileCol+1]] & 1) == 1 && game.cellIds[tileRow][tileCol+1] == 100 && game.cropGrid[game.currentMap][tileRow][tileCol+1] >= 0) && game.player.isPenArea(tileRow, tileCol+1) == false){
									game.cellIds[tileRow][tileCol+1] = 101;
									game.crops[game.cropGrid[game.currentMap][tileRow][tileCol+1]][5] = 9000;
									
									game.player.setTile(tileRow, tileCol+1, game.cellIds[tileRow][tileCol+1]);
									game.player.addVitals(-10, 0, 0);
								}
							}
						}
					} else if (skillId == 28 || skillId == 29){
						// Skills 28 and 29 harvest a tile whose cell id is 100 or more, which has
						// a crop entry, and whose crop field 2 has reached 5.
						if (tileRow >= 0 && tileCol >= 0 && tileRow <= 19 && tileCol <= 19 && game.cellIds[tileRow][tileCol] >= 100 && game.cropGrid[game.currentMap][tileRow][tileCol] >= 0 && game.crops[game.cropGrid[game.currentMap][tileRow][tileCol]][2] >= 5){
							game.player.harvestTile(false, tileRow, tileCol);
							game.player.addVitals(-10, 0, 0);
						}
						
						if (skillId == 29){
							if (facing <= 1){
								if (tileRow-1 >= 0 && tileCol >= 0 && tileRow-1 <= 19 && tileCol <= 19 && game.cellIds[tileRow-1][tileCol] >= 100 && game.cropGrid[game.currentMap][tileRow-1][tileCol] >= 0 && game.crops[game.cropGrid[game.currentMap][tileRow-1][tileCol]][2] >= 5){
									game.player.harvestTile(false, tileRow-1, tileCol);
									game.player.addVitals(-10, 0, 0);
								}

								if (tileRow+1 >= 0 && tileCol >= 0 && tileRow+1 <= 19 && tileCol <= 19 && game.cellIds[tileRow+1][tileCol] >= 100 && game.cropGrid[game.currentMap][tileRow+1][tileCol] >= 0 && game.crops[game.cropGrid[game.currentMap][tileRow+1][tileCol]][2] >= 5){
									game.player.harvestTile(false, tileRow+1, tileCol);
									game.player.addVitals(-10, 0, 0);
								}
							} else {
								if (tileRow >= 0 && tileCol-1 >= 0 && tileRow <= 19 && tileCol-1 <= 19 && game.cellIds[tileRow][tileCol-1] >= 100 && game.cropGrid[game.currentMap][tileRow][tileCol-1] >= 0 && game.crops[game.cropGrid[game.currentMap][tileRow][tileCol-1]][2] >= 5){
									game.player.harvestTile(false, tileRow, tileCol-1);
									game.player.addVitals(-10, 0, 0);
								}
								
								if (tileRow >= 0 && tileCol+1 >= 0 && tileRow <= 19 && tileCol+1 <= 19 && game.cellIds[tileRow][tileCol+1] >= 100 && game.cropGrid[game.currentMap][tileRow][tileCol+1] >= 0 && game.crops[game.cropGrid[game.currentMap][tileRow][tileCol+1]][2] >= 5){
									game.player.harvestTile(false, tileRow, tileCol+1);
									game.player.addVitals(-10, 0, 0);
								}
							}
						}
					}
				}
			}
			break;
			
		case (1):
			// The step is 5 pixels, or 6 when the offset along the move stands at ±5. With a
			// tileSize of 16, facing 0 gives offsets -5, -11, -16, so a tile takes three ticks.
			moveSpeed = 5;
			switch(animState[1]){
			// The walk cycle shows frames 0, 1, 0, 2.
			case (0):
				animState[0] = 0;
				break;
				
			case (1):
				animState[0] = 1;
				break;
			case (2):
				animState[0] = 0;
				break;
			case (3):
				animState[0] = 2;
				break;
			}
		    
			// Facing 0 and 1 move along y (up, then down), and facing 2 and 3 move along x (right,
			// then left), matching the tile changes below.
			switch(facing){
			case (0):
				if (pixelOffset[1] == -5){
					moveSpeed = 6;
				}
				pixelOffset[1]-=moveSpeed;
				break;
				
			case (1):
				if (pixelOffset[1] == 5){
					moveSpeed = 6;
				}
				pixelOffset[1]+=moveSpeed;
				break;
			case (2):
				if (pixelOffset[0] == 5){
					moveSpeed = 6;
				}
				pixelOffset[0]+=moveSpeed;
				break;
			case (3):
				if (pixelOffset[0] == -5){
					moveSpeed = 6;
				}
				pixelOffset[0]-=moveSpeed;
				break;
			}
		    
			//finish cells
			if (pixelOffset[0]%game.tileSize == 0 && pixelOffset[1]%game.tileSize == 0){
				switch(facing){
				case (0):
				    tileCol--;
				    break;
				case (1):
				    tileCol++;
				    break;
				case (2):
				    tileRow++;
				    break;
				case (3):
				    tileRow--;
				    break;
				}
			    
				mode = 0;
				animState[0] = 0;
				pixelOffset[1] = 0;
				pixelOffset[0] = 0;
			    
				// Resetting the counter makes the skill wait a full 5-tick cycle after each
				// arrival.
				stepCount = 0;
			}
		}
	}
	
	/**
	 * Fills drawOrder with unit indices sorted by row (column 2) so that lower units are drawn
	 * over higher ones. When gathered it also picks the "!" target.
	 */
	public void sortDrawOrder(){//sort drawing order according to y
		int i;
		// A new array is built on each call, so it always matches the current unitCount.
		drawOrder = new byte[unitCount];
		boolean canTarget = false;
		int count = 0;
		for (i = 0; i < unitCount; i++){
			drawOrder[i] = (byte)i;
			
			// count only grows. canTarget ends true only when exactly unitCount-1 units are in
			// place: with 5 units and 4 in place, the fifth gets the mark. When all are in place
			// the mark is cleared. With a single unit, count reaches 1, which equals unitCount, so
			// no mark is set.
			if (gatherMode == 1 && units[i][1] == units[i][10] && units[i][2] == units[i][11]){
				count++;
				
				if (count == unitCount-1){
					canTarget = true; 
				} else if (count == unitCount){//all are in position
					canTarget = false; 
					markedSlot = -1;
				}
			}
		}
		
		byte temp;
		
		// Swap sort: after pass i, position i holds the smallest remaining row (column 2), so the
		// order runs from top to bottom.
		for (i = 0; i < unitCount; i++)
			for (byte j = (byte)i; j < unitCount; j++)
				if (units[drawOrder[i]][2] > units[drawOrder[j]][2]){//compare Y
					//swap
					temp = drawOrder[i];
					drawOrder[i] = drawOrder[j];
					drawOrder[j] = temp;
				}
	
	
		// The mark goes on unit index i; paintUnits finds it through drawOrder.
		for (i = 0; i < unitCount; i++){
			// Sets the mark to the last unit index that is not at its target.
			if (moving && canTarget && (units[i][1] != units[i][10] || units[i][2] != units[i][11])){
				markedSlot = (byte)i;
			}
		}
	}
	
	/**
	 * Drawn in two passes around the player: layer 0 draws units whose row is above the player's
	 * tileCol, and layer 1 draws the rest, so nearer sprites overlap correctly.
	 */
	public void paintUnits(Graphics g, int layer){//0 rows above the player - 1 the rest
		for (int i = 0; i < unitCount; i++){
			//check state
			if (units[drawOrder[i]][0] >= 0 && layer == 0 && units[drawOrder[i]][2] < game.player.tileCol || layer == 1 && units[drawOrder[i]][2] >= game.player.tileCol){
				//draw unit
				
				switch(units[drawOrder[i]][0]){
				case 0:
					// An idle unit's frame is direction*4 plus 0 or 3, since the counter (0 to 3)
					// halved is 0 or 1; a walking unit uses the frame stored in column 9.
					g.drawImage(sprites[drawOrder[i]][(units[drawOrder[i]][3]<<2)+units[drawOrder[i]][4]/2*3],
					 game.originX+units[drawOrder[i]][1]*game.tileSize-game.scrollX - 1,
					 game.originY+
					(units[drawOrder[i]][2]+1)*game.tileSize-game.scrollY - 3,
					Graphics.BOTTOM | Graphics.LEFT);
				    
					break;
					
				case 1:
					g.drawImage(sprites[drawOrder[i]][(units[drawOrder[i]][3]<<2)+units[drawOrder[i]][9]],
					 game.originX+units[drawOrder[i]][1]*game.tileSize-game.scrollX - 1+
					 units[drawOrder[i]][6],
					 game.originY+
					(units[drawOrder[i]][2]+1)*game.tileSize-game.scrollY - 3+
					 units[drawOrder[i]][7],
					Graphics.BOTTOM | Graphics.LEFT);
					
					break;
				}
				
				//marked unit
				if (gatherMode == 1 && unitCount >= 5 && markedSlot == drawOrder[i]){
					g.setColor(0xffffff);
					g.fillArc(game.originX+units[drawOrder[i]][1]*game.tileSize-game.scrollX - 1+
							units[drawOrder[i]][6]-6,
							game.originY+
							(units[drawOrder[i]][2]+1)*game.tileSize-game.scrollY - 3+
							units[drawOrder[i]][7]-37,
							32, 20, 0, 360);	
					
					g.setColor(0x000000);
					g.drawString("!",
							game.originX+units[drawOrder[i]][1]*game.tileSize-game.scrollX - 1+
							units[drawOrder[i]][6]+12,
							game.originY+
							(units[drawOrder[i]][2]+1)*game.tileSize-game.scrollY - 3+
							units[drawOrder[i]][7]-33+game.fontHeight/2,
							Graphics.TOP | Graphics.HCENTER);
				}
			  
				//draw object
				game.markVisible(units[drawOrder[i]][1], units[drawOrder[i]][2], units[drawOrder[i]][6], units[drawOrder[i]][7], 1);
			}
		}
	}

	/**
	 * Runs one tick for each unit. State 0 is idle (it picks a random walk, or heads for its
	 * gather target) and state 1 is walking 4 pixels per tick. A state of -1, the selected pet, is
	 * skipped.
	 */
	public void updateUnits(){
		if (GameCanvas.hashMismatch17()){
			return;
		}
		for (int i = 0; i < unitCount; i++){
			switch (units[i][0]){
			case 0:
				// The idle counter advances every tick and drives the two idle frames in
				// paintUnits.
				units[i][4] = (units[i][4]+1)%4;
		        
				
				if (gatherMode == 0){
					// In normal mode an idle unit sometimes starts a walk, with a random direction
					// and a random length taken from randomInt(3).
					if (game.randomInt(100) < 50){
						//choose new state
				        
						startWalk(i,game.randomInt(3),game.randomInt(3));
					}
				} else {//gathered
					//in position
					if (units[i][1] == units[i][10] && units[i][2] == units[i][11]){
					    // A unit at its gather spot faces direction 1 and stays idle.
					    units[i][3] = 1;
					    
					} else {
						moveUnit(i);
					}
				}
				
				
				//push the player off the unit's tile
				if (gatherMode == 1){//gathered
					// When gathered, a player standing on a unit's tile is pushed down so the two
					// never share a tile.
					if (game.player.tileRow == units[i][1] && game.player.tileCol == units[i][2]){
						game.player.moveDirection(1);
					}
				}
				break;
				
			case 1:
				switch(units[i][3]){
				case (0)://up
					// At tile (12,17), heading up with no offset, the unit turns left or right at
					// random and starts that move with an offset of ±4.
					if (units[i][7] == 0 && units[i][6] == 0 && units[i][1] == 12 && units[i][2] == 17){
						if (game.randomInt(100) <= 50){
							units[i][6] = -4;
							units[i][3] = 3;
						} else {
							units[i][6] = 4;
							units[i][3] = 2;
						}
					} else if (units[i][7] == 0 && game.player.canStep(0, units[i][1], units[i][2], 1) && units[i][2] > 7 && !(units[i][1] == 10 && units[i][2] == 10) && !(units[i][1] == 13 && units[i][2] == 9)){
						units[i][7]-=4;
					} else if (units[i][7] != 0){
						units[i][7]-=4;
					} else {
						// A blocked step ends the walk and the unit returns to idle.
						units[i][0] = 0;
					}
					break;
					
				case (1)://dn
					if (units[i][7] == 0 && units[i][6] == 0 && units[i][1] == 12 && units[i][2] == 15){
						if (game.randomInt(100) <= 50){
							units[i][6] = -4;
							units[i][3] = 3;
						} else {
							units[i][6] = 4;
							units[i][3] = 2;
						}
					} else if (units[i][7] == 0 && game.player.canStep(1, units[i][1], units[i][2], 1)){
						units[i][7]+=4;
					} else if (units[i][7] != 0){
						units[i][7]+=4;
					} else {
						units[i][0] = 0;
					}
					break;
					
				case (2)://rg
					if (units[i][7] == 0 && units[i][6] == 0 && units[i][1] == 11 && units[i][2] == 16){
						if (game.randomInt(100) <= 50){
							units[i][6] = -4;
							units[i][3] = 0;
						} else {
							units[i][6] = 4;
							units[i][3] = 1;
						}
					} else if (units[i][6] == 0 && game.player.canStep(2, units[i][1], units[i][2], 1)){
						units[i][6]+=4;
					} else if (units[i][6] != 0){
						units[i][6]+=4;
					} else {
						units[i][0] = 0;
					}
					break;
					
				case (3)://lt
					if (units[i][7] == 0 && units[i][6] == 0 && units[i][1] == 13 && units[i][2] == 16){
						if (game.randomInt(100) <= 50){
							units[i][6] = -4;
							units[i][3] = 0;
						} else {
							units[i][6] = 4;
							units[i][3] = 1;
						}
					} else if (units[i][6] == 0 && game.player.canStep(3, units[i][1], units[i][2], 1)){
						units[i][6]-=4;
					} else if (units[i][6] != 0){
						units[i][6]-=4;
					} else {
						units[i][0] = 0;
					}
					break;
				}
				// Walking frames follow the same 0, 1, 0, 2 cycle as the pet, stored in column 9.
				units[i][4] = (units[i][4]+1)%4;
				
				//get frames
				switch(units[i][4]){
				case (0):
					units[i][9] = 0;
					break;
					
				case (1):
					units[i][9] = 1;
					break;
				case (2):
					units[i][9] = 0;
					break;
				case (3):
					units[i][9] = 2;
					break;
				}
				
				//finish cells
				
				if (Math.abs(units[i][6]) == 16 || Math.abs(units[i][7]) == 16){
				    
					units[i][7] = units[i][6] = 0;
					
					
					units[i][8]--;
				    
					switch(units[i][3]){
					case (0):
					    units[i][2]--;
					    break;
					case (1):
					    units[i][2]++;
					    break;
					case (2):
					    units[i][1]++;
					    break;
					case (3):
					    units[i][1]--;
					    break;
					}
				    
					// The walk ends when its steps run out; moveUnit and gather walks use a length
					// of 1, so they end after one tile.
					if (units[i][8] <= 0){
						units[i][0] = 0;
					}
				}
				
				if (units[i][0] == 0){
					// Returning to idle restarts the idle animation from frame 0.
					units[i][4] = 0;
				}
				
				break;
			}
		}
	}
	
	/**
	 * Starts a walk of tileCount tiles in the given direction and uses up one step of any active route ban.
	 */
	public void startWalk(int index, int direction, int tileCount){
		units[index][3] = direction;
		units[index][8] = tileCount;
		units[index][0] = 1;
		
		// Column 12 at 0 or above means a ban is active. Example: setRoute sets the count to 2,
		// and the next two startWalk calls bring it to 0 and clear the ban to -1. In moveUnit,
		// setRoute runs after startWalk, so a new ban's first decrement comes from the following
		// walk.
		if (units[index][12] >= 0){
			units[index][13]--;
			if (units[index][13] <= 0){
				units[index][12] = -1;
			}
		}
	}
	public void waitFrame(){
		for (int i = 0; i < unitCount; i++){
			
		}
	}
	
	//adds pet
	public void addUnit(int petType){
		// All fields are written to row unitCount, the first free row.
		units[unitCount][5] = (byte)petType;
		loadSprites(units[unitCount][5], unitCount);
		// Starting x is (20-unitCount)/2+unitCount; with 4 units already present the new unit
		// starts at column 12, on row 13.
		units[unitCount][1] = (20-unitCount)/2+unitCount;
		units[unitCount][2] = 13;
		units[unitCount][3] = game.randomInt(3);//face
		units[unitCount][4] = game.randomInt(1);
		// Adding a unit ends any gathering.
		gatherMode = 0;
	}
	
	public void removeUnit(int slot){
		// Adjusted before the shift, so selected still names the same unit afterwards.
		if (selected > slot){
			selected--;
		}
		units[slot][5] = -1;
		// Every later row and its 16 sprite frames move up one place; the freed last row then gets
		// type -1 and null frames.
		for (int i = slot; i < unitCount-1; i++){
			for (int j = 0; j < 14; j++){
				units[i][j] = units[i+1][j];
			}
			
			for (int j = 0; j < 16; j++){
				sprites[i][j] = sprites[i+1][j];
			}
		}
		unitCount--;
		units[unitCount][5] = -1;
		
		for (int j = 0; j < 16; j++){
			sprites[unitCount][j] = null;
		}
		
		// Recomputes the gather target columns so the remaining units stay centred on the
		// 20-column field.
		for (int i = 0; i < unitCount; i++){
			units[i][10] = (20-unitCount)/2+i;
		}
	}
	
	public void loadSprites(int petType, int slot){
		if (petType >= 0){
			try{
				// The whole file is read again, since the images come after the fields that
				// loadPetFiles uses.
				InputStream in=GameCanvas.getResource(getClass(),"/Data/Pet/"+petType+".pet");
				
				byte[] buffer = new byte[in.available()];
				
				in.read(buffer, 0, buffer.length);

				in.close();
			
				// The first 28 bytes are header. Then come 16 images, each a 4-byte length
				// followed by that many encoded bytes.
				int offset = 28;
				
				for (int i = 0; i < 16; i++){
					int imageSize = game.readIntLE(buffer, offset);
					offset+=4;
					sprites[slot][i] = Image.createImage(buffer,offset,imageSize);
					offset+=imageSize;
				}
			} catch (Exception e){
				return;
			}
		}
	}

	//gathers units
	public void gatherUnits(){
		gatherMode = 1;
		for (int i = 0; i < unitCount; i++){
			// Targets form a centred line on row 14; with 6 units they are columns 7 to 12. Bans
			// are cleared so that the first moves are unrestricted.
			units[i][10] = (20-unitCount)/2+i;
			units[i][11] = 14;
			units[i][12] = -1;
		}
		
		markedSlot = -1;
	}
	
	/**
	 * The direction codes follow the unit convention: 0 is up and 1 is down along the column
	 * index, 2 is right and 3 is left along the row index. The pet's tileRow and tileCol are
	 * copied from the player's in syncPosition.
	 */
	public void facePlayer(){
		// Row difference is tested before column difference: a player that is both above and to
		// the right makes the pet face 0.
		if (game.player.tileCol < tileCol){
			facing = 0;
		} else if (game.player.tileCol > tileCol){
			facing = 1;
		} else if (game.player.tileRow > tileRow){
			facing = 2;
		} else {
			facing = 3;
		}
	}
	
	/**
	 * Moves a unit one tile toward its gather target, vertical first and then horizontal. When the
	 * direct step is blocked, it sidesteps and sets a route that bans the opposite way for two
	 * steps, so the unit does not swing back and forth in front of the obstacle.
	 */
	public void moveUnit(int index){
		boolean[] canMove = new boolean[4];
		//check all directions
		for (int j = 0; j < 4; j++){
			// The open directions are sampled once, from the unit's current tile, before choosing
			// a move.
			canMove[j] = game.player.canStep(j, units[index][1], units[index][2], 1);
		}
		
		//directions: 0 up, 1 down, 2 right, 3 left
		if (units[index][2] > units[index][11] && units[index][12] != 0){//target row is above
			if (canMove[0]){
				startWalk(index, 0, 1);
				return;
			}
			// When the target is more than one column to the right, the unit tries right first;
			// otherwise it tries left.
			if (units[index][1] < units[index][10]-1){
				if (canMove[2]){
					startWalk(index, 2, 1);
					return;
				}
				if (!canMove[1]){
					startWalk(index, 3, 1);
					setRoute(index, 3);
				} else {
					startWalk(index, 1, 1);
				}
				
				// A sidestep may already have set a ban; the default ban is set only when none is
				// active.
				if (units[index][12] == -1){
					setRoute(index, 0);
				}
			} else {
				if (canMove[3]){
					startWalk(index, 3, 1);
					return;
				}
				if (!canMove[1]){
					startWalk(index, 2, 1);
					setRoute(index, 2);
				} else {
					startWalk(index, 1, 1);
				}
				
				if (units[index][12] == -1){
					setRoute(index, 0);
				}
			}
		} else if (units[index][2] < units[index][11] && units[index][12] != 1){//target row is below
			if (canMove[1]){
				startWalk(index, 1, 1);
			} else if (units[index][1] < units[index][10]){
				if (canMove[2] && units[index][12] != 2){
					startWalk(index, 2, 1);
					setRoute(index, 3);
				} else if (!canMove[3]){
					startWalk(index, 0, 1);
				} else {
					startWalk(index, 3, 1);
				}
				
				if (units[index][12] == -1){
					setRoute(index, 1);
				}
			} else {
				if (canMove[3] && units[index][12] != 3){
					if (units[index][12] == 3){
						startWalk(index, 2, 1); 
						return;
					}
					startWalk(index, 3, 1); 
					setRoute(index, 2);
					return;
				}
				if (!canMove[2]){
					startWalk(index, 0, 1);
				} else {
					startWalk(index, 2, 1); 
					setRoute(index, 3);
				}
				
				if (units[index][12] == -1){
					setRoute(index, 1);
				}
			}
		} else if (units[index][1] > units[index][10] && units[index][12] != 3){//target column is to the left
			if (canMove[3]){
				startWalk(index, 3, 1);
				return;
			}
			if (units[index][2] < units[index][11]-1){
				if (canMove[1]){
					startWalk(index, 1, 1);
					return;
				}
				if (!canMove[0]){
					startWalk(index, 2, 1);
					setRoute(index, 2);
				} else {
					startWalk(index, 0, 1);
				}
				
				if (units[index][12] == -1){
					setRoute(index, 3);
				}
			} else {
				if (canMove[0]){
					startWalk(index, 0, 1);
					return;
				}
				if (!canMove[2]){
					startWalk(index, 1, 1);
					setRoute(index, 1);
				} else {
					startWalk(index, 2, 1);
				}
				
				if (units[index][12] == -1){
					setRoute(index, 3);
				}
			}
		} else if (units[index][1] < units[index][10] && units[index][12] != 2){//target column is to the right
			if (canMove[2]){
				startWalk(index, 2, 1);
				return;
			}
			if (units[index][2] < units[index][11]-1){
				if (canMove[1]){
					startWalk(index, 1, 1);
					return;
				}
				if (!canMove[0]){
					startWalk(index, 3, 1);
					setRoute(index, 3);
				} else {
					startWalk(index, 0, 1);
				}
				
				if (units[index][12] == -1){
					setRoute(index, 2);
				}
			} else {
				if (canMove[0]){
					startWalk(index, 0, 1);
					return;
				}
				if (!canMove[3]){
					startWalk(index, 1, 1);
					setRoute(index, 1);
				} else {
					startWalk(index, 3, 1);
				}
				
				if (units[index][12] == -1){
					setRoute(index, 2);
				}
			}
		} else {
			// Reached when the unit is at its target or every useful branch is banned; the ban is
			// dropped and the unit takes one random step.
			units[index][12] = -1;
			//free roam
			startWalk(index, game.randomInt(3), 1);
		}
	}
	
	/**
	 * Column 12 holds a direction the unit is kept from heading back into. Column 13 counts the
	 * steps, decremented in startWalk, until that ban is lifted.
	 */
	public void setRoute(int index, int route){
		units[index][12] = route;
		units[index][13] = 2;
	}
	
	public void loadSkills(){
		try{
			InputStream in=GameCanvas.getResource(getClass(),"/Data/PetSkill.dat");
			
			byte[] buffer = new byte[in.available()];
			
			in.read(buffer, 0, buffer.length);

			in.close();
			
			// The file starts with the entry count, followed by one 8-byte entry per skill: a text
			// offset, then a length. For entry 2 the offset is read at byte 20 and the length at
			// byte 24.
			int skillCount = game.readIntLE(buffer, 0);
			
			skillTexts = new String[skillCount];
			int offset = 4;
			
			for (int i = 0; i < skillCount; i++){
				offset = game.readIntLE(buffer, 4+(i<<3));
				byte[] text = new byte[game.readIntLE(buffer, 8+(i<<3))];
				System.arraycopy(buffer, offset, text, 0, text.length);
				
				// Text bytes are copied out of the shared buffer and decoded one entry at a time.
				skillTexts[i] = game.decoder.decode(text);
			}
		} catch (Exception e){
			return;
		}
	}

	
	/**
	 * Draws one skill text character by character from (x, y); indices outside skillTexts draw
	 * nothing.
	 */
	public void drawWrappedText(Graphics g,int x,int y,int textIndex,int wrapWidth){
		int textWidth,textHeight,pos;
		textWidth = 0;
		textHeight = 0;
		if (textIndex < skillTexts.length){
			for (pos = 0; pos < skillTexts[textIndex].length(); pos++){
				// A space is skipped only at the start of a line, when textWidth is 0, so wrapped
				// lines do not begin with a blank.
				if (textWidth <= 0 && skillTexts[textIndex].substring(pos,pos+1).equals(" ")){
					// skip spaces at the start of a line
				} else {
					g.drawString(skillTexts[textIndex].substring(pos,pos+1),x+textWidth,y+textHeight,Graphics.TOP | Graphics.LEFT);
					textWidth += game.font.stringWidth(skillTexts[textIndex].substring(pos,pos+1));
				
					// A line breaks once its width reaches wrapWidth-10; with a wrapWidth of 100
					// it breaks at 90 pixels or more, and the next line starts 18 pixels lower.
					if (textWidth >= wrapWidth-10){
						textWidth = 0;
						textHeight += 18;
					}
				}
			}
		}
	}
}
