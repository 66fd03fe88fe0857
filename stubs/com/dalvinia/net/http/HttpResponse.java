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
		return _status_line;
	}

	@Override
	protected String getStartLine() {
		return _status_line.toString();
	}

	private final StatusLine _status_line;
}
