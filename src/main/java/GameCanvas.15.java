import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable, GameConstants {

	int frameCount;
	byte tag;
	String[] labels;

	private static String[] decodedStrings;
	private static byte[] data;

	private int frameDelay;
	private long budget;
	private static long elapsedTime;
	private static MIDlet midlet;
	private Image splashImage;

	private byte cipherMode = 2;
	private final byte[] rc4State = new byte[256];
	private int rc4I;
	private int rc4J;
	private int pendingCount;
	private long blockTime;
	private int blockCount;
	private byte[] block;

	private int[] blockIndex;

	private static int expectedHash2 = 19526;
	private static long expectedHash7 = 11038906;
	private static long expectedHash17 = -613556412;

	public GameCanvas(MIDlet parent, int gameMode) {
		frameDelay = 64;
		budget = 2048L;
		elapsedTime = 0L;
		midlet = parent;

		loadResources();

		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	private static int readInt(byte[] data, int offset) {
		return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16
				| (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
	}

	// Layout: mode byte, 7 header bytes, then the encrypted body whose last 20 bytes are a digest
	// over the header and the rest of the body.
	private byte[] unpack(byte[] key, byte[] data) {
		int length = data.length;

		// 36 is the smallest valid input: 8 header bytes, the 4-byte size and 4-byte flag, and the
		// 20-byte digest.
		if (length < 36 || data[0] != cipherMode) {
			throw new IllegalArgumentException();
		}

		resetSha1();
		updateSha1(data, 1, 7);
		updateSha1(key, 0, key.length);
		initRc4(computeSha1());

		byte[] decrypted = new byte[length - 8];
		rc4Process(data, 8, decrypted, 0, decrypted.length);

		resetSha1();
		updateSha1(data, 0, 8);
		updateSha1(decrypted, 0, decrypted.length - 20);

		byte[] hash = computeSha1();
		for (int i = 0; i < 20; i++) {
			// Decrypted offset length - 28 is decrypted.length - 20, so this compares the last 20
			// bytes of the decrypted body against the digest.
			if (hash[i] != decrypted[(length - 28) + i]) {
				throw new IllegalArgumentException();
			}
		}

		int size = readInt(decrypted, 0);
		int flag = readInt(decrypted, 4);
		byte[] output = new byte[size];

		switch (flag) {
		case -1:
			// Payload runs from offset 8 to the digest, e.g. length 136 gives 100 bytes; a size
			// below length - 36 makes arraycopy throw.
			System.arraycopy(decrypted, 8, output, 0, length - 36);
			return output;
		default:
			throw new IllegalArgumentException();
		}
	}

	private byte[] decryptData() {
		try {
			byte[] key = new byte[16];

			System.arraycopy(decodeText("18847>64").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeText("29df>>c5").getBytes(), 0, key, 8, 8);

			byte[] decrypted = unpack(key, data);
			return decrypted;
		} catch (Exception e) {
			return null;
		}
	}

	private void clearState() {
	}

	private void loadResources() {
		try {
			data = decryptData();

			// Each entry is the decimal text of a big-endian int at offset 4 * idx; a null data
			// array lands in the catch and destroys the midlet.
			for (int i = 0, idx = 0; idx < decodedStrings.length; idx++) {
				decodedStrings[idx] = (new StringBuffer())
						.append("")
						.append((data[i] & 0xFF) << 24
								| (data[i + 1] & 0xFF) << 16
								| (data[i + 2] & 0xFF) << 8 | data[i + 3]
								& 0xFF).toString();
				i += 4;
			}

			// The image starts at offset 80, so the int table read above holds at most 20 entries.
			splashImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			
			if (splashImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Anchor 20 is TOP | LEFT; black copies at four one-pixel offsets outline the white text.
	 */
	private static final void DrawEffect(Graphics g, String s, int i, int y) {
		g.setColor(0);
		g.drawString(s, i, y - 1, 20);
		g.drawString(s, i - 1, y, 20);
		g.drawString(s, i + 1, y, 20);
		g.drawString(s, i, y + 1, 20);
		g.setColor(0xffffff);
		g.drawString(s, i, y, 20);
	}

	public void startGame() throws Exception {
		((Midlet) midlet).pauseGame();
		((Midlet) midlet).resumeGame();
	}

	public void startThread() {
		(new Thread(this)).start();
	}

	public static boolean hashMismatch17() {
		// elapsedTime is reset to 0 by the constructor, so the hash must equal the stored value
		// exactly.
		return expectedHash17 != hashString(decodedStrings[17]) - elapsedTime;
	}

	public static boolean hashMismatch2() {
		return expectedHash2 != hashString(decodedStrings[2]) - elapsedTime;
	}

	public static boolean hashMismatch7() {
		return expectedHash7 != hashString(decodedStrings[7]) - elapsedTime;
	}
}
