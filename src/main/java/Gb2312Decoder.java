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
		new DataInputStream(is).readFully(gb2uTable);
		is.close();
	}
	/**
	 * 在InputStream读取的byte数据转换成UTF-8编码的字符串输出
	 */
	public String decode(byte[] data) throws UnsupportedEncodingException{
		// Output never needs more than 1.5 bytes per input byte, plus slack, since two GB bytes
		// become three UTF-8 bytes.
		outputBuffer = new byte[data.length+(data.length/2)+3];
		outputLength = 0;
		int index = 0, r, c, offset, unicode;
		
		while (index < data.length) {
			if (data[index] >= 0) {
				writeUtf8Char((int) data[index++]);
				continue;
			}
			// A lead byte below 0 consumes two bytes; a truncated final byte makes the next read
			// throw.
			r = 256 + data[index++];
			c = 256 + data[index++];
			
			r = r- 0xa0 - 1;
			c = c- 0xa0 - 1;

			// Rows 0 to 8 are symbol rows in the table; rows 9 to 14 have no entries and emit
			// U+0000.
			if (r < 9){	//非汉字符號
				// Each table entry is two big-endian bytes, indexed by row*94+column.
				offset = ((r*0x5e+c)<<1);
				unicode = (unsignedByte(gb2uTable[offset])<<8) | unsignedByte(gb2uTable[offset+1]);
				writeUtf8Char(unicode);
			}else if(r >= 9 && r <= 0xe){
				writeUtf8Char(0);
			}else if(r>0xe){
				// The table omits the six empty rows, so later rows shift down by 6 to index it.
				r = r-6;
				offset = ((r*0x5e+c)<<1);
				unicode = (unsignedByte(gb2uTable[offset])<<8) | unsignedByte(gb2uTable[offset+1]);
				writeUtf8Char(unicode);
			}else{
				writeUtf8Char(0);
			}
		}
		
		return new String(outputBuffer, 0, outputLength, "UTF-8");
	}
	
	private void writeUtf8Char(int unicode){
		//代码转换成UTF-8
		if(unicode<=0x7f) {
			outputBuffer[outputLength++] = (byte)unicode;
		}else if(unicode>=0x80 && unicode<=0x7ff){
			byte _1 = (byte)(0xc0 | (unicode >> 6));
			byte _2 = (byte)(0x80 | (unicode & 0x3f));
			outputBuffer[outputLength++] = _1;
			outputBuffer[outputLength++] = _2;
		}else if(unicode>=0x800 && unicode<=0xFFFF) {
			byte _1 = (byte)(0xe0 | (unicode >> 12));
			byte _2 = (byte)(0x80 | ((unicode >> 6) & 0x3f));
			byte _3 = (byte)(0x80 | (unicode & 0x3f));
			outputBuffer[outputLength++] = _1;
			outputBuffer[outputLength++] = _2;
			outputBuffer[outputLength++] = _3;
		}else if(unicode>=0x10000 && unicode<=0x1fffff) {
			// Code points of 0x10000 or above never arise from the two-byte table lookups above.
			byte _1 = (byte)(0x1e | (unicode >> 18));
			byte _2 = (byte)(0x80 | ((unicode >> 12) & 0x3f));
			byte _3 = (byte)(0x80 | ((unicode >> 6) & 0x3f));
			byte _4 = (byte)(0x80 | (unicode & 0x3f));
			outputBuffer[outputLength++] = _1;
			outputBuffer[outputLength++] = _2;
			outputBuffer[outputLength++] = _3;
			outputBuffer[outputLength++] = _4;
		}else if(unicode>=0x200000 && unicode<=0x3ffffff) {
			byte _1 = (byte)(0x3e | (unicode >> 24));
			byte _2 = (byte)(0x80 | ((unicode >> 18) & 0x3f));
			byte _3 = (byte)(0x80 | ((unicode >> 12) & 0x3f));
			byte _4 = (byte)(0x80 | ((unicode >> 6) & 0x3f));
			byte _5 = (byte)(0x80 | (unicode & 0x3f));
			outputBuffer[outputLength++] = _1;
			outputBuffer[outputLength++] = _2;
			outputBuffer[outputLength++] = _3;
			outputBuffer[outputLength++] = _4;
			outputBuffer[outputLength++] = _5;
		}else if(unicode>=0x4000000 && unicode<=0x7fffffff) {
			byte _1 = (byte)(0x7e | (unicode >> 30));
			byte _2 = (byte)(0x80 | ((unicode >> 24) & 0x3f));
			byte _3 = (byte)(0x80 | ((unicode >> 18) & 0x3f));
			byte _4 = (byte)(0x80 | ((unicode >> 12) & 0x3f));
			byte _5 = (byte)(0x80 | ((unicode >> 6) & 0x3f));
			byte _6 = (byte)(0x80 | (unicode & 0x3f));
			outputBuffer[outputLength++] = _1;
			outputBuffer[outputLength++] = _2;
			outputBuffer[outputLength++] = _3;
			outputBuffer[outputLength++] = _4;
			outputBuffer[outputLength++] = _5;
			outputBuffer[outputLength++] = _6;
		}
	}
	private int unsignedByte(byte b) {
		if (b < 0) {
			return 256 + b;
		} else {
			return b;
		}
	}
}
