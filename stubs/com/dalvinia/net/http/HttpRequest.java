package com.dalvinia.net.http;

/*
 * Stand-in for the HTTP library's request.
 */

public class HttpRequest extends HttpMessage {
	public HttpRequest(RequestLine request_line, HeaderSet headers, MessageBody body) {
		super(headers, body);
		_request_line = request_line;
	}

	public RequestLine getRequestLine() {
		return _request_line;
	}

	/** The scheme for secure, the Host header and the URL string, e.g. "https://host/path?q". */
	public String getFullURL(boolean secure) {
		return (secure ? "https://" : "http://") + getHeaders().getHeaderValueByID(HeaderID.HOST) + _request_line.getUrlString();
	}

	@Override
	protected String getStartLine() {
		return _request_line.toString();
	}

	private final RequestLine _request_line;
}
