package com.gardelin.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class DataUtil {

	/** Skips the binary header section of the stream. */
	public static void skipHeader(DataInputStream resourceStream) throws IOException {
		// Six fixed bytes, then a one-byte length; a zero or negative length means no extra bytes.
		resourceStream.skip(6);
		byte size;
		if ((size = resourceStream.readByte()) <= 0) {
			return;
		}
		resourceStream.skip(size);
	}
	
	/**
	 * Reads an integer stored as four bytes inside {@code table}.
	 * 
	 * @param table hash table holding byte arrays
	 * @param key key whose value is a 4-byte array
	 * @return the integer value or 0 when missing
	 */
	public static int readIntValue(Hashtable table, Integer key) {
		Object value;
		if ((value = table.get(key)) == null) {
			return 0;
		}
		byte[] raw = (byte[]) value;
		// Little-endian: bytes {1, 0, 0, 0} give 1 and {0, 1, 0, 0} give 256. The array needs at
		// least four bytes.
		return (raw[0] & 0xFF) | ((raw[1] & 0xFF) << 8) | ((raw[2] & 0xFF) << 16) | ((raw[3] & 0xFF) << 24);
	}
	
	public void readData(DataInputStream stream) {
	}

}
