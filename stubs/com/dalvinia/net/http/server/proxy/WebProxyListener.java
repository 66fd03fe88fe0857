package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;

/*
 * Stand-in for the proxy library's proxy listener: told of each request answered to the browser.
 */

public interface WebProxyListener {
	void transactionCompleted(HttpRequest request, HttpResponse response);
}
