package com.dalvinia.net.http;

/*
 * Stand-in for the HTTP library's transaction: a request, its response, whether it went over
 * TLS, and a title.
 */

public class HttpTransaction {
	public HttpTransaction() {
	}

	public HttpTransaction(HttpRequest request, HttpResponse response, boolean secure) {
		_request = request;
		_response = response;
		_secure = secure;
	}

	public HttpRequest getRequest() {
		return _request;
	}

	public void setRequest(HttpRequest request) {
		_request = request;
	}

	public HttpResponse getResponse() {
		return _response;
	}

	public void setResponse(HttpResponse response) {
		_response = response;
	}

	public boolean isSecure() {
		return _secure;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	private HttpRequest _request;
	private HttpResponse _response;
	private boolean _secure;
	private String _title;
}
