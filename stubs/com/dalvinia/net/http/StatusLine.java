package com.dalvinia.net.http;

/*
 * Stand-in for the HTTP library's response status line.
 */

public class StatusLine {
	public static StatusLine createStatusLine(HttpVersion version, int code, String reason) {
		StatusLine line = new StatusLine();
		line._version = version;
		line._code = code;
		line._reason = reason;
		return line;
	}

	public int getStatusCode() {
		return _code;
	}

	@Override
	public String toString() {
		return _version + " " + _code + " " + _reason;
	}

	private HttpVersion _version;
	private int _code;
	private String _reason;
}
