package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;

/*
 * Stand-in for the proxy library's no-op proxy listener.
 */

public class EmptyWebProxyListener implements WebProxyListener {
	public void transactionCompleted(HttpRequest request, HttpResponse response) {
	}
}
