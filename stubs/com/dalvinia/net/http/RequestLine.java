package com.dalvinia.net.http;

/*
 * Stand-in for the HTTP library's request line. The URL string is the path and query (or the
 * authority of a CONNECT); an absolute URL's scheme is kept apart.
 */

public class RequestLine {
	public RequestLine(HttpRequestMethod method, String url_string, HttpVersion version, String scheme) {
		_method = method;
		_url_string = url_string;
		_version = version;
		_scheme = scheme;
	}

	public HttpRequestMethod getMethod() {
		return _method;
	}

	public String getUrlString() {
		return _url_string;
	}

	/** "http" or "https" when the request named an absolute URL, else null. */
	public String getScheme() {
		return _scheme;
	}

	@Override
	public String toString() {
		return _method + " " + _url_string + " " + _version;
	}

	private final HttpRequestMethod _method;
	private final String _url_string;
	private final HttpVersion _version;
	private final String _scheme;
}
