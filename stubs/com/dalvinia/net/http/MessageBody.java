package com.dalvinia.net.http;

/*
 * Stand-in for the HTTP library's message body: the entity bytes, already de-chunked.
 */

public class MessageBody {
	public MessageBody(byte[] bytes) {
		_bytes = bytes;
	}

	public int getLength() {
		return _bytes == null ? 0 : _bytes.length;
	}

	/** The bytes themselves, not a copy; may be null. */
	public byte[] peekBytes() {
		return _bytes;
	}

	private final byte[] _bytes;
}
