/*
 * Converts GB2312 bytes into a Java String by looking up each two-byte character in a big-endian
 * Unicode table, writing UTF-8 into an instance buffer, then decoding that buffer. The constructor
 * must finish loading the table before decode is used. Each decode call resets the buffer and
 * length that writeUtf8Char appends to.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class Gb2312Decoder {
	private byte[] gb2uTable;
	private byte[] outputBuffer;
	private int outputLength;
	public Gb2312Decoder () throws IOException {
		gb2uTable = new byte[0x3b7c];
		InputStream is = GameCanvas.getResource (this.getClass(), "/Data/gb2u.dat");
		// readFully either fills the whole table or throws, so a short resource makes construction
		// fail instead of leaving zeros in the table.
		new DataInputStream(is).readFully(gb2uTable);
		is.close();
	}
	/**
	 * 在InputStream读取的byte数据转换成UTF-8编码的字符串输出
	 */
	public String decode(byte[] data) throws UnsupportedEncodingException{
		// Worst case sizing: a single byte gives one output byte and a two-byte pair at most
		// three, so 1.5 times the input is enough. For example, 4 input bytes get 4+2+3=9 slots,
		// and two pairs need 6.
		outputBuffer = new byte[data.length+(data.length/2)+3];
		outputLength = 0;
		int index = 0, row, column, offset, unicode;
		
		while (index < data.length) {
			if (data[index] >= 0) {
				writeUtf8Char(data[index++]);
				continue;
			}
			// Adding 256 turns the negative signed bytes into 128..255; subtracting 0xA1 then
			// gives a zero-based row and column.
			row = 256 + data[index++];
			column = 256 + data[index++];
			
			row = row- 0xa0 - 1;
			column = column- 0xa0 - 1;

			// Rows 9 to 14 have no table entries and produce a zero character. Later rows shift
			// down by six so the table has no gap: lead 0xB0 gives row 15, shifted to 9, and
			// offset (9*94+column)*2.
			if (row < 9){	//非汉字符號
				offset = ((row*0x5e+column)<<1);
				unicode = (unsignedByte(gb2uTable[offset])<<8) | unsignedByte(gb2uTable[offset+1]);
				writeUtf8Char(unicode);
			}else if(row >= 9 && row <= 0xe){
				writeUtf8Char(0);
			}else if(row>0xe){
				row = row-6;
				offset = ((row*0x5e+column)<<1);
				unicode = (unsignedByte(gb2uTable[offset])<<8) | unsignedByte(gb2uTable[offset+1]);
				writeUtf8Char(unicode);
			}else{
				writeUtf8Char(0);
			}
		}
		
		return new String(outputBuffer, 0, outputLength, "UTF-8");
	}
	
	/**
	 * Table values are 16-bit, so characters from the table reach only the one-, two- and
	 * three-byte branches, which cover up to 0x7F, 0x7FF and 0xFFFF.
	 */
	private void writeUtf8Char(int unicode){
		//代码转换成UTF-8
		if(unicode<=0x7f) {
			outputBuffer[outputLength++] = (byte)unicode;
		}else if(unicode>=0x80 && unicode<=0x7ff){
			outputBuffer[outputLength++] = (byte)(0xc0 | (unicode >> 6));
			outputBuffer[outputLength++] = (byte)(0x80 | (unicode & 0x3f));
		}else if(unicode>=0x800 && unicode<=0xFFFF) {
			outputBuffer[outputLength++] = (byte)(0xe0 | (unicode >> 12));
			outputBuffer[outputLength++] = (byte)(0x80 | ((unicode >> 6) & 0x3f));
			outputBuffer[outputLength++] = (byte)(0x80 | (unicode & 0x3f));
		}else if(unicode>=0x10000 && unicode<=0x1fffff) {
			outputBuffer[outputLength++] = (byte)(0x1e | (unicode >> 18));
			outputBuffer[outputLength++] = (byte)(0x80 | ((unicode >> 12) & 0x3f));
			outputBuffer[outputLength++] = (byte)(0x80 | ((unicode >> 6) & 0x3f));
			outputBuffer[outputLength++] = (byte)(0x80 | (unicode & 0x3f));
		}else if(unicode>=0x200000 && unicode<=0x3ffffff) {
			outputBuffer[outputLength++] = (byte)(0x3e | (unicode >> 24));
			outputBuffer[outputLength++] = (byte)(0x80 | ((unicode >> 18) & 0x3f));
			outputBuffer[outputLength++] = (byte)(0x80 | ((unicode >> 12) & 0x3f));
			outputBuffer[outputLength++] = (byte)(0x80 | ((unicode >> 6) & 0x3f));
			outputBuffer[outputLength++] = (byte)(0x80 | (unicode & 0x3f));
		}else if(unicode>=0x4000000 && unicode<=0x7fffffff) {
			outputBuffer[outputLength++] = (byte)(0x7e | (unicode >> 30));
			outputBuffer[outputLength++] = (byte)(0x80 | ((unicode >> 24) & 0x3f));
			outputBuffer[outputLength++] = (byte)(0x80 | ((unicode >> 18) & 0x3f));
			outputBuffer[outputLength++] = (byte)(0x80 | ((unicode >> 12) & 0x3f));
			outputBuffer[outputLength++] = (byte)(0x80 | ((unicode >> 6) & 0x3f));
			outputBuffer[outputLength++] = (byte)(0x80 | (unicode & 0x3f));
		}
	}
	/**
	 * Maps a signed byte to 0..255; for example, -1 becomes 255.
	 */
	private int unsignedByte(byte b) {
		if (b < 0) {
			return 256 + b;
		} else {
			return b;
		}
	}
}
