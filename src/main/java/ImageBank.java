/*
 * Loads the images that each game screen needs into package-visible fields that the canvas reads,
 * replacing whatever a previous screen left there. It reads three container formats:
 * loadImageArray uses a two-byte big-endian count and frame lengths, loadImageSet uses a separate
 * Size.dat of little-endian 32-bit sizes, and pet files put the image after several
 * length-prefixed blocks. Almost every loader swallows its exceptions, so a failure leaves an
 * empty, partly filled or null-holding array. loadTile and drawMapName also read or set fields on
 * the canvas.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBank { 
	GameCanvas canvas;
	Image[] tileFrames,//地图背景
			cropFrames,
			workFrames,//动画
			resideFrames,//房子
			chStandardFrames,//主角
			chFrames,
			seedFrames,//种子
			imoFrames,
			downFrames,
			stateFrames,//状态
			spareFrames,
		    itemFrames,
			iItemFrames,
			titleFrames,
			resideUiFrames,//房子界面
		    nowActFrames,//当前之物									
			lightFrames,//灯
			moneyFrames,//金钱
		    menuFrames,//菜单
			weaFrames,//天气
		    miniFrames,//小图
		    petFrames,//宠物
			livestockFrames;
	Image tileImage,//地图
		  objectImage,//地图物件
		  spareImage,
		  spareImage2,
		  skillImage,//技能
		  processImage, //庄稼进度条
		  completeImage, //庄稼成熟
		  upImage;
	
	Graphics graphics;
	/**
	 * Shared by every loader; each one opens, reads, closes and nulls it, so loads must not run
	 * concurrently.
	 */
	InputStream inputStream;
	int cropIndex,
	    butlerIndex;
	/**
	 * Set by loadTile; true only for short prefixes with code below 90, and never for code 54 on
	 * an object tile.
	 */
	boolean tileSmall = false;//是否是小背景
	
	public ImageBank(GameCanvas canvas){
		this.canvas = canvas;
	}
	public void loadMainUi(){
		menuFrames = loadImageArray("/Image/UI/GM");//主菜单
		loadMoney();
		loadSkill();
	}
	public void loadMeet(int meetIndex){
		miniFrames = loadImageArray("/Image/Meet/Meet"+meetIndex);
	}
	public void loadSkill()
	{
		try {
			skillImage = Image.createImage("/Image/UI/Skill.png");
		} catch (IOException e){
			e.printStackTrace();
		}
	}
	public void loadShop(){
		menuFrames = loadImageArray("/Image/UI/Shop");//商店界面
		loadMoney();
	}
	public void loadLotto(){
		menuFrames = loadImageArray("/Image/UI/Lotto");//彩票界面
	}
	public void loadMoney(){
	moneyFrames = loadImageArray("/Image/UI/Money");//金钱
	}
	public void loadMini(int choose){
		try {
			if (choose!=2) {
				miniFrames = loadImageArray("/Image/Mini/"+choose);
			}else {
				// Choice 2 gets 19 slots, but only the first seven are filled here; the rest stay
				// null.
				miniFrames = new Image[19];
				for (int i = 0; i < 7; i++) {
					miniFrames[i] = Image.createImage("/Image/Mini/2/"+i+".png");
				}
			}
		} catch (Exception e) {
		}
	}
	public void loadTou(){
		miniFrames = loadImageArray("/Image/UI/Tou");
	}
	public void loadPet(int petCount){
	petFrames = new Image[petCount];
	try {
	for (int i = 0; i < petCount; i++) {
	inputStream =  GameCanvas.getResource (this.getClass(), "/Data/Pet/"+i+".pet");	
	byte[] fileData = new byte[inputStream.available()];
	inputStream.read(fileData, 0, fileData.length);
	inputStream.close();
	inputStream = null;
	// 跳过四个带长度前缀的数据块，之后是图像
	int pointer = 28;
	byte[] lengthBytes = new byte[4];
	for (int j = 0; j < 4; j++) {
	lengthBytes[0] = fileData[pointer];
	lengthBytes[1] = fileData[pointer + 1];
	lengthBytes[2] = fileData[pointer + 2];
	lengthBytes[3] = fileData[pointer + 3];
	pointer +=  4;
	pointer += readInt32(lengthBytes,0);
	}
	lengthBytes[0] = fileData[pointer];
	lengthBytes[1] = fileData[pointer + 1];
	lengthBytes[2] = fileData[pointer + 2];
	lengthBytes[3] = fileData[pointer + 3];
	pointer +=  4;
	int len = readInt32(lengthBytes,0);
	petFrames[i] = Image.createImage(fileData, pointer, len);
	}
	// An exception on any pet skips the remaining pets and this menu load, but loadMoney below the
	// catch still runs.
	menuFrames = loadImageArray("/Image/UI/PShop");
	} catch (Exception e) {
	}
	loadMoney();
	}	
	public  int[] readIntArray(String url) {
		int[] data = new int[0];
		try {
		inputStream =  GameCanvas.getResource (this.getClass(), url);
		byte[] fileData = new byte[inputStream.available()];
		inputStream.read(fileData);
		inputStream.close();
		inputStream = null;
		// Layout is a little-endian count n followed by n ints; the result holds n in slot 0 and
		// the values in slots 1..n. On failure an empty array is returned.
		data = new int[readInt32(fileData,0)+1];
		data[0]=readInt32(fileData,0);
		for (int i = 0; i < data[0]; i++) {
		data[i+1] = readInt32(fileData,4 + (i << 2));
		}
		return data;
		} catch (Exception e) {}
		return data;
	}
	public  int readInt32(byte[] buf, int offset) {
		// Little-endian: bytes 10 00 00 00 give 16.
		return
			(buf[offset + 3] & 0xFF) << 24 | (buf[offset + 2] & 0xFF) << 16 |
			(buf[offset + 1] & 0xFF) << 8 | (buf[offset] & 0xFF);
	}
	public  int readInt16(byte[] buf) {
		// Big-endian, unlike readInt32: bytes 01 02 give 258.
		return (buf[0]&0xFF) << 8 | (buf[1]&0xFF);
	}
	public void loadTitle(int titleIndex,int width,int height)
	{
		// Index 3 loads nothing. Index 2 fills miniFrames rather than titleFrames.
		if (titleIndex != 3) {
			if(titleIndex == 0)
			{
				titleFrames = new Image[3];
				try{
					titleFrames[0] = Image.createImage("/Image/Title/logo_monternet.png");	
					titleFrames[1] = Image.createImage("/Image/Title/logo_box.png");
					titleFrames[2] = Image.createImage("/Image/Title/combig.png");	
				}catch (Exception e){}
			}
			else if(titleIndex == 1){
				try{
					titleFrames = new Image[9];
					for (int i = 0; i < 9; i++) {
						// Slot 1 is deliberately skipped and stays null. File names are two
						// zero-padded digits, so i=5 reads 05.png.
						if (i!=1) {
							titleFrames[i] = Image.createImage("/Image/Title/"+(i / 10)+(i %10)+".png");
						}
					}
				}catch (Exception e){}
			}
			else if (titleIndex == 2){
				miniFrames = loadImageArray("/Image/Title/Menu");
			}
		}
	}
	public void loadWorkAndCrops()
	{
		// loadImageArray never throws, so only a failing direct createImage for the work or house
		// frames abandons the loads after it.
		try {
			workFrames = new Image[2];//动画
			for (int i = 0; i < 2; i++) {
				workFrames[i] = Image.createImage("/Image/Tile/Work/"+(i/10)+(i%10)+".png");
				canvas.repaint();
			}
			loadCropImages();
			itemFrames = loadImageArray("/Image/UI/Item");
			canvas.repaint();
			iItemFrames = loadImageArray("/Image/UI/IItem");
			canvas.repaint();
			resideUiFrames = loadImageArray("/Image/UI/Reside");
			canvas.repaint();
			nowActFrames = loadImageArray("/Image/UI/NowAct");
			canvas.repaint();
					
			seedFrames = loadImageArray("/Image/Crop/Seed");
			canvas.repaint();
			resideFrames = new Image[2];
			for (int i = 0; i < 2; i++) {
				resideFrames[i] = Image.createImage("/Image/Object/Reside/"+(i/10)+(i%10)+".png");
				canvas.repaint();
			}			
			imoFrames = loadImageArray("/Image/UI/Imo");
			canvas.repaint();
			weaFrames = loadImageArray("/Image/UI/Wea");//天气
			canvas.repaint();
		} catch (IOException e) {}
	}
	public void loadCropImages()
	{
		try {
			processImage = Image.createImage("/Image/Crop/Process.png");
			canvas.repaint();
			completeImage = Image.createImage("/Image/Crop/Complet.png");
			canvas.repaint();
			canvas.repaint();
		} catch (Exception e) {}
	}
	public void loadChFrames(int animationType, int spriteId)
	{
		// Cleared first, so type 0 and any unmatched type leave chFrames null; type 0 fills
		// chStandardFrames instead.
		chFrames = null;
		try {
			switch (animationType) {
			case 100: 
				chFrames = loadImageArray("/Image/Ch/ChOpen");
				break;
			case 0: 
				chStandardFrames = loadImageArray("/Image/Ch/ChStandard");
				break;
			case 1: 
				chFrames = loadImageArray("/Image/Ch/Work");
				break;
			case 2:
				chFrames = loadImageArray("/Image/Ch/Fishing");
				break;
			case 3: 
				chFrames = loadImageArray("/Image/Ch/Trea");
				break;
			case 4: 
				chFrames = loadImageArray("/Image/Ch/Marry");
				break;
			case 5: 
				chFrames = loadImageArray("/Image/Ch/Farm1");
				break;
		}}catch (Exception e){}
	}
	public void loadLivestockFrames(int mapId)
	{
	livestockFrames = loadImageArray("/Image/Object/Ga"+mapId);
	}
	public void loadMenu(int menuIndex)
	{
		if (menuIndex == 3) {
			try {
				menuFrames = new Image[4];
				menuFrames[0] = Image.createImage("/Image/Menu/Rank.png");
				menuFrames[1] = Image.createImage("/Image/Menu/Back.png");
				menuFrames[2] = Image.createImage("/Image/Menu/Left.png");
				menuFrames[3] = Image.createImage("/Image/Menu/Right.png");
			} catch (Exception e) {}
		} else if (menuIndex == 1) {
			// Slot 5 of the Sub1 set is overwritten with the about image. If the set has fewer
			// than six slots, the assignment throws and is ignored.
			menuFrames = loadImageArray("/Image/Menu/Sub"+menuIndex);
			try {
				menuFrames[5] = Image.createImage("/Image/Menu/about.png");
			} catch (Exception e) {}
		} else {
			menuFrames = loadImageArray("/Image/Menu/Sub"+menuIndex);
		}
	}
	/**
	 * 按Size.dat中记录的长度读取图像序列
	 * @param filePrefix
	 * @return 读取的图像数据
	 */
	public Image[] loadImageSet(String filePrefix) {
		Image[] frameImages = new Image[0];
		try {
			int[] sizes = readIntArray( filePrefix + "Size.dat");
			int offset = 0;
			inputStream =  GameCanvas.getResource (this.getClass(), filePrefix+".dat");
			byte[] fileData = new byte[inputStream.available()];
			inputStream.read(fileData);
			inputStream.close();
			inputStream = null;
			// Frames lie back to back in the .dat, so each offset is the sum of the earlier sizes.
			// The array has one spare null slot. A failed size read leaves sizes empty, so
			// sizes[0] throws and an empty array is returned.
			frameImages = new Image[sizes[0]+1];
			for (int i = 0; i < sizes[0]; i++) {
				frameImages[i] = Image.createImage(fileData, offset, sizes[i+1]);
				offset += sizes[i+1];
			}		
		} catch (Exception e) {}
		return frameImages;
	}
	/**
	 * 读取以两字节长度为前缀的图像序列
	 * @param filePrefix
	 * @return 读取的图像数据
	 */
	private Image[] loadImageArray(String filePrefix) {
		byte[] countBytes = new byte[2];
		byte[] lengthBytes = new byte[2];
		int frameLength, frameCount;
		int offset;
		Image[] images = new Image[0];
		try {
			inputStream =  GameCanvas.getResource (this.getClass(), filePrefix+".dat");
			offset = 0;
			byte[] fileData = new byte[inputStream.available()];
			inputStream.read(fileData);
			inputStream.close();
			inputStream = null;
			// Example file: 00 02, 00 0A plus 10 bytes, 00 05 plus 5 bytes. That yields count 2
			// and a 3-slot array with frames at offsets 4 and 16.
			for (int i=0; i<2; i++, offset++) {
				countBytes[i] = fileData[offset];
			}
			frameCount = readInt16(countBytes);
			// The extra slot stays null. If a frame fails, the frames before it are kept and the
			// rest stay null.
			images = new Image[frameCount + 1];
			for (int i=0; i<frameCount; i++) {
				for (int j=0; j<2; j++,offset++) {
					lengthBytes[j] = fileData[offset];
				}
				frameLength = readInt16(lengthBytes);
				images[i] = Image.createImage(fileData, offset, frameLength);
				offset += frameLength;
			}
		} catch (Exception e) {}
		return images;
	}

	public void loadTile(int tileType, String filePrefix, int mapId, int specialType, int code, byte[] timeData)
	{
		// Example: prefix T00 with code 10 on a background tile sets tileSmall true; code 54 with
		// tileType 1 always sets it false.
		if((filePrefix.length()<=4&&code<90)&&!(code==54&&tileType==1))
		{
			tileSmall = true;
		}else{
			tileSmall = false;
		}
		// Any prefix not listed here leaves edgeFrameBase at its previous value.
		if(filePrefix.compareTo("T00")==0)
		{
			canvas.edgeFrameBase = 35;
		}else if(filePrefix.compareTo("T01")==0)
		{
			canvas.edgeFrameBase = 43;
		}else if(filePrefix.compareTo("T02")==0)
		{
			canvas.edgeFrameBase = 36;
		}else if(filePrefix.compareTo("T005")==0)
		{
			canvas.edgeFrameBase = 11;
		}else if(filePrefix.compareTo("T006")==0)
		{
			canvas.edgeFrameBase = 45;
		}
		// Only specialType 3 changes the name, and only under the same small-tile test: T01
		// becomes T01_3.
		if(specialType > 0&&filePrefix.length()<=4&&code<90&&!(code==54&&tileType==1))
		{
			if (specialType == 3) {
				filePrefix = filePrefix +"_"+specialType;
			}
		}
		if(tileType == 0)
		{
			try{
				tileImage = Image.createImage("/Image/Tile/"+filePrefix+".png");
				tileFrames = new Image[4];
				// Both branches load the same four _G frames, so in effect mapId below 5 and code
				// below 93 qualify. Otherwise tileFrames stays four nulls.
				if(mapId < 5&&code<90)
				{
				for (int i = 0; i < tileFrames.length; i++){
					tileFrames[i] = Image.createImage("/Image/Tile/"+filePrefix+"_G"+i+".png");
				}
				}else if(mapId < 5&&code>=90&&code<93){
				for (int i = 0; i < tileFrames.length; i++){
					tileFrames[i] = Image.createImage("/Image/Tile/"+filePrefix+"_G"+i+".png");
				}
				}
			}catch (Exception e){}
		}else{
			try{
				objectImage  = Image.createImage("/Image/Object/"+filePrefix+".png");
				// Reset so that only map 4 has light frames; that map gets seven slots with the
				// first two filled.
				lightFrames  = null;
				switch(mapId)
				{
				case 4:
					lightFrames  = new Image[7];
					lightFrames[0]  = Image.createImage("/Image/Effect/Light/Light0.png");
					lightFrames[1]  = Image.createImage("/Image/Effect/Light/Light1.png");
					break;
				}
			}catch (Exception e){}
		}
	}
	/**
	 * 地图文字
	 * @param name 地点名
	 * @param iconIndex 名称前图标的序号
	 */
	public void drawMapName(String name,int iconIndex)
	{
		// Slots 0 to 5 are cut from fixed offsets in MapName.dat. Slot 6 becomes a freshly drawn
		// banner, and slots 2 to 5 are released once the banner is done, so only 0, 1 and 6
		// remain.
		titleFrames = new Image[7];
		try {
			inputStream = GameCanvas.getResource(this.getClass(), "/Image/UI/UP/MapName.dat");
			byte[] fileData = new byte[inputStream.available()];
			inputStream.read(fileData);
			inputStream.close();
			inputStream = null;
			titleFrames[0] = Image.createImage(fileData,0,150);
			titleFrames[1] = Image.createImage(fileData,150,154);
			titleFrames[2] = Image.createImage(fileData,304,113);
			titleFrames[3] = Image.createImage(fileData,417,273);
			titleFrames[4] = Image.createImage(fileData,690,310);
			titleFrames[5] = Image.createImage(fileData,1000,293);
		} catch (Exception e) {}
		
		Font font = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		Font smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Rounds the name width to whole 7-pixel tiles plus four extra: a width of 30 gives
		// (4+1+3)*7=56. The banner height is 21.
		int imageWidth = (font.stringWidth(name) / 7 + 1 + 3) * 7;
		titleFrames[6] = Image.createImage(imageWidth,3 + 13 + 5);
		graphics = titleFrames[6].getGraphics();
		graphics.setFont(smallFont);
		for (int i = 0; i < imageWidth / 7 ; i++) {
			graphics.drawImage(titleFrames[2], i * 7,0,Graphics.TOP | Graphics.LEFT);
		}
		if (iconIndex < 4) {
			graphics.drawImage(titleFrames[3], 2, 1, Graphics.TOP | Graphics.LEFT);
		}else{
			// iconIndex 4 or 5 picks its own icon; values above 5 index slot 6, which is still
			// null at this point.
			graphics.drawImage(titleFrames[iconIndex], 2, 1, Graphics.TOP | Graphics.LEFT);
		}
		graphics.setColor(0x490000);
		// The text is centred 8 pixels right of the banner's midpoint, leaving room for the icon
		// drawn at x=2.
		graphics.drawString(name, 3 + 5 + imageWidth/2, 3 + canvas.textOffsetY, Graphics.TOP | Graphics.HCENTER);
		for (int i = 2; i <= 5; i++) {
			titleFrames[i] = null;
		}
	}
	public void loadDownState()
	{
		try{
			downFrames = loadImageArray("/Image/UI/Down");
			stateFrames = loadImageArray("/Image/UI/State");//状态
		}catch (Exception e)
		{
			
		}
	}
	public void loadUpImage(int index)
	{
		try {
			upImage = Image.createImage("/Image/UI/UP/"+index+".png");
		} catch (IOException e) {
			
		}
	}
}
