/*
 * Loads map, crop, skill, quest and item data and runs the popup option menus for a farm game,
 * keeping nearly all state in the shared canvas object. init sets up storage, and loadMaps caches
 * the ground bytes of the first mapCount maps. loadMap then reads one map file into the canvas
 * cell arrays, event texts, effects and tile sets, and calls applyMapEvents for that map's music
 * and story triggers. showPopup builds an option menu from a popup record. handleKey moves its
 * cursor and sends the chosen page to handleOption or handleSecondaryOption, depending on
 * popupMode.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMap implements GameConstants 
{
	/**
	 * Shared canvas that this class reads and writes for almost everything: cells, flags, coins,
	 * NPCs, sounds and dialogs.
	 */
	GameCanvas core;
	/**
	 * Number of map files loadMaps caches, which is also the first dimension of maps.
	 */
	byte mapCount=3;
	/**
	 * Stored 20x20 ground cell ids per cached map. loadMaps fills them from every third file byte,
	 * and loadMap writes cellIds back into them when leaving a map below 10.
	 */
	byte[][][] maps;
	/**
	 * Names of the current map's two tile sets: entry 0 for the ground layer and entry 1 for the
	 * object layer. Each is set after its tile data has been read.
	 */
	String[] blockNames;
	/**
	 * Non-effect event names of the current map. Each is found through the index that loadMap
	 * writes into layer 2 of cellLayers.
	 */
	String[] eventTexts;
	/**
	 * Byte read from the map header just before the event lists, then passed to loadTile,
	 * drawMapName and applyVariant.
	 */
	byte variant;
	String mapTitle;
	/**
	 * Number of options in the open popup. handleOption and handleSecondaryOption reset it to 0.
	 */
	int optionCount;
	/**
	 * Page number for each option, parallel to optionLabels, and handed to the option handlers on
	 * confirm.
	 */
	byte[] optionTargets;
	/**
	 * Cursor into the options. handleKey wraps it at both ends.
	 */
	int selectedIndex;
	String[] optionLabels;
	/**
	 * Offscreen bitmap of the popup menu. It is dropped to null when a handler closes the popup.
	 */
	Image popupImage;
	Graphics popupGraphics;
	String[] skillNames;
	String[] skillDescs;
	int questNpcId;
	String questName;
	Image questImage;
	/**
	 * Record index that loadItem reads. loadQuest skips the item lookup when it is negative.
	 */
	int itemId;
	String itemName;
	String questText;
	/**
	 * Lets the right soft key close the popup. showPopup sets it from a fixed list of popup ids,
	 * and both option handlers set it to true.
	 */
	boolean popupCancellable=false;
	/**
	 * Which popup file the menu came from (0 for Popup.dat, anything else for Popup1.dat). It also
	 * decides which handler the confirm key calls.
	 */
	int popupMode;
	/**
	 * Forty-eight prices in twelve groups of four, where a 0 fills an unused step of a group.
	 */
	int[] skillPrices={3000,5000,8000,10000, 4000,7000,10000,13000, 9000,15000,21000,27000, 6000,10000,15000,20000,
	                 10000,15000,20000,   0,	 20000,30000,40000,0, 30000,50000,70000,0, 2000,10000,20000,0,
	                 10000,20000,30000,40000, 5000,0,0,0, 15000,0,0,0, 20000,30000,40000,50000};
	/**
	 * Titles for the 34 map slots. loadMap maps map numbers onto them: 0-9 direct, 10 to entry 3,
	 * 50-71 to entries 4-25, 80-82 to 26-28 and 90-94 to 29-33, so map 55 gives entry 9.
	 */
	private String[] placeNames={"草莓农场","香蕉农场","苹果农场","收费垂钓场","洛伊家门前",
		"草莓镇","香蕉海滩","苹果山","西兰花城堡前","香蕉海滩北",
		"苹果山顶峰","西兰花城堡","西兰花监狱","地下迷宫","洛伊的家",
		"维森特的家","格尔高村长家","草莓酒馆","小甜甜的家","伊丽莎白的房间",
		"梅祺村长的家","香蕉酒馆","叶限的家","法玛尔村长的家","苹果酒馆",
		"民居","草莓商店","香蕉商店","苹果商店","龙虾海滩","","范伟尼的家","",""};
	/**
	 * Twenty-five non-decreasing costs, mostly in equal pairs.
	 */
	int[] upgradeCosts={20000,20000,40000,40000,60000,60000,90000,90000,120000,120000,160000,160000,220000,220000,300000,300000,300000,300000,300000,300000,400000,400000,400000,400000,500000};
	
	public GameMap(GameCanvas core)
	{
		this.core=core;
	}
	
	/**
	 * Prepares storage and caches the map files. It returns at once when hashMismatch2 reports
	 * true, leaving maps, blockNames and the canvas tile arrays unallocated.
	 */
	public void init()
	{
		if (GameCanvas.hashMismatch2()) return;
		blockNames=new String[2];
		blockNames[0]=blockNames[1]="";
		maps=new byte[mapCount][20][20];
		core.tileData=new byte[150];
		// Entries 100 and 101 of three flag rows are preset here. loadMap's .ftd read fills only
		// indices 0-99 of each row, so these two values survive every map load.
		core.tileFlags=new byte[4][150];core.tileFlags[0][100]=core.tileFlags[0][101]=32;core.tileFlags[1][100]=core.tileFlags[1][101]=0;core.tileFlags[2][100]=core.tileFlags[2][101]=1;
		loadMaps();
		// Starting at -1 means the first loadMap has nothing to save back (that needs 0 or more)
		// and always activates NPCs, since -1 never equals a map index.
		core.currentMap=-1;
	}

	/**
	 * Reads maps 0 to mapCount-1. Each file stores 400 cells of three bytes (id and two layer
	 * bytes), and only the id byte is kept, giving 1200 bytes read per map. A failure ends the
	 * whole loop, so that map and every later one stay all zero.
	 */
	public void loadMaps() 
	{
		try
		{
			for (int i = 0; i < mapCount; i++)
			{
				InputStream dataInput = GameCanvas.getResource(getClass(), "/Map/" + i + ".fmd");
		        // The buffer is sized from available(), so the whole resource is expected to
		        // arrive in a single read.
		        byte[] data=new byte[dataInput.available()];dataInput.read(data, 0, data.length);dataInput.close();
		        int index=0; 
		        for (int y=0;y<20;y++)
		        {
		        for (int x=0;x<20;x++)
		        {
		            maps[i][y][x]=data[index]; 
		            index+=3;
		        }
		        }
			}
		}catch(Exception e)
		{}
	}

	/**
	 * Switches to a map. It saves the old farm cells, reads the new map file and its two tile
	 * sets, and sets the title. It activates NPCs only on a real map change, then applies the
	 * variant, runs map events and redraws. The steps after the try run even if reading failed.
	 */
	public void loadMap(int mapIndex) 
	{
		// Up to 100 ground-layer bytes and 150 object-layer bytes from the file. They go to
		// loadTile, and slots past a list's terminator stay 0.
		byte[] mapEvents=new byte[100];
		byte[] objectData=new byte[150];
		String[] blocks=new String[2];
		core.images.miniFrames=null;
		// keep the changes made to the persistent farm maps
		if (core.currentMap<10&&core.currentMap>=0)
		{
			for(int ii=0;ii<20;ii++)System.arraycopy(core.cellIds[ii],0,maps[core.currentMap][ii],0,20);
		}
		if (mapIndex<10) 
		{
			// Maps below 10 start from the stored copy rather than the file; a fresh array keeps
			// the stored copy from being edited through cellIds.
			core.cellIds=new byte[20][20];
			for(int ii=0;ii<20;ii++)System.arraycopy(maps[mapIndex][ii],0,core.cellIds[ii],0,20);
		}
		// File layout: 400 cells of 3 bytes, then two 11-byte name fields, one skipped byte, the
		// variant byte, a 100-byte list, a 150-byte list, an event count with 12-byte events, and
		// a length-prefixed block.
		try {
			InputStream dataInput = GameCanvas.getResource(getClass(), "/Map/" + mapIndex + ".fmd");
		    byte[] entityData=new byte[dataInput.available()];dataInput.read(entityData, 0, entityData.length);dataInput.close();
		    int index=0;
		    for (int y=0;y<20;y++)
		    {
		    for (int x=0;x<20;x++)
		    {
		    	// For maps below 10 the id byte is only skipped, because cellIds already holds the
		    	// stored copy with the player's changes.
		    	if (mapIndex>=10)core.cellIds[y][x]=entityData[index]; 
		    	index++;
		        for (int layer=0;layer<2;layer++)
		    	{
		    	    core.cellLayers[y][x][layer]=entityData[index];
		    	    index++;
		    	}
		    	// Layer 2 holds an event index. -1 marks a cell with no event until the event loop
		    	// below fills it.
		    	core.cellLayers[y][x][2]=-1;
		    }
		    }
		    // Each name field is a length byte plus a fixed 10-byte area. The index always moves
		    // 11 bytes whatever the name length, so a name longer than 10 bytes would run into the
		    // next field.
		    for (int i=0;i<2;i++)
		    {
		    	int nameLength=entityData[index];
		    	index++;
		    	byte[] nameBytes=new byte[nameLength];
		    	System.arraycopy(entityData,index,nameBytes,0,nameLength);
		    	blocks[i]=core.decoder.decode(nameBytes);
		    	index+=10;
		    }
		    index++;
		    variant=entityData[index];
		    index++;
		    // a value of 2 ends each list early
		    for (int i=0;i<100;i++)
		    {
		    	if (entityData[index]==2)
		    	{
		    		// Adding the remaining slot count makes each list take exactly its full size.
		    		// A terminator at i=30 moves the index 70 bytes on, to the list start plus
		    		// 100, and setting i past the limit ends the loop.
		    		index+=100-i;
		    		i=110;
		    	}
		    	else
		    	{
		    		mapEvents[i]=entityData[index];
		            index++;
		    	}
		    }
		    for (int i=0;i<150;i++)
		    {
		    	if (entityData[index]==2)
		    	{
		    		index+=150-i;
		    		i=150;
		    	}
		    	else
		    	{
		    		objectData[i]=entityData[index];
		            index++;
		    	}
		    }
		    // Each event record is an x byte, a y byte and a 10-byte name field, 12 bytes in all.
		    byte eventCount=entityData[index];
			eventTexts=new String[eventCount];
		    index++;
		    int i;
		    int eventTextIndex=0;
		    byte[] event=new byte[10];
		    // Effects are registered again from this map's events, so the count and every loaded
		    // flag except slot 0 are cleared first.
		    core.weatherEffects.effectCount=0;
		    for (i=1;i<core.weatherEffects.loaded.length;i++) core.weatherEffects.loaded[i]=0;
		    for (byte eventNumber=0;eventNumber<eventCount;eventNumber++)
		    {
		    	byte x=entityData[index];
		    	byte y=entityData[index+1];
		    	index+=2;
		    	// Event names occupy a fixed 10 bytes and end at the first zero byte; a name with
		    	// no zero takes all 10.
		    	for (i=0;i<10;i++)
		    	{
		    		if (entityData[index+i]==0)
		    		{
		    			event=new byte[i];
		    			System.arraycopy(entityData,index,event,0,i);
		    			// Setting i to 100 ends the scan after the first zero byte. A name with no
		    			// zero is copied whole at i==9.
		    			i=100;
		    		}
		    		else if (i==9)System.arraycopy(entityData,index,event=new byte[10],0,10);
		    	}
		    	String eventText=core.decoder.decode(event);
		    	// entries starting with "EF" are effects, the rest are event texts
    			if (eventText.substring(0,2).equals("EF"))
		    	{
		    		core.weatherEffects.effectStates[core.weatherEffects.effectCount][0]=x;
		    		core.weatherEffects.effectStates[core.weatherEffects.effectCount][1]=y;
		    		// Characters 2-3 hold a two-digit effect type. Types 3, 4 and 5 also read a
		    		// one-digit parameter from character 4, so "EF041" gives type 4 with parameter
		    		// 1.
		    		core.weatherEffects.effectStates[core.weatherEffects.effectCount][2]=(byte)Integer.parseInt(eventText.substring(2,4));
		    		if (core.weatherEffects.effectStates[core.weatherEffects.effectCount][2]==3||core.weatherEffects.effectStates[core.weatherEffects.effectCount][2]==4||core.weatherEffects.effectStates[core.weatherEffects.effectCount][2]==5) core.weatherEffects.effectStates[core.weatherEffects.effectCount][3]=(byte)Integer.parseInt(eventText.substring(4,5));
		    		core.weatherEffects.loadImages(core.weatherEffects.effectStates[core.weatherEffects.effectCount][2],core.weatherEffects.effectCount);
		    		core.weatherEffects.effectCount++;
		    	}
		    	else
		    	{
			       // eventTexts is sized to the full event count, but only non-effect entries fill
			       // it, so when effects exist the last slots stay null.
			       eventTexts[eventTextIndex]=eventText;
		    	   // cellLayers is indexed [x][y] here but [y][x] when filled above, so event
		    	   // positions are stored with x and y swapped relative to the cell loop.
		    	   core.cellLayers[x][y][2]=(byte)eventTextIndex;
			       eventTextIndex++;
		    	}
		    	// The whole 10-byte name field is skipped whatever the name length, keeping the
		    	// index on the next record.
		    	index+=10;
		    }
		    // The block's first byte is its length, and its bytes follow from the next offset.
		    byte[] bgm=new byte[entityData[index]];
		    System.arraycopy(entityData,index+1,bgm,0,bgm.length);
		    mapTitle=null;
			mapTitle=(mapIndex==10)?placeNames[3]:(mapIndex>=50&&mapIndex<=71)?placeNames[mapIndex-46]:(mapIndex>=80&&mapIndex<=82)?placeNames[mapIndex-54]:(mapIndex>=90&&mapIndex<=94)?placeNames[mapIndex-61]:placeNames[mapIndex];
		    core.images.loadTile(0,blocks[0],variant,core.modes[1],mapIndex,mapEvents);
		    dataInput=GameCanvas.getResource(getClass(), "/Data/Block/"+blocks[0]+".ftd");
			// The ground tile set's .ftd supplies four rows of 100 flag bytes. This has to follow
			// loadTile and use the same block name.
			for (int ii=0;ii<4;ii++) dataInput.read(core.tileFlags[ii],0,100);
			dataInput.close();
		    blockNames[0]=blocks[0];
		    core.images.loadTile(1,blocks[1],variant,core.modes[1],mapIndex,objectData);
		    // The object tile set's .fod fills the first 150 bytes of tileData.
		    dataInput=GameCanvas.getResource(getClass(),"/Data/Block/"+blocks[1]+".fod");dataInput.read(core.tileData,0,150);dataInput.close();
		    blockNames[1]=blocks[1];
		    // This runs after the .fod read, so map 50 always gets 1 at tileData[100] whatever the
		    // file says.
		    if (mapIndex==50) core.tileData[100]=1;
		}
		catch (Exception e){};
		// Reloading the same map does not activate NPCs again, so their current state is kept.
		if (core.currentMap!=mapIndex) core.npcManager.activateMap(mapIndex);
		core.currentMap=mapIndex;
		core.images.drawMapName(mapTitle,variant);
		// Banner state entries 1 and 2 are reset on every map load.
		core.bannerState[1]=0;core.bannerState[2]=0;
		core.weatherEffects.applyVariant(variant);
		applyMapEvents();
		core.drawMap();
	}
	
	/**
	 * Runs per-map entry actions based on currentMap: sounds, cell changes tied to event flags,
	 * scripted meetings and evening NPC visits. It ends by recomputing the player's action hint
	 * against the updated cells.
	 */
	public void applyMapEvents()
    {
		{
		 // Maps 60 and above first play sound 1 once. Map 92 then sets soundState[0] to 7 and
		 // plays no loop, and every other such map loops sound 10.
		 if (core.currentMap>=60)
		 {
		  core.soundPlayer.play(1,false);
		  if (core.currentMap==92) core.soundPlayer.soundState[0]=7;
		  else core.soundPlayer.play(10,true);
		  core.soundPlayer.soundState[1]=30;
		 }
		 // On the three farm maps, when the first animal slot is taken, livestock frames are
		 // loaded and each of the four slots gets randomInt(40) stored at index 3.
		 if (core.currentMap<=2&&core.petManager.livestock[core.currentMap][0][0]>=1)
		 {
			 core.images.loadLivestockFrames(core.currentMap);
			 for (int ii=0;ii<4;ii++)
			 {
			  if (core.petManager.livestock[core.currentMap][0][0]>=1) core.petManager.livestock[core.currentMap][ii][3]=(byte)core.randomInt(40);
			 }
		 }
		 switch(core.currentMap)
		 {
		 	case 0:
		 		if (core.eventFlags[2]==0)core.soundPlayer.play(3,true); break;
		 	case 1:
		 		if (core.eventFlags[12]==0)
		 		{
		 			// While flag 12 is 0, six ground-layer cells of map 1 are cleared to -1.
		 			core.cellLayers[18][16][0]=core.cellLayers[17][16][0]=core.cellLayers[16][16][0]=core.cellLayers[18][15][0]=core.cellLayers[17][15][0]=core.cellLayers[16][15][0]=-1;
		 		}
		 		core.soundPlayer.play(5,true); break;
		 	case 2:core.soundPlayer.play(6,true);break;
		 	case 10:
		 		if (core.eventFlags[15]==2)
		 		{
		 			core.images.loadMeet(0);
		 		}
		 		core.soundPlayer.play(4,true); break;
		 	case 50:
		 		for (int ii=0;ii<core.petManager.unitCount;ii++)
		 		{
		 			// Units are lined up centred on row 13. With 4 units the first column is
		 			// (20-4)/2 = 8, so they stand at columns 8 to 11.
		 			core.petManager.units[ii][1]=(20-core.petManager.unitCount)/2+ii;
		 			core.petManager.units[ii][2]=13;
		 		}
		 		// NPC 37 on map 50 takes priority: with state 0 it opens a dialog, and otherwise
		 		// cell (13,16) gets 100. The late-hour visits are checked only when NPC 37 is
		 		// elsewhere.
		 		if (core.npcManager.npcData[37][0]==50&&core.npcManager.npcData[37][5]==0){core.showDialog(0,344,"");}
		 		else if (core.npcManager.npcData[37][0]==50) core.cellLayers[13][16][0]=100;
		 		else if (core.hour>=21)
		 		{
		 		 // From 21:00, only the first NPC whose entry 8 equals 1 comes to the hero. The
		 		 // later branches set entry 8 to 2 so their visit happens once, while the first
		 		 // branch picks nextIndex 0, 1 or 2 by which NPC matched.
		 		 if (core.npcManager.npcData[2][8]==1||core.npcManager.npcData[8][8]==1||core.npcManager.npcData[11][8]==1)
		 		 {
		 			 if (core.npcManager.npcData[2][8]==1) core.petManager.nextIndex=0;
		 			 else if (core.npcManager.npcData[8][8]==1) core.petManager.nextIndex=1;
		 			 else core.petManager.nextIndex=2;
		 			 core.npcManager.moveNpcTowardHero(7);
		 			 core.showDialog(0,604,"");
		 		 }
		 		 else if (core.npcManager.npcData[23][8]==1)
		 		 {
		 			 core.npcManager.npcData[23][8]=2;
		 			 core.npcManager.moveNpcTowardHero(21);
		 			 core.showDialog(0,631,"");
		 		 }
		 		 else if (core.npcManager.npcData[33][8]==1)
		 		 {
		 			 core.npcManager.npcData[33][8]=2;
		 			 core.npcManager.moveNpcTowardHero(31);
		 			 core.showDialog(0,642,"");
		 		 }
		 		 else if (core.npcManager.npcData[44][8]==1)
		 		 {
		 			 core.npcManager.npcData[44][8]=2;
		 			 core.npcManager.moveNpcTowardHero(45);
		 			 core.showDialog(46,22,"");
		 		 }
		 		 else if (core.npcManager.npcData[47][8]==1)
		 		 {
		 			 core.npcManager.npcData[47][8]=2;
		 			 core.npcManager.moveNpcTowardHero(45);
		 			 core.showDialog(46,23,"");
		 		 }
		 		 else if (core.npcManager.npcData[55][8]==1)
		 		 {
		 			 core.npcManager.npcData[55][8]=2;
		 			 core.npcManager.moveNpcTowardHero(10);
		 			 core.showDialog(11,43,"");
		 		 }
		 		}
		 		if (core.eventFlags[2]==0)core.soundPlayer.play(3,true);
		 		core.petManager.gatherMode=0;
		 		break;
		 	case 51:
		 		if (core.eventFlags[2]==0)core.soundPlayer.play(4,true);
		 		break;
		 	case 52:
		 		core.soundPlayer.play(5,true); break;
		 	case 53:
		 		core.soundPlayer.play(6,true); break;
		 	case 54:
		 		core.soundPlayer.play(4,true); break;
		 	case 55:
		 		if (core.eventFlags[26]==2)
		 		{
		 			// With flag 26 at 2, the clock is set to 12:00 and the top bar is marked for
		 			// redraw before the meeting loads.
		 			core.hour=12;core.minute=0;core.topBarDirty=true;
		 			core.images.loadMeet(1);
		 		}
		 		core.soundPlayer.play(5,true);break;
		 	case 56:
		 		if (core.eventFlags[23]==1)
		 		{
		 			// These cells of the ground layer get tile 38; flag 23 moves to 2 so this runs once.
		 			core.cellIds[11][8]=core.cellIds[8][8]=core.cellIds[12][7]=core.cellIds[7][7]=core.cellIds[10][4]=core.cellIds[10][9]=core.cellIds[9][9]=core.cellIds[13][6]=core.cellIds[6][6]=core.cellIds[13][5]=core.cellIds[6][5]=core.cellIds[13][4]=core.cellIds[9][4]=core.cellIds[6][4]=core.cellIds[12][3]=core.cellIds[11][3]=core.cellIds[8][3]=core.cellIds[7][3]=38;
		 			core.eventFlags[23]=2;
		 		}
		 		else if (core.eventFlags[28]==2)
		 		{
		 			core.hour=12;core.minute=0;core.topBarDirty=true;
		 			core.images.loadMeet(2);
		 		}
		 		core.soundPlayer.play(6,true);
		 		break;
		 	case 57:
		 		if (core.eventFlags[29]>=2)
		 		{
		 			core.hour=12;core.minute=0;core.topBarDirty=true;
		 			core.images.loadMeet(3);
		 		}
		 		core.soundPlayer.play(10,true);
		 		break;
		 	case 58:
		 		core.soundPlayer.stopPlayer();
		 		break;
		 	case 60:
			 	if (core.eventFlags[5]==1) {if (core.eventFlags[9]==0)core.npcManager.loadAnimation(21);}
			 	else if (core.eventFlags[7]==1){core.showDialog(0,118,"");}
			 	else if (core.eventFlags[22]==1) {core.eventFlags[22]=0;core.npcManager.loadAnimation(69);}
		 		// On map 60, a player state of 10 sets the clock to 6:00.
		 		if (core.player.state==10){core.hour=6;core.minute=0;core.topBarDirty=true;}
			 	break;
		 	case 90:
		 		core.soundPlayer.play(8,true);break;
		 	case 91:
		 		core.soundPlayer.play(9,true);break;
		 	case 93: case 94:
		 		// Maps 93 and 94 advance two days, set noon, refill both vitals to 5000 and
		 		// request redraws. The music stops, and the loop sound 2 plays only when nextIndex
		 		// is 1.
		 		core.advanceDay();core.advanceDay();core.hour=12;core.minute=0;core.player.vitals[0]=5000;core.player.vitals[1]=5000;core.topBarDirty=true;core.redrawRequested=true;
		 		core.player.loadActionFrames(3);
		 		core.soundPlayer.stopPlayer();
		 		if (core.petManager.nextIndex==1) core.soundPlayer.play(2,true);
		 		break;
		 }
		core.player.actionHint=core.player.findActionHint();
		}
    }
	
	/**
	 * Reads a 4-byte little-endian count and then 35-byte crop records. Bytes 0-15 are eight
	 * little-endian shorts, byte 16 is info 0, byte 17 the name length, bytes 18-27 the name, and
	 * bytes 28-34 info 1-7. Record 2, for example, starts at 4 + 2*35 = 74.
	 */
	public void loadCrops() 
	{
		try
		{
			InputStream dataInput = GameCanvas.getResource(getClass(), "/Data/cropdat.dat");
			byte[] data=new byte[dataInput.available()];dataInput.read(data, 0, data.length);dataInput.close();
			int n=core.readIntLE(data,0);
			core.cropInfo=new byte[n][8];
			core.cropStats=new short[n][8];
			core.cropNames=new String[n];
			// 35-byte records after a 4-byte count
			for (int i=0;i<n;i++)
			{
				byte nameLength=data[4+i*35+17];
				byte[] nameBytes=new byte[nameLength];
				System.arraycopy(data,4+i*35+18,nameBytes,0,nameLength);
				core.cropNames[i]=core.decoder.decode(nameBytes);
				for (int r=0;r<8;r++) core.cropStats[i][r]=core.readShortLE(data,4+i*35+(r<<1));
				core.cropInfo[i][0]=data[4+i*35+16];
				for (int j=0;j<7;j++) core.cropInfo[i][1+j]=data[4+i*35+28+j];
			}
		}
		catch (Exception e){}
	}
	
	/**
	 * After the count, an index of 8-byte entries gives each record's offset and length. Each
	 * decoded text holds a one-digit name length, the name, a two-digit description length and the
	 * description. With name length 2, the name is characters 1-2, the description length is
	 * characters 3-4, and the description starts at 5.
	 */
	public void loadSkills()
	{
		 try
	     {
		  InputStream dataInput = GameCanvas.getResource(getClass(), "/Data/Skill.dat");
		  byte[] data=new byte[dataInput.available()];
		  dataInput.read(data, 0, data.length);
	      int n=core.readIntLE(data,0);
	      dataInput.close();
	      skillNames=new String[n];
	      skillDescs=new String[n];
	      for (int i=0;i<n;i++)
	      {
	    	int offset=core.readIntLE(data,4+(i<<3)),length=core.readIntLE(data,8+(i<<3));
	    	byte[] skillBytes=new byte[length];
	        System.arraycopy(data,offset,skillBytes,0,length);
		    String skillText=core.decoder.decode(skillBytes);
		    int nameLength=Integer.parseInt(skillText.substring(0,1));
		    skillNames[i]=skillText.substring(1,1+nameLength);
		    int descLength=Integer.parseInt(skillText.substring(1+nameLength,3+nameLength));
			skillDescs[i]=skillText.substring(3+nameLength,3+nameLength+descLength);
	      }
		 }
		 catch (Exception e) {}
	}
	
	/**
	 * Decodes the quest record, whose first two characters are the NPC id and the rest the quest
	 * name. It optionally loads an explanation chosen by coins[5], then builds the NPC portrait.
	 * If the first read fails, quest stays null and nothing after it runs.
	 */
	public void loadQuest(int questIndex)
	{
		byte[] imageData=null;
		String quest=null;
		try
	    {
		 InputStream dataInput = GameCanvas.getResource(getClass(), "/Data/Quest.dat");
		 byte[] data=new byte[dataInput.available()];dataInput.read(data, 0, data.length);dataInput.close();
	     // The leading count is read but not needed; records are found through the 8-byte index
	     // entries at 4+8n.
	     core.readIntLE(data,0);
	     int offset=core.readIntLE(data,4+(questIndex<<3)),length=core.readIntLE(data,8+(questIndex<<3));
	     byte[] questData=new byte[length];
	     System.arraycopy(data,offset,questData,0,length);
	     quest=core.decoder.decode(questData);
	     if (core.coins[5]>=0)
	     {
	    	// Value 116 uses a fixed text instead of a QExplan.dat record. Negative values leave
	    	// questText unchanged.
	    	if (core.coins[5]==116) questText="21哥哥你帮我找20条小鲫鱼,好吗?";
	    	else
	    	{
			   dataInput=GameCanvas.getResource(getClass(),"/Data/QExplan.dat");
		       data=new byte[dataInput.available()];dataInput.read(data, 0, data.length);dataInput.close();
		       core.readIntLE(data,0);
			   offset=core.readIntLE(data,4+(core.coins[5]<<3));
			   length=core.readIntLE(data,8+(core.coins[5]<<3));
			   byte[] questTextBytes=new byte[length];
			   System.arraycopy(data,offset,questTextBytes,0,length);
			   questText=core.decoder.decode(questTextBytes);
	    	}
	     }
	    }
	    catch (Exception e) {};
	    if (quest!=null)
	    {
	    questNpcId=Integer.parseInt(quest.substring(0,2));
        questName=quest.substring(2,quest.length());
        try
	    {
         imageData=core.npcManager.readNpcData(this.questNpcId);
         // The portrait PNG bytes start at offset 47 of the NPC data, and their length is the
         // little-endian int at offset 34.
         questImage=Image.createImage(imageData,47,core.readIntLE(imageData,34));
         if (this.itemId<0) return;
         loadItem(this.itemId);
	    }
	    catch(Exception e){}
	    }
	}
	
	/**
	 * Decodes an Item.dat record into itemName. The record index comes from the itemId field, and
	 * a failure leaves itemName unchanged.
	 */
	public void loadItem(int itemIndex)
	{
		try
	    {
			InputStream dataInput = GameCanvas.getResource(getClass(), "/Data/Item.dat");
			byte[] data=new byte[dataInput.available()];dataInput.read(data, 0, data.length);dataInput.close();
		    core.readIntLE(data,0);
		    int offset=core.readIntLE(data,4+(itemId<<3));
		    int length=core.readIntLE(data,8+(itemId<<3));
		    byte[] itemData=new byte[length];System.arraycopy(data,offset,itemData,0,length);
	        itemName=core.decoder.decode(itemData);
	    }
	    catch (Exception e){};
	}
	
	/**
	 * Decodes a popup record from Popup.dat (dataType 0) or Popup1.dat. Character 0 is the option
	 * count. A count of 0 with vis 0 shows a notice and runs its target page at once. A count
	 * above 0 draws a menu image, and with vis 0 it also enters state 9.
	 */
	public void showPopup(int id,int vis,int dataType)
	{
		String popupData=null;
		this.popupMode=dataType;
		try
	    {
			InputStream dataInput;
			if (dataType==0) dataInput= GameCanvas.getResource(getClass(), "/Data/Popup.dat");
		    else dataInput= GameCanvas.getResource(getClass(), "/Data/Popup1.dat");
			byte[] data=new byte[dataInput.available()];dataInput.read(data, 0, data.length);dataInput.close();
			core.readIntLE(data,0);
			int offset=core.readIntLE(data,4+(id<<3));
			int length=core.readIntLE(data,8+(id<<3));
			byte[] popupDataBytes=new byte[length];
			System.arraycopy(data,offset,popupDataBytes,0,length);
			popupData=core.decoder.decode(popupDataBytes);
		}catch(Exception e)
	    {}
		if (popupData!=null)
		{
		this.optionCount=Integer.parseInt(popupData.substring(0,1));
		if (vis==0&&this.optionCount==0)
		{
			// Characters 1-2 give the notice length, so the notice is characters 3 to end-1 and
			// the two-digit target page follows it. handleOption runs with closePopup 0, so no
			// popup state is cleared.
			int end=3+Integer.parseInt(popupData.substring(1,3));
	        core.showNotice(popupData.substring(3,end),0);
	        handleOption(Integer.parseInt(popupData.substring(end,end+2)),0);
		}
		else if (this.optionCount>0)
		{
			int pos=1;
			optionTargets=new byte[this.optionCount];
		    optionLabels =new String[this.optionCount];
		    Font font=Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		    int width=0;
	        for (int opt=0; opt<optionCount; opt++)
		    {
				// Each option is a one-digit label length, the label and a two-digit target page,
				// so no label can be longer than 9 characters.
				int labelLength=Integer.parseInt(popupData.substring(pos,pos+1));pos++;
				optionLabels[opt]=popupData.substring(pos,pos+labelLength);int labelWidth = font.stringWidth(optionLabels[opt]);
				if (labelWidth>width) width=labelWidth;
				pos+=labelLength;
				optionTargets[opt] = (byte)Integer.parseInt(popupData.substring(pos, pos+2));
				pos+=2;
	        }
	        // The menu is the widest label plus 30 px wide and 18 px per row plus 6 tall, so 3
	        // options give a height of 60.
	        width+=30;int height=6+optionCount*18;
	        popupImage=Image.createImage(width,height);
            popupGraphics=popupImage.getGraphics();
            popupGraphics.setFont(font);
            // Three nested fills, each inset by 1 px, draw a border around the inner panel before
            // the labels are centred on it.
            popupGraphics.setColor(0x5D1014);
            popupGraphics.fillRect(0,0,width,height);
            popupGraphics.setColor(0xF0DFBE);
            popupGraphics.fillRect(1, 1, width-2, height-2);
            popupGraphics.setColor(0xE8CE9D);
            popupGraphics.fillRect(2, 2, width-4, height-4);
            popupGraphics.setColor(0x91743A);
            for (int i=0;i<optionCount;i++) popupGraphics.drawString(optionLabels[i],width/2,4+i*18+core.textOffsetY/2,Graphics.TOP|Graphics.HCENTER);
			selectedIndex=0;
			if (vis==0) core.state=9;
		}
		}
		// Set after parsing on every call, even when the record failed to load.
		popupCancellable=id==3||id==7||id==22||id==23||id==54||id==55||id==56||id==63||id==64||id==65||id==68||id==69;
	}
	
	/**
	 * Handles keys while a popup is open, and clears the canvas's pending action after every key.
	 */
	public void handleKey(int key)
	{
		switch (key)
		{
		    case RIGHT_SOFT_KEY: 
		    	if (popupCancellable)
		    	{
		    		// With a held item, cancelling goes to page 7, which does only the shared
		    		// reset. Otherwise page -1 matches no case and also does only that reset.
		    		if (core.heldItem!=null) 
		    		{
		    			handleOption(7,1);
		    		}
                    else handleOption(-1,1);
		    	}
		    	break;
		    case LEFT_SOFT_KEY:
		    case Canvas.FIRE:
		    case Canvas.KEY_NUM5:
		    	// The option's target page goes to the handler that matches the file the popup
		    	// came from.
		    	if (popupMode==0)handleOption(optionTargets[selectedIndex],1);
				else handleSecondaryOption(optionTargets[selectedIndex],1);
		    	break;
		    case Canvas.UP:
		    case Canvas.KEY_NUM2: selectedIndex--;if (selectedIndex<0)selectedIndex=optionCount-1;break;
		    case Canvas.DOWN:
		    case Canvas.KEY_NUM8: selectedIndex++;if (selectedIndex>=optionCount)selectedIndex=0;break;
		}
		core.pendingAction = -999;
	}
	
	/**
	 * Rebuilds six stock lists of 40 [kind, value] entries, with -1 as the kind of an empty entry.
	 * Lists 0-2 fill the first 20 + randomInt(20) entries. Their first 20 kinds are 18*list +
	 * randomInt(4) + 4*modes[1], later kinds are 18*list + randomInt(15), and values are 1 +
	 * randomInt(98).
	 */
	public void randomizeSpawns() {
		core.shopStock = new byte[6][40][2];
		for(int i = 0; i < 3; i++)
		{
			int waterMax = 20 + core.randomInt(20);
			for(int j = 0; j < 40; j++)
			{
				if(j < waterMax)
				{
					if(j < 20)
						core.shopStock[i][j][0] = (byte)(18*i + core.randomInt(4) + 4*core.modes[1]);
					else
						core.shopStock[i][j][0] = (byte)(18*i + core.randomInt(15));
					core.shopStock[i][j][1] = (byte)(1 + core.randomInt(98));
				} else
				{
					core.shopStock[i][j][0] = -1;
				}
			}
		}
		// Lists 3, 4 and 5 each fill a separately drawn number of leading entries and mark the
		// rest -1. List 4 always gets value 1.
		int fruitWaterMax = 4 + core.randomInt(5);
		int mushroomWaterMax = 3 + core.randomInt(5);
		int lobsterWaterMax = 5 + core.randomInt(7);
		for(int j = 0; j < 40; j++)
		{
			if(j < fruitWaterMax)
			{
				// randomInt(1) is added as written; kinds come out as 16 or 34 plus that term.
				core.shopStock[3][j][0] = (byte)(16 + 18*core.randomInt(2) + core.randomInt(1));
				core.shopStock[3][j][1] = (byte)(1 + core.randomInt(98));
			} else
			{
				core.shopStock[3][j][0] = -1;
			}
			if(j < mushroomWaterMax)
			{
				core.shopStock[4][j][0] = (byte)(60 + core.randomInt(14));
				core.shopStock[4][j][1] = 1;
			} else
			{
				core.shopStock[4][j][0] = -1;
			}
			if(j < lobsterWaterMax)
			{
				core.shopStock[5][j][0] = (byte)core.randomInt(57);
				core.shopStock[5][j][1] = (byte)(40 + core.randomInt(59));
			} else
			{
				core.shopStock[5][j][0] = -1;
			}
		}
	}
	
	/**
	 * Resets every offer slot of the three shops (entry 0 set to -1, entry 2 set to 0), then fills
	 * entries 0 and 1 of all five slots of each shop with fixed values.
	 */
	public void initSkillOffers()
	{
		int shop, slot;
		for (shop = 0; shop < 3; shop++)
		{
			for (slot = 0; slot < 5; slot++)
			{
				core.skillOffers[shop][slot][0] = -1;
				core.skillOffers[shop][slot][2] = 0;
			}
		}
		core.skillOffers[0][0][0] = 0;
		core.skillOffers[0][0][1] = 4;
		core.skillOffers[0][1][0] = 1;
		core.skillOffers[0][1][1] = 2;
		core.skillOffers[0][2][0] = 4;
		core.skillOffers[0][2][1] = 1;
		core.skillOffers[0][3][0] = 5;
		core.skillOffers[0][3][1] = 1;
		core.skillOffers[0][4][0] = 7;
		core.skillOffers[0][4][1] = 2;
	
		core.skillOffers[1][0][0] = 1;
		core.skillOffers[1][0][1] = 2;
		core.skillOffers[1][1][0] = 2;
		core.skillOffers[1][1][1] = 4;
		core.skillOffers[1][2][0] = 3;
		core.skillOffers[1][2][1] = 2;
		core.skillOffers[1][3][0] = 6;
		core.skillOffers[1][3][1] = 1;
		core.skillOffers[1][4][0] = 11;
		core.skillOffers[1][4][1] = 1;

		core.skillOffers[2][0][0] = 3;
		core.skillOffers[2][0][1] = 2;
		core.skillOffers[2][1][0] = 4;
		core.skillOffers[2][1][1] = 1;
		core.skillOffers[2][2][0] = 5;
		core.skillOffers[2][2][1] = 2;
		core.skillOffers[2][3][0] = 6;
		core.skillOffers[2][3][1] = 2;
		core.skillOffers[2][4][0] = 8;
		core.skillOffers[2][4][1] = 2;
	}
	
	/**
	 * Runs the action for a main-popup target page. closePopup 1 drops the popup image and
	 * portrait, requests redraws and returns to state 5 first. optionCount is always reset, and
	 * pages with no case do only this shared reset.
	 */
	public void handleOption(int targetPage, int closePopup)
	{
	   popupCancellable=true;
	   if (closePopup==1)
	   {
		   popupImage=null;
		   core.npcManager.portraitImage=null;
		   core.redrawRequested=true;
		   core.topBarDirty=true;
		   core.state=5;
	   }
	   if (core.player.emoteIcons[0]==0) core.player.emoteIcons[0]=-1;
	   core.player.emoteIcons[2]=-1;
	   optionCount=0;
	   switch (targetPage)
	   {
	    case 0:
	    	core.showDialog(14,26,"");break;
	    case 1:
	    	core.showDialog(14,25,"");
		    core.emptyHook();break;
	    case 2:
	    	core.showDialog(11,14,"");break;
	    case 3: 
	    	core.showDialog(11,15,"");break;
	    case 4:
	    	core.showDialog(3,10,"");break;
	    case 5:
	    	core.showDialog(3,11,"");break;
	    case 6:
	    	// A kind below 60 gains 200 and 500, each plus s*(100+q)/100*80/100/5 with integer
	    	// steps, where s is the crop's stat 7 and q the item quality. With s=100 and q=50 that
	    	// is 150*80/100/5 = 24, giving 224 and 524.
	    	if (core.inventory[core.cursorState[2]][0]<60) core.player.addVitals(200+(core.cropStats[core.inventory[core.cursorState[2]][0]][7]+core.cropStats[core.inventory[core.cursorState[2]][0]][7]*core.inventory[core.cursorState[2]][1]/100)*80/100/5,500+(core.cropStats[core.inventory[core.cursorState[2]][0]][7]+core.cropStats[core.inventory[core.cursorState[2]][0]][7]*core.inventory[core.cursorState[2]][1]/100)*80/100/5,1);
	    	else if (core.inventory[core.cursorState[2]][0]==100)  core.player.addVitals(2500,1500,1);
	    	else if (core.inventory[core.cursorState[2]][0]==101)  core.player.addVitals(1500,2500,1);
	    	else core.player.addVitals(500+(core.inventory[core.cursorState[2]][0]-60)%5*300,1500,1);
	    	core.inventory[core.cursorState[2]][0]=-1;
	    	core.soundPlayer.play(12,false);
	    	core.drawGrid(18,36,1,core.dialogGraphics);
	    	core.state=10;
	    	break;
	    case 7:
	    	break;
	    case 8: 
	    	if (core.coins[0]>=5000)
	    	{
	    		core.showDialog(11,19,"");
	    		core.coins[0]-=5000;
	    		return;
	    	}
	    	else core.showDialog(11,20,"");
            break;
	    case 9:
	    	core.showDialog(11,18,"");break;
	    case 10:
	    	core.showDialog(14,2,"");break;
	    case 11:
	    	core.showDialog(14,3,"");break;
	    case 12:
	    	core.showDialog(13,5,"");break;
	    case 13: 
	    	core.showDialog(13,6,"");break;
	    case 14: 
	    	core.petManager.selectFollower();break;
	    case 15: 
	    	core.buildPetCard(core.petManager.nextIndex);
	    	return;
	    case 16:
	    	core.showDialog(0,578,"");break;
	    case 17:
	    	if (core.coins[0]>=300)
	    	{
	    		core.coins[0]-=300;
	    		core.openMiniGame(0);return;
	    	}
	    	else core.showDialog(15,11,"");
	    	break;
	    case 18:
	    	core.eventFlags[7]=1;core.animFrame=180;
	    	break;
	    case 19:
	    	core.showDialog(30,5,"");break;
	    case 20:
	    	core.showDialog(30,7,"");break;
	    case 21:
	    	core.showDialog(0,220,"");break;
	    case 22:
	    	core.showDialog(22,19,"");
	    	break;
	    case 23:
	    	core.showDialog(0,226,"");
	    	break;
	    case 24:
	    	core.showDialog(0,227,"");
	    	break;
	    case 25:
	    	core.eventFlags[13]=1;core.animFrame=220;
	        break;
	    case 26:
	    	core.showDialog(0,242,"");
	    	break;
	    case 27:
	    	core.showDialog(0,241,"");
	        break;
	    case 28:
	    	core.showDialog(0,257,"");
	    	break;
	    case 29:
	    	core.showDialog(34,7,"");
	    	break;
	    case 30:
	    	core.showDialog(22,26,"");
	    	break;
	    case 31:
	    	core.showDialog(22,27,"");
	        break;
	    case 32:
	    	core.showDialog(36,13,"");
	    	break;
	    case 33:
	    	// Price petStats[..][1] is charged only when entry 0 of the pet's stats is 0.
	    	if (core.petManager.petStats[core.cursorState[2]][0]==0) core.coins[0]-=core.petManager.petStats[core.cursorState[2]][1];
	    	core.petManager.addUnit(core.cursorState[2]);
	    	core.petManager.unitCount++;
	    	core.closeScreen();
	    	core.showDialog(3,32,"");
	    	break;
	    case 34:
	    	core.inventory[core.cursorState[2]][0]=-1;
	    	core.inventory[core.cursorState[2]][1]=-1;
	    	core.drawGrid(18,36,1,core.dialogGraphics);
	    	core.state=10;
	    	break;
	    case 35: 
	    	if (core.player.skillLevels[9]==0)
	    	{
	    		core.showDialog(39,3,"");
	    		return;
	    	}
	    	if (core.coins[0]>=500)
	    	{
	    		core.coins[0]-=500;
	    		core.eventFlags[14]=24;
	    		return;
	    	}
	    	core.showDialog(39,2,"");
	        break;
	    case 36: 
	    	core.showDialog(13,19,"");
	    	break;
	    case 37:
	    	core.showDialog(13,18,"");
	    	break;
	    case 38:
	    	core.showDialog(46,3,"");
	    	break;
	    case 39:
	    	core.showDialog(46,4,"");
	    	break;
	    case 40:
	    	core.showDialog(42,7,"");break;
	    case 41:
	    	core.showDialog(42,8,"");break;
	    case 42:
	    	core.eventFlags[18]=1;core.animFrame=50;
	    	break;
	    case 43: 
	    	// The first item of kind 80 becomes kind 83. With none found, slot 0 is overwritten
	    	// instead.
	    	if (core.player.findItem(80,0,false)>=0)
	    	  core.inventory[core.player.findItem(80,0,false)][0]=83;
	    	else core.inventory[0][0]=83;
	    	break;
	    case 44:
	    	core.showDialog(54,3,"");
	    	break;
	    case 45:
	    	core.showDialog(54,4,"");
	    	break;
	    case 46:
	    	core.showDialog(54,5,"");
	    	break;
	    case 47:
	    	if (core.coins[0]>=500)
	    	{
	    		core.coins[0]-=500;
	    		core.openMiniGame(1);
	    		return;
	    	}
	    	else core.showDialog(33,6,"");
	    	break;
	    case 48:
	    	if (core.coins[0]>=500)
	    	{
	    		core.coins[0]-=500;
		        core.player.addVitals(0,2500,1);
		        core.showDialog(6,33,"");
		        core.soundPlayer.play(12,false);
	    	}
	    	else core.showDialog(6,32,""); 
	        break;
	    case 49: 
	    	if (core.coins[0]>=500)
	    	{
	    		core.coins[0]-=500;
		        core.player.addVitals(0,2500,1);
		        core.showDialog(25,27,"");
		        core.soundPlayer.play(12,false);
	    	}
	    	else core.showDialog(25,26,"");
	    	break;
	    case 50:
	    	if (core.coins[0]>=500)
	    	{
	    		core.coins[0]-=500;
		        core.player.addVitals(0,2500,1);
		        core.showDialog(43,20,"");
		        core.soundPlayer.play(12,false);
	    	}
	    	else core.showDialog(43,19,"");
	    	break;
	    case 51: 
	    	if (core.player.findFreeSlot(0)>=0) {core.openTicketPurchase(50,1);}
	    	else core.showDialog(59,4,"");
	    	core.npcManager.npcData[58][5]=(byte)(1+core.randomInt(2));
	    	break;
	    case 52:if (core.player.countItems(-1)>=5) {core.openTicketPurchase(200,2);}
	    	else core.showDialog(59,4,"");
	    	core.npcManager.npcData[58][5]=(byte)(1+core.randomInt(2));
	    	break;
	    case 53: 
	    	core.buildPetCard(core.petManager.selected);
	    	core.state=10;
	        break;
	    case 54:
	    	core.petManager.units[core.petManager.selected][0]=0;
	    	core.petManager.selected=-1;
	    	core.paintMainScreen(core.dialogGraphics);
	    	core.state=10;
	    	core.petManager.skillId=-1;
	    	break;
	    case 55:
	    	if (core.coins[0]>=30000)
	    	{
	    		// A purchase needs slot 3 to be empty. The first empty slot gets 1 with entry 1
	    		// set to -1, and setting ii to 5 ends the search. The same pattern with other
	    		// prices follows for the other two farms.
	    		if (core.petManager.livestock[0][3][0]==0)
	    		{
		    		for (int ii=0;ii<4;ii++)
		    		{
		    		 if (core.petManager.livestock[0][ii][0]==0)
		    		 {
		    			core.petManager.livestock[0][ii][0]=1;
		     		    core.petManager.livestock[0][ii][1]=-1;
		    			ii=5;
		    		 }
		    		}
		    		core.showDialog(14,23,"");
		    		core.coins[0]-=30000;
		    		core.showNotice("成功购买了奶牛.",0);
	    		}
	    		else core.showDialog(14,22,"");
	    	}
	    	else core.showDialog(14,21,"");
	    	break;
	    case 56: 
	    	core.showDialog(14,37,"");
	    	break;
	    case 57:
	    	core.showDialog(29,38,"");
	    	break;
	    case 58:
	    	core.showDialog(29,37,"");
	    	break;
	    case 59:
	    	core.eventFlags[27]=1;
	    	core.animFrame=290;
	    	core.npcManager.placeNpc(8,59,11,6);
	    	core.npcManager.npcData[8][5]=48;
	    	core.npcManager.npcData[8][6]=core.npcManager.npcData[8][7]=core.npcManager.npcData[8][8]=core.npcManager.npcData[8][9]=-1;
	        break;
	    case 60: 
	    	core.showDialog(46,15,"");
	    	break;
	    case 61: 
	    	core.showDialog(46,16,"");
	    	break;
	    case 62:
	    	core.petManager.removeUnit(core.petManager.nextIndex);
	    	break;
	    case 63: 
	    	for (int i=0;i<3;i++) {core.seeds[i][0]=(byte)i;core.seeds[i][1]=10;}
	    	core.tutorialLesson=2; 
	    	core.showDialog(14,27,"");
	         break;
	    case 64: 
    		core.images.loadTou();
	    	core.inventory[0][0]=0;
	    	core.inventory[0][1]=10;
	    	core.player.skillLevels[9]=1;
	    	core.tutorialLesson=0;
	    	core.showDialog(14,31,"");
	        break;
	    case 65: 
	    	if (core.currentMap!=60) core.npcManager.loadAnimation(105);
	    	else core.showDialog(14,34,"");
	    	core.images.loadLivestockFrames(core.currentMap);
	         break;
	    case 66: 
	    	core.player.rewards=new int[9];
	    	core.player.rewards[2]=-1;
	    	core.showDialog(56,9,""); 
	    	break;
	    case 67:
	    	core.showDialog(56,8,"");
	    	break;
	    case 68:
	    	if (core.coins[0]>=40000)
	    	{
	    		if (core.petManager.livestock[1][3][0]==0)
	    		{
		    		for (int ii=0;ii<4;ii++)
		    		{
		    		 if (core.petManager.livestock[1][ii][0]==0)
		    		 {
		    			core.petManager.livestock[1][ii][0]=1;
		     		    core.petManager.livestock[1][ii][1]=-1;
		    			ii=5;
		    		 }
		    		}
		    		core.showDialog(30,21,"");
		    		core.coins[0]-=40000;
		    		core.showNotice("成功购买了鸡.",0);
	    		}
	    		else core.showDialog(30,20,"");
	    	}
	    	else core.showDialog(30,19,"");
	    	break;
	    case 69:
	    	core.showDialog(30,22,"");
	    	break;
	    case 70:
	    	if (core.coins[0]>=50000)
	    	{
	    		if (core.petManager.livestock[2][3][0]==0)
	    		{
		    		for (int ii=0;ii<4;ii++)
		    		{
		    		 if (core.petManager.livestock[2][ii][0]==0)
		    		 {
		    			core.petManager.livestock[2][ii][0]=1;
		     		    core.petManager.livestock[2][ii][1]=-1;
		    			ii=5;
		    		 }
		    		}
		    		core.showDialog(51,11,"");
		    		core.coins[0]-=50000;
		    		core.showNotice("成功购买了羊.",0);
	    		}
	    		else core.showDialog(51,10,"");
	    	}
	    	else core.showDialog(51,9,"");
	    	break;
	    case 71:
	    	core.showDialog(51,12,"");
	    	break;
	    case 72:
	    	core.petManager.livestock[0][0][0]=core.petManager.livestock[0][1][0]=1;
	    	core.petManager.livestock[0][0][1]=core.petManager.livestock[0][1][1]=-1;
	    	core.inventory[0][0]=0;core.inventory[1][0]=8;core.inventory[0][1]=core.inventory[1][1]=10;
	    	core.tutorialLesson=3;core.currentMap=60;
	    	core.showDialog(14,39,"");
	    	break;
	    case 73:
	    	core.tutorialLesson=4;core.showDialog(14,42,"");
	    	break;
	    case 74:
	    	// shift the remaining stored items up by one
	    	for (int i=core.cursorState[2];i<39;i++)
	    	{
	    	 core.seeds[i][0]=core.seeds[i+1][0];
	    	 core.seeds[i][1]=core.seeds[i+1][1];
	    	}
	    	// After the shift the last of the 40 slots is left empty.
	    	core.seeds[39][0]=core.seeds[39][1]=-1;
	    	core.drawGrid(18,36,0,core.dialogGraphics);
	    	core.state=10;
	    	break;
	    case 75: 
	    	if (core.coins[0]>=500)
	    	{
	    		core.coins[0]-=500;
		        core.openMiniGame(2);
	    	}
	    	else core.showDialog(47,13,"");
	    	break;
	    case 76: 
	    	// Each candidate has a five-flag block starting at 31 + 5*nextIndex. The first flag
	    	// becomes -1 on accepting and 0 on declining, and the second gives the speaker.
	    	core.eventFlags[31+(core.petManager.nextIndex*5)]=-1;
	    	core.showInfo(core.eventFlags[32+(core.petManager.nextIndex*5)]+1,"谢谢你~~",null);
	    	break;
	    case 77:
	    	core.showInfo(core.eventFlags[32+(core.petManager.nextIndex*5)]+1,"恩~早就知道会这样了~",null);
	    	core.eventFlags[31+(core.petManager.nextIndex*5)]=0;
	    	break;
	    case 78: 
	    	core.player.clearRequestSlot(core.cursorState[2]-1);
	    	core.state=10;
	    	core.player.addVitals(0,-1000,1);
	    	core.showNotice("FP 损耗",1);
	        break;
	    case 79: 
	    	core.npcManager.npcData[58][5]=(byte)(1+core.randomInt(2));
	    	break;
	    case 80:
	    	core.showNotice(core.petManager.skillTexts[core.cursorState[2]],0);
	    	core.state=10;
	    	break;
	    case 81:
	    	// Chains straight into popup 7 right after the shared reset.
	    	core.gameMap.showPopup(7,0,0);
	    	break;
	   }
	}
	
	/**
	 * Runs the action for a Popup1.dat target page, with the same closing and reset steps as
	 * handleOption.
	 */
	public void handleSecondaryOption(int targetPage,int closePopup)
	{
	   popupCancellable=true;
	   if (closePopup==1)
	   {
		   popupImage=null;
		   core.npcManager.portraitImage=null;
		   core.redrawRequested=true;
		   core.topBarDirty=true;
		   core.state=5;
	   }
	   if (core.player.emoteIcons[0]==0) core.player.emoteIcons[0]=-1;
	   core.player.emoteIcons[2]=-1;
	   optionCount=0;
	   switch(targetPage)
	   {
	    case 0: 
		      core.showDialog(core.npcManager.dialogState[7],core.npcManager.candidateTalkOffsets[core.eventFlags[42]]+11+(core.eventFlags[43]<<1),"");
		      core.npcManager.addAffection(core.npcManager.dialogState[7]-1,40);
		   break;
	    case 1:
		      core.showDialog(core.npcManager.dialogState[7],core.npcManager.candidateTalkOffsets[core.eventFlags[42]]+12+(core.eventFlags[43]<<1),"");
		      // Page 1 adds 20 affection when the NPC index is 8 and subtracts 10 for any other
		      // NPC. Page 0 always adds 40.
		      if (core.npcManager.dialogState[7]-1==8) core.npcManager.addAffection(core.npcManager.dialogState[7]-1,20);
		      else core.npcManager.addAffection(core.npcManager.dialogState[7]-1,-10);
		   break;
	    case 2:
	    	core.player.performAction(core.player.pendingAction);
	    	break;
	    case 3:
	    	core.soundPlayer.play(7,true);
	    	core.showDialog(0, 684+core.petManager.nextIndex,"");
	    	// After music 7 starts and dialog 684+nextIndex opens, a nextIndex of 7 also starts
	    	// snow.
	    	if (core.petManager.nextIndex==7) core.weatherEffects.initSnow();
	   }
	}
}
