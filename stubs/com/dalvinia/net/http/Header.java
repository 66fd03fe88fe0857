package com.dalvinia.net.http;

/*
 * Stand-in for the HTTP library's header: one name and its value.
 */

public class Header {
	public Header(String name, String value) {
		_name = name;
		_value = value;
	}

	public Header(HeaderID id, String value) {
		this(id.getName(), value);
	}

	public String getName() {
		return _name;
	}

	public String getValue() {
		return _value;
	}

	private final String _name;
	private final String _value;
}
