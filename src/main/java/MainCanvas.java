import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends Canvas implements Runnable, GameConstants {
    Player player;
    MapManager menu;
    Farm farm;
    Battle battle;
    Scene scene;
    int slot;
    int state;
    int frameCount;
    int counter;
    boolean refreshMap;
    boolean refreshHud;
    Image offscreenImage;
    Graphics offscreenGraphics;
    byte[][] cellIds;
    byte[][][] cellData;
    byte[][][] animFrames;
    short[][] collision;
    int fadeTimer;
    int actionTimer;
    byte subState;
    short[][] itemTable2;
    byte[] saveData;
    int frameTimer;
    int day;
    byte[][] boardTiles;
    byte[][] deckTiles;
    byte[][][] stageTiles;
    byte[][][] codexEntries;
    byte[] dataA;
    byte[] modes;
    short[] shortData;
    int[] coins;
    byte[] flags3;
    byte[] dataB;
    byte[] dataD;
    int bonus2;
    String statusText;
    String[] textLines;
    private long timestamp;
    private static MIDlet midlet;
    private byte checkLevel = 2;
    // RC4 state table and its two indices
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    // SHA-1 chaining values, bit count and pending block
    private int shaH0;
    private int shaH1;
    private int shaH2;
    private int shaH3;
    private int shaH4;
    private long shaBitCount;
    private int shaBufferLength;
    private byte[] shaBuffer;
    private int[] shaWords;
    private static int initCount;

    // ---- Integer byte extraction: returns the n-th byte of v (n = 0..3) ----

    public int extractByte(int v, int n) {
        // Any n outside 0..3 yields 0. For v = 0x12345678 and n = 1 the result is 0x56.
        switch (n) {
            case 0:
                return v & 0xFF;
            case 1:
                return (v >> 8) & 0xFF;
            case 2:
                return (v >> 16) & 0xFF;
            case 3:
                return (v >> 24) & 0xFF;
            default:
                return 0;
        }
    }

    // ================================================================
    // Save to the record store of the current slot
    // ================================================================

    public void saveToRecordStore(boolean notifyUser) {
        // While flags3[15] is 3, nothing is written, and the notice is shown only when notifyUser
        // is set.
        if (this.flags3[15] == 3) {
            if (notifyUser) {
                this.showNotice("不能储存.", 0);
            }
            return;
        }

        // Compute checksums in checkCodes
        int[] checkCodes = new int[22];
        // Each term must match one write below, in the same order, or the last writes overflow
        // saveBuf or leave trailing zeros. For example, 20000 is 100 itemTable2 rows of 100
        // shorts, 12000 is 100 collision rows of 60 shorts, and 15 * 14 << 2 is 15 farm members of
        // 14 ints.
        int totalSize = this.flags3.length
                + this.modes.length
                + (this.shortData.length << 1)
                + (this.coins.length << 2)
                + 4 + 4 + 4
                + this.dataB.length
                + 4 + 20000
                + (this.menu.mapCount * 20 * 20 << 1)
                + 4 + 4 + 4
                + this.player.skillLevels.length
                + this.battle.unitCount * 24
                + 4 + 1
                + (15 * 14 << 2)
                + this.saveData.length
                + (72 << 1)
                + 82 + 480 + 45
                + this.player.questProgress.length
                + 4 + 4 + 8 + 12000
                + 4
                + this.menu.mapCount * 20 * 20
                + 4 + 4 + 4 + 60 + 30
                + (checkCodes.length << 2);

        // Each code is one byte of a coin value times a fixed factor, and the load divides it back
        // out. With coins[4] = 0x00120000, byte 2 is 0x12 = 18, and 18 * 21 = 378 is stored. On
        // load, 378 / 21 gives 18 again. Keep each factor in step with its divisor in
        // loadFromRecordStore.
        checkCodes[0] = extractByte(this.coins[4], 2) * 21;
        checkCodes[1] = this.extractByte(this.coins[0], 0) * 7;
        checkCodes[2] = this.extractByte(this.coins[3], 0) * 73;
        checkCodes[3] = this.player.questProgress[0] * 219;
        checkCodes[4] = this.extractByte(this.coins[0], 0) * 17;
        checkCodes[5] = this.extractByte(this.coins[3], 3) * 7;
        checkCodes[6] = this.extractByte(this.coins[2], 1) * 11;
        checkCodes[7] = this.extractByte(this.coins[1], 1) * 13;
        checkCodes[8] = this.extractByte(this.coins[4], 3) * 71;
        checkCodes[9] = this.extractByte(this.coins[0], 1) * 3;
        checkCodes[10] = this.extractByte(this.coins[3], 2) * 14;
        checkCodes[11] = this.extractByte(this.coins[1], 3) * 12;
        checkCodes[12] = this.extractByte(this.coins[4], 1) * 14;
        checkCodes[13] = this.extractByte(this.coins[2], 2) * 21;
        checkCodes[14] = this.extractByte(this.coins[1], 0) * 5;
        checkCodes[15] = this.extractByte(this.coins[4], 0) * 9;
        checkCodes[16] = this.extractByte(this.coins[1], 2) * 7;
        checkCodes[17] = this.player.questProgress[0] * 713;
        checkCodes[18] = this.extractByte(this.coins[3], 1) * 21;
        checkCodes[19] = this.extractByte(this.coins[2], 0) << 2;
        checkCodes[20] = this.extractByte(this.coins[0], 2) * 6;
        checkCodes[21] = this.extractByte(this.coins[2], 3) * 34;

        byte[] saveBuf = new byte[totalSize];
        int offset = 0;

        // Save the current tilefield back to the board array slot
        if (this.counter < 50 && this.counter >= 0 && this.counter != 10) {
            for (int row = 0; row < 20; row++) {
                System.arraycopy(this.cellIds[row], 0,
                        this.menu.maps[this.counter][row], 0, 20);
            }
        }

        // The write order from here to the end is the file format. loadFromRecordStore reads it
        // field for field, so any change has to be made in both places.
        offset = this.writeBytes(this.flags3, saveBuf, offset);
        offset = this.writeBytes(this.modes, saveBuf, offset);
        offset = this.writeShorts(this.shortData, saveBuf, offset);
        offset = this.writeInts(this.coins, saveBuf, offset);
        offset = this.writeInt(this.counter, saveBuf, offset);
        offset = this.writeInt(this.day, saveBuf, offset);
        offset = this.writeInt(this.frameTimer, saveBuf, offset);
        offset = this.writeBytes(this.dataB, saveBuf, offset);
        offset = this.writeInt(this.actionTimer, saveBuf, offset);
        for (int i = 0; i < 100; i++) {
            offset = this.writeShorts(this.itemTable2[i], saveBuf, offset);
        }
        for (int i = 0; i < this.menu.mapCount; i++) {
            for (int j = 0; j < 20; j++) {
                offset = this.writeBytes(this.cellData[i][j], saveBuf, offset);
            }
        }
        for (int i = 0; i < this.menu.mapCount; i++) {
            for (int j = 0; j < 20; j++) {
                offset = this.writeBytes(this.menu.maps[i][j], saveBuf, offset);
            }
        }
        offset = this.writeInt(this.player.tileRow, saveBuf, offset);
        offset = this.writeInt(this.player.tileCol, saveBuf, offset);
        offset = this.writeInt(this.player.facing, saveBuf, offset);
        offset = this.writeBytes(this.player.skillLevels, saveBuf, offset);
        for (int i = 0; i < this.battle.unitCount; i++) {
            offset = this.writeBytes(this.battle.units[i], saveBuf, offset);
        }
        offset = this.writeInt(this.farm.selected, saveBuf, offset);
        offset = this.writeByte(this.farm.count, saveBuf, offset);
        for (int i = 0; i < 15; i++) {
            offset = this.writeInts(this.farm.members[i], saveBuf, offset);
        }
        offset = this.writeBytes(this.saveData, saveBuf, offset);
        for (int i = 0; i < 72; i++) {
            offset = this.writeBytes(this.boardTiles[i], saveBuf, offset);
        }
        for (int i = 0; i < 41; i++) {
            offset = this.writeBytes(this.deckTiles[i], saveBuf, offset);
        }
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 40; j++) {
                offset = this.writeBytes(this.stageTiles[i][j], saveBuf, offset);
            }
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                offset = this.writeBytes(this.codexEntries[i][j], saveBuf, offset);
            }
        }
        offset = this.writeBytes(this.player.questProgress, saveBuf, offset);
        offset = this.writeInt(this.menu.score, saveBuf, offset);
        offset = this.writeInt(this.bonus2, saveBuf, offset);
        offset = this.writeInts(this.player.playerPos, saveBuf, offset);
        for (int i = 0; i < 100; i++) {
            offset = this.writeShorts(this.collision[i], saveBuf, offset);
        }
        offset = this.writeInt(this.fadeTimer, saveBuf, offset);
        for (int i = 0; i < this.menu.mapCount; i++) {
            for (int j = 0; j < 20; j++) {
                offset = this.writeBytes(this.animFrames[i][j], saveBuf, offset);
            }
        }
        offset = this.writeInt(this.farm.progress, saveBuf, offset);
        offset = this.writeInt(this.farm.reputation, saveBuf, offset);
        offset = this.writeInt(this.farm.level, saveBuf, offset);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                offset = this.writeBytes(this.farm.slots[i][j], saveBuf, offset);
            }
        }
        offset = this.writeBytes(this.dataD, saveBuf, offset);
        offset = this.writeInts(checkCodes, saveBuf, offset);

        try {
            // The load always reads record 1, so a store that already has records is deleted and
            // re-created. That way the one record added here is the first record of a fresh store.
            RecordStore rs = RecordStore.openRecordStore("TF2_Save" + String.valueOf(this.slot), true);
            if (rs.getNumRecords() >= 1) {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore("TF2_Save" + String.valueOf(this.slot));
                rs = RecordStore.openRecordStore("TF2_Save" + String.valueOf(this.slot), true);
            }
            rs.addRecord(saveBuf, 0, saveBuf.length);
            rs.setRecord(1, saveBuf, 0, saveBuf.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            if (notifyUser) {
                this.showNotice("储存失败", 0);
            }
            return;
        }

        if (notifyUser) {
            this.showNotice((this.slot + 1) + "号位储存成功", 0);
        }
    }

    // ================================================================
    // Load from the record store of the given slot
    // ================================================================

    public void loadFromRecordStore(int slot) {
        byte[] loadBuf;
        try {
            RecordStore rs = RecordStore.openRecordStore("TF2_Save" + String.valueOf(slot), false);
            loadBuf = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
            this.showNotice("读取失败", 0);
            return;
        }

        this.slot = slot;
        int offset = 0;
        // Stays -1 until menu.enterMap applies the saved index after the checksum passes.
        this.counter = -1;

        // Fields are filled in place as they are read, before verification. On a mismatch they
        // keep the file's values. A record shorter than the layout throws out of the array copies,
        // and this method does not catch that.
        offset = this.readBytes(loadBuf, this.flags3, offset);
        offset = this.readBytes(loadBuf, this.modes, offset);
        offset = this.readShorts(loadBuf, this.shortData, offset);
        offset = this.readInts(loadBuf, this.coins, offset);
        // The saved map index is applied through the map manager once the checksum passes
        int savedCounter = this.readInt(loadBuf, offset);
        offset += 4;
        this.day = this.readInt(loadBuf, offset);
        offset += 4;
        this.frameTimer = this.readInt(loadBuf, offset);
        offset += 4;
        offset = this.readBytes(loadBuf, this.dataB, offset);
        this.actionTimer = this.readInt(loadBuf, offset);
        offset += 4;

        for (int i = 0; i < 100; i++) {
            offset = this.readShorts(loadBuf, this.itemTable2[i], offset);
        }
        for (int i = 0; i < this.menu.mapCount; i++) {
            for (int j = 0; j < 20; j++) {
                offset = this.readBytes(loadBuf, this.cellData[i][j], offset);
            }
        }
        for (int i = 0; i < this.menu.mapCount; i++) {
            for (int j = 0; j < 20; j++) {
                offset = this.readBytes(loadBuf, this.menu.maps[i][j], offset);
            }
        }
        this.player.tileRow = this.readInt(loadBuf, offset);
        offset += 4;
        this.player.tileCol = this.readInt(loadBuf, offset);
        offset += 4;
        this.player.facing = this.readInt(loadBuf, offset);
        offset += 4;
        offset = this.readBytes(loadBuf, this.player.skillLevels, offset);
        for (int i = 0; i < this.battle.unitCount; i++) {
            offset = this.readBytes(loadBuf, this.battle.units[i], offset);
        }

        this.farm.selected = this.readInt(loadBuf, offset);
        offset += 4;
        // A single byte, matching writeByte in the save.
        this.farm.count = loadBuf[offset];
        offset++;
        for (int i = 0; i < 15; i++) {
            offset = this.readInts(loadBuf, this.farm.members[i], offset);
        }
        offset = this.readBytes(loadBuf, this.saveData, offset);
        for (int i = 0; i < 72; i++) {
            offset = this.readBytes(loadBuf, this.boardTiles[i], offset);
        }
        for (int i = 0; i < 41; i++) {
            offset = this.readBytes(loadBuf, this.deckTiles[i], offset);
        }
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 40; j++) {
                offset = this.readBytes(loadBuf, this.stageTiles[i][j], offset);
            }
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                offset = this.readBytes(loadBuf, this.codexEntries[i][j], offset);
            }
        }

        offset = this.readBytes(loadBuf, this.player.questProgress, offset);
        this.menu.score = this.readInt(loadBuf, offset);
        offset += 4;
        this.bonus2 = this.readInt(loadBuf, offset);
        offset += 4;
        // The save writes all of playerPos with writeInts, and the size sum allows 8 bytes, so
        // playerPos has exactly two entries here.
        this.player.playerPos[0] = this.readInt(loadBuf, offset);
        offset += 4;
        this.player.playerPos[1] = this.readInt(loadBuf, offset);
        offset += 4;

        for (int i = 0; i < 100; i++) {
            offset = this.readShorts(loadBuf, this.collision[i], offset);
        }
        this.fadeTimer = this.readInt(loadBuf, offset);
        offset += 4;
        for (int i = 0; i < this.menu.mapCount; i++) {
            for (int j = 0; j < 20; j++) {
                offset = this.readBytes(loadBuf, this.animFrames[i][j], offset);
            }
        }

        this.farm.progress = this.readInt(loadBuf, offset);
        offset += 4;
        this.farm.reputation = this.readInt(loadBuf, offset);
        offset += 4;
        this.farm.level = this.readInt(loadBuf, offset);
        offset += 4;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                offset = this.readBytes(loadBuf, this.farm.slots[i][j], offset);
            }
        }

        offset = this.readBytes(loadBuf, this.dataD, offset);
        int[] checkCodes = new int[22];
        for (int i = 0; i < 22; i++) {
            checkCodes[i] = this.readInt(loadBuf, offset);
            offset += 4;
        }
        // Reverses the multipliers used when saving. The comparison below passes only if every
        // stored byte was an exact multiple that divides back to the loaded value.
        checkCodes[0] /= 21;
        checkCodes[1] /= 7;
        checkCodes[2] /= 73;
        checkCodes[3] /= 219;
        checkCodes[4] /= 17;
        checkCodes[5] /= 7;
        checkCodes[6] /= 11;
        checkCodes[7] /= 13;
        checkCodes[8] /= 71;
        checkCodes[9] /= 3;
        checkCodes[10] /= 14;
        checkCodes[11] /= 12;
        checkCodes[12] /= 14;
        checkCodes[13] /= 21;
        checkCodes[14] /= 5;
        checkCodes[15] /= 9;
        checkCodes[16] /= 7;
        checkCodes[17] /= 713;
        checkCodes[18] /= 21;
        checkCodes[19] /= 4;
        checkCodes[20] /= 6;
        checkCodes[21] /= 34;

        // Verify the checksums against the loaded coins and quest progress
        if (this.extractByte(this.coins[4], 2) == checkCodes[0] && this.extractByte(this.coins[0], 0) == checkCodes[1]
                && this.extractByte(this.coins[3], 0) == checkCodes[2] && this.player.questProgress[0] == checkCodes[3]
                && this.extractByte(this.coins[0], 0) == checkCodes[4] && this.extractByte(this.coins[3], 3) == checkCodes[5]
                && this.extractByte(this.coins[2], 1) == checkCodes[6] && this.extractByte(this.coins[1], 1) == checkCodes[7]
                && this.extractByte(this.coins[4], 3) == checkCodes[8] && this.extractByte(this.coins[0], 1) == checkCodes[9]
                && this.extractByte(this.coins[3], 2) == checkCodes[10] && this.extractByte(this.coins[1], 3) == checkCodes[11]
                && this.extractByte(this.coins[4], 1) == checkCodes[12] && this.extractByte(this.coins[2], 2) == checkCodes[13]
                && this.extractByte(this.coins[1], 0) == checkCodes[14] && this.extractByte(this.coins[4], 0) == checkCodes[15]
                && this.extractByte(this.coins[1], 2) == checkCodes[16] && this.player.questProgress[0] == checkCodes[17]
                && this.extractByte(this.coins[3], 1) == checkCodes[18] && this.extractByte(this.coins[2], 0) == checkCodes[19]
                && this.extractByte(this.coins[0], 2) == checkCodes[20] && this.extractByte(this.coins[2], 3) == checkCodes[21]) {
            this.applyMode(this.modes[3]);
            this.updateWeather(this.day, false);
            this.centerView(this.player.tileRow, this.player.tileCol);
            this.offscreenImage = null;
            this.offscreenGraphics = null;
            this.scene.dirty = true;
            this.menu.enterMap(savedCounter);
            this.player.mapIndex = this.counter;
            this.refreshMap = true;
            this.refreshHud = true;
            this.state = 5;
            this.player.walkFrame = 0;
            this.farm.cursor = 0;
            // Rebuilds each active farm member from its type, held in column 5.
            for (int i = 0; i < this.farm.count; i++) {
                this.farm.initMember(this.farm.members[i][5], i);
            }
            // A negative selection means no member is selected, so typeTable is not indexed.
            if (this.farm.selected >= 0) {
                this.farm.currentValue = this.farm.typeTable[this.farm.members[this.farm.selected][5]][2];
            }
            this.showNotice("读取完毕", 0);
            return;
        }
        this.showNotice("储存文件错误.", 1);
    }

    // Always accepts the given name.
    static boolean isValid(String s) {
        return true;
    }

    /**
     * Each reader and writer returns the offset just past what it handled, so calls chain. A
     * destination or source that runs past either array throws an out-of-bounds exception.
     */
    public int readBytes(byte[] src, byte[] dest, int offset) {
        System.arraycopy(src, offset, dest, 0, dest.length);
        return offset + dest.length;
    }

    public int readShorts(byte[] src, short[] dest, int offset) {
        for (int i = 0; i < dest.length; i++) {
            dest[i] = readShort(src, offset);
            offset += 2;
        }
        return offset;
    }

    public int readInts(byte[] src, int[] dest, int offset) {
        for (int i = 0; i < dest.length; i++) {
            dest[i] = readInt(src, offset);
            offset += 4;
        }
        return offset;
    }

    public int writeByte(byte value, byte[] dest, int offset) {
        dest[offset] = value;
        offset++;
        return offset;
    }

    public int writeInt(int value, byte[] dest, int offset) {
        putInt(dest, value, offset);
        offset += 4;
        return offset;
    }

    public int writeBytes(byte[] src, byte[] dest, int offset) {
        System.arraycopy(src, 0, dest, offset, src.length);
        return offset + src.length;
    }

    public int writeShorts(short[] src, byte[] dest, int offset) {
        for (int i = 0; i < src.length; i++) {
            putShort(dest, src[i], offset);
            offset += 2;
        }
        return offset;
    }

    public int writeInts(int[] src, byte[] dest, int offset) {
        for (int i = 0; i < src.length; i++) {
            putInt(dest, src[i], offset);
            offset += 4;
        }
        return offset;
    }

    // RC4 key schedule
    private void rc4Init(byte[] key) {
        // key must be non-empty, because an empty key makes i % key.length divide by zero.
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // + binds tighter than &, so the mask applies to the whole sum. Signed state bytes
            // still give the right index in 0..255.
            j = j + rc4State[i] + key[i % key.length] & 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                // Walks the bytes from last to first. * binds tighter than ^, and bytes are
                // sign-extended, so bytes of 0x80 and above flip the high bits of the hash.
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    public static long currentTime() {
        // Until incrementInitCount has run at least once, these helpers return 0 or null instead
        // of touching the platform.
        if (initCount >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream getResource(Class type, String name) {
        if (initCount >= 1) {
            if (type != null) {
                return type.getResourceAsStream(name);
            }
            // Without a class, lookup goes through String's class. A name without a leading slash
            // would resolve relative to String's package, so the slash makes it absolute.
            if (!name.startsWith("/")) {
                name = new StringBuffer().append("/").append(name).toString();
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    // Each char is decremented and XORed with its position
    private String decodeString(String s) {
        char[] cs = new char[s.length()];
        s.getChars(0, s.length(), cs, 0);
        int key = 0;
        for (int i = 0; i < cs.length; i++) {
            cs[i] = (char) (cs[i] - 1 ^ key++);
        }
        return new String(cs);
    }

    // RC4 keystream XOR of length bytes from src into dest
    private void rc4Crypt(byte[] src, int srcOffset, byte[] dest, int destOffset, int length) {
        // Resumes from the saved indices, so successive calls continue one keystream. rc4Init must
        // run first.
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < length; k++) {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
            // The index sum is masked after adding, which keeps negative state bytes in range.
            dest[destOffset + k] = (byte) (src[srcOffset + k] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
        }
        rc4I = i;
        rc4J = j;
    }

    // SHA-1 initial state
    private final void shaReset() {
        // Standard SHA-1 starting values. This reset must run before shaUpdate, because the buffer
        // and word array are only created here.
        shaH0 = 1732584193;
        shaH1 = -271733879;
        shaH2 = -1732584194;
        shaH3 = 271733878;
        shaH4 = 0;
        shaBitCount = 0L;
        shaBufferLength = 0;
        shaH4 = -1009589776;
        shaBuffer = new byte[64];
        shaWords = new int[80];
    }

    private static void putIntBE(byte[] dest, int offset, int value) {
        dest[offset] = (byte) (value >>> 24);
        dest[offset + 1] = (byte) (value >>> 16);
        dest[offset + 2] = (byte) (value >>> 8);
        dest[offset + 3] = (byte) value;
    }

    // Processes one 64-byte SHA-1 block
    private void shaProcessBlock(byte[] block, int offset) {
        int[] w = shaWords;
        int t = 0;
        while (t < 16) {
            // The first byte needs no mask, because shifting it left by 24 discards its
            // sign-extension bits.
            w[t] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8
                    | block[offset + 3] & 0xff;
            t++;
            offset += 4;
        }
        for (int n = 16; n < 80; n++) {
            // Expands the 16 message words to 80, each rotated left by one bit.
            int x = w[n - 3] ^ w[n - 8] ^ w[n - 14] ^ w[n - 16];
            w[n] = x << 1 | x >>> 31;
        }
        int a = shaH0;
        int b = shaH1;
        int c = shaH2;
        int d = shaH3;
        int e = shaH4;
        int round;
        for (round = 0; round < 20; round++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[round] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; round < 40; round++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[round] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; round < 60; round++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[round] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; round < 80; round++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[round] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        shaH0 += a;
        shaH1 += b;
        shaH2 += c;
        shaH3 += d;
        shaH4 += e;
        // Counts only whole blocks. shaFinish adds the buffered bytes itself, so a digest is never
        // counted twice.
        shaBitCount += 512L;
    }

    // Pads the pending data and writes the 20-byte digest
    private final void shaFinish(byte[] dest, int offset) {
        byte[] buffer = shaBuffer;
        if (buffer != null) {
            int pos = shaBufferLength;
            // Bit length of all input, for example 2 full blocks plus 10 buffered bytes gives 1024
            // + 80 = 1104.
            long bitLength = shaBitCount + (pos << 3);
            buffer[pos++] = (byte) -128;
            // When fewer than 8 bytes remain after the 0x80 marker, the length cannot fit in this
            // block. Zero-filling and processing an extra block is needed here, for example when
            // 60 bytes are buffered.
            if (pos > 56) {
                while (pos < 64) {
                    buffer[pos++] = (byte) 0;
                }
                shaProcessBlock(buffer, 0);
                pos = 0;
            }
            while (pos < 56) {
                buffer[pos++] = (byte) 0;
            }
            // The 64-bit length goes big-endian into the last 8 bytes of the final block.
            putIntBE(buffer, 56, (int) (bitLength >> 32));
            putIntBE(buffer, 60, (int) bitLength);
            shaProcessBlock(buffer, 0);
            // Dropping the buffers makes a second shaFinish return the same digest without padding
            // again. It also means shaUpdate needs a new shaReset after this.
            shaBuffer = null;
            shaWords = null;
        }
        putIntBE(dest, offset, shaH0);
        putIntBE(dest, offset + 4, shaH1);
        putIntBE(dest, offset + 8, shaH2);
        putIntBE(dest, offset + 12, shaH3);
        putIntBE(dest, offset + 16, shaH4);
    }

    private final byte[] shaDigest() {
        byte[] digest = new byte[20];
        shaFinish(digest, 0);
        return digest;
    }

    private final void shaUpdate(byte[] data, int offset, int length) {
        // A partial block is topped up and processed first. If the input cannot fill it, control
        // falls through and the input is just appended.
        if (shaBufferLength > 0) {
            int free = 64 - shaBufferLength;
            if (length >= free) {
                System.arraycopy(data, offset, shaBuffer, shaBufferLength, free);
                shaProcessBlock(shaBuffer, 0);
                shaBufferLength = 0;
                offset += free;
                length -= free;
            }
        }
        // Whole blocks are hashed straight from the caller's array, without copying.
        for (; length >= 64; length -= 64) {
            shaProcessBlock(data, offset);
            offset += 64;
        }
        System.arraycopy(data, offset, shaBuffer, shaBufferLength, length);
        shaBufferLength += length;
    }

    public static Displayable getCurrentDisplayable() {
        // Returns null when nothing is shown, or before incrementInitCount has run.
        return Display.getDisplay(midlet).getCurrent() == null ? null
                : initCount < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void incrementInitCount() {
        initCount++;
    }
}
