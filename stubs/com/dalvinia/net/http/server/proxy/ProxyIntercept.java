package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;

/*
 * Stand-in for the proxy library's intercept: may answer a browser request in place of the
 * origin server.
 */

public interface ProxyIntercept {
	/** The answer to request (secure: it came through the SSL proxy), or null to not answer it. */
	HttpResponse getResponse(HttpRequest request, boolean secure);

	/** False once the intercept will answer nothing more and may be dropped. */
	boolean isValid();
}
