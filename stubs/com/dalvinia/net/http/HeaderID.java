package com.dalvinia.net.http;

/*
 * Stand-in for the HTTP library's header identifiers: the well-known header names.
 */

public enum HeaderID {
	HOST("Host"),
	CONTENT_TYPE("Content-Type"),
	CONTENT_LENGTH("Content-Length"),
	CONTENT_ENCODING("Content-Encoding"),
	TRANSFER_ENCODING("Transfer-Encoding"),
	CONNECTION("Connection"),
	WWW_AUTHENTICATE("WWW-Authenticate"),
	CACHE_CONTROL("Cache-Control"),
	EXPIRES("Expires");

	HeaderID(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	private final String _name;
}
