package com.dalvinia.net.http;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the HTTP library's header set: an ordered list of headers, names matched without
 * case.
 */

public class HeaderSet {
	public HeaderSet(Header[] headers) {
		_headers = headers;
	}

	/** A copy of original without the headers at the indices in remove, then the headers in add. */
	public static HeaderSet createHeaderSet(HeaderSet original, List<Header> add, List<Integer> remove) {
		List<Header> headers = new ArrayList<Header>();
		for (int i = 0; i < original._headers.length; i++) {
			if (!remove.contains(i)) {
				headers.add(original._headers[i]);
			}
		}
		headers.addAll(add);
		return new HeaderSet(headers.toArray(new Header[headers.size()]));
	}

	public int getNumberHeaders() {
		return _headers.length;
	}

	public Header getHeader(int index) {
		return _headers[index];
	}

	public String getHeaderName(int index) {
		return _headers[index].getName();
	}

	/** Index of the first header with that name, or -1. */
	public int findHeaderByID(HeaderID id) {
		for (int i = 0; i < _headers.length; i++) {
			if (_headers[i].getName().equalsIgnoreCase(id.getName())) {
				return i;
			}
		}
		return -1;
	}

	/** Value of the first header with that name, or null. */
	public String getHeaderValueByID(HeaderID id) {
		int index = findHeaderByID(id);
		return index < 0 ? null : _headers[index].getValue();
	}

	private final Header[] _headers;
}
