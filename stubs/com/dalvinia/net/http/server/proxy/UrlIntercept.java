package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;

/*
 * Stand-in for the proxy library's URL intercept: answers requests for one full URL with a fixed
 * response, at most count times.
 */

public class UrlIntercept implements ProxyIntercept {
	public UrlIntercept(String full_url, HttpResponse response, int count) {
		_full_url = full_url;
		_response = response;
		_count = count;
	}

	public synchronized HttpResponse getResponse(HttpRequest request, boolean secure) {
		if(_count <= 0 || !_full_url.equals(request.getFullURL(secure))) {
			return null;
		}
		_count--;
		return _response;
	}

	public synchronized boolean isValid() {
		return _count > 0;
	}

	private final String _full_url;
	private final HttpResponse _response;
	private int _count;
}
