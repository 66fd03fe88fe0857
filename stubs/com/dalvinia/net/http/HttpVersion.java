package com.dalvinia.net.http;

/*
 * Stand-in for the HTTP library's protocol versions.
 */

public enum HttpVersion {
	V10("HTTP/1.0"),
	V11("HTTP/1.1");

	HttpVersion(String text) {
		_text = text;
	}

	public static HttpVersion parse(String text) {
		return V10._text.equals(text) ? V10 : V11;
	}

	@Override
	public String toString() {
		return _text;
	}

	private final String _text;
}
