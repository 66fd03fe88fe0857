package com.dalvinia.net.http;

/*
 * Stand-in for the HTTP library's response.
 */

public class HttpResponse extends HttpMessage {
	public HttpResponse(StatusLine status_line, HeaderSet headers, MessageBody body) {
		super(headers, body);
		_status_line = status_line;
	}

	public StatusLine getStatusLine() {
		// a copy, so a caller that changes it leaves the recorded response as it was
		return _status_line.copy();
	}

	@Override
	protected String getStartLine() {
		return _status_line.toString();
	}

	private final StatusLine _status_line;
}
