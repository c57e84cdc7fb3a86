/*
 * Reads a byte array in order: every read advances position, and seek and skip move it directly.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * Reads a level file: big-endian ints, signed bytes, and strings as an int length plus UTF-8 bytes.
 */
public class LevelReader {
	public byte[] data;
	public int position = 0;

	public LevelReader(byte[] data) {
		this.data = data;
	}

	public int size() {
		return data.length;
	}

	public int readInt() {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// & 0xFF stops sign extension; bytes 00 00 01 02 read as 258.
			value = (value << 8) | (data[position++] & 0xFF);
		}
		return value;
	}

	public byte readByte() {
		return data[position++];
	}

	public String readString() {
		// No bounds check here: a length past the end makes the String constructor throw.
		int length = readInt();
		String text = new String(data, position, length, StandardCharsets.UTF_8);
		position += length;
		return text;
	}

	public void seek(int offset) {
		position = offset;
	}

	public void skip(int count) {
		position += count;
	}
}
