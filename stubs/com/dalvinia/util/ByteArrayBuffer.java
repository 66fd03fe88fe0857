package com.dalvinia.util;

/*
 * Stand-in for the application's byte buffer: a byte array and the length of its data.
 */

public class ByteArrayBuffer {
	public ByteArrayBuffer(byte[] data, int length) {
		_data = data;
		_length = length;
	}

	/** The backing array itself, not a copy; only the first getDataLength() bytes are data. */
	public byte[] peekByteArray() {
		return _data;
	}

	public int getDataLength() {
		return _length;
	}

	private final byte[] _data;
	private final int _length;
}
