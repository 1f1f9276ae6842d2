/*
 * Fixed-size byte array with a movable read cursor for parsing big-endian fields: each read call
 * decodes from position and then moves it past the field, while clear only resets the cursor and
 * keeps the bytes.
 */
package com.akamai.media.decoder;

import java.nio.ByteBuffer;

public class ExtractorByteBuffer {

	private byte[] _data = null;
	public int position = 0;

	public ExtractorByteBuffer(int size) {
		_data = new byte[size];
	}
	
	public byte[] getData() {
		return _data;
	}
	
	public int length() {
		return _data.length;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void skip(int bytes) {
		position += bytes;
	}

	public void rewind(int bytes) {
		position -= bytes;
	}

	public long getAvailableByteCount() {
		return _data.length - position;
	}

	/**
	 * Copies in starting at position but leaves position where it was, so the next read starts at
	 * the first copied byte.
	 */
	public void put(byte[] buffer, int offset, int count) {
		System.arraycopy(buffer, offset, _data, position, count);
	}

	public int readBytes(byte[] bufferOut, int offset, int length) {
		// Clamps to the bytes left, so asking for 100 with 30 remaining copies and returns 30.
		int len = Math.min(length, _data.length - position);
		System.arraycopy(_data, position, bufferOut, offset, len);
		position += len;
		return len;
	}

	public int readBytes(ByteBuffer bufferOut, int length) {
		int len = Math.min(length, _data.length - position);
		bufferOut.put(_data, position, len);
		position += len;
		return len;
	}
	
	public int readUnsignedByte() {
		int result = shiftIntoInt(_data, position, 1);
		position += 1;
		return result;
	}

	public int readUnsignedShort() {
		int result = shiftIntoInt(_data, position, 2);
		position += 2;
		return result;
	}

	public long readUnsignedInt() {
		long result = shiftIntoLong(_data, position, 4);
		position += 4;
		return result;
	}
	
	public int readInt() {
		int result = shiftIntoInt(_data, position, 4);
		position += 4;
		return result;
	}
	
	public long readLong() {
		long result = shiftIntoLong(_data, position, 8);
		position += 8;
		return result;
	}
	
	/**
	 * Decodes only the two high bytes, the integer part, yet advances by four, dropping the
	 * fraction; bytes 00 02 80 00 give 2.
	 */
	public int readUnsignedFixedPoint1616() {
		int result = shiftIntoInt(_data, position, 2);
		position += 4;
		return result;
	}

	public int readUnsignedIntToInt() {
		int result = shiftIntoInt(_data, position, 4);
		position += 4;
		// Position has already advanced when this throws, so the four bytes are consumed either
		// way.
		if (result < 0) {
			throw new IllegalArgumentException("Top bit not zero: " + result);
		}
		return result;
	}

	public long readUnsignedLongToLong() {
		long result = shiftIntoLong(_data, position, 8);
		position += 8;
		if (result < 0) {
			throw new IllegalArgumentException("Top bit not zero: " + result);
		}
		return result;
	}

	private static int shiftIntoInt(byte[] buffer, int offset, int numBytes) {
		// Each step shifts left one byte and ORs in the next, masked with 0xFF so negative bytes
		// are not sign-extended; bytes 01 02 give 258.
		int result = buffer[offset] & 0xFF;
		for (int i = offset + 1; i < offset + numBytes; i++) {
			result <<= 8;
			result |= buffer[i] & 0xFF;
		}
		return result;
	}

	private static long shiftIntoLong(byte[] buffer, int offset, int numBytes) {
		long result = buffer[offset] & 0xFF;
		for (int i = offset + 1; i < offset + numBytes; i++) {
			result <<= 8;
			result |= buffer[i] & 0xFF;
		}
		return result;
	}
	
	public void clear() {
		position = 0;
	}
}
