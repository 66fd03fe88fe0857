package com.webperfcenter.browser;

import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.server.proxy.ProxyIntercept;
import com.webperfcenter.trainer.model.SystemProperties;

import java.nio.charset.StandardCharsets;

/*
 * Stand-in for the application's browser launch intercept: answers the embedded browser's init
 * page (any URL containing the configured init page name) with a tiny HTML page.
 */

public class BrowserLaunchIntercept implements ProxyIntercept {
	public static ProxyIntercept getEmbeddedBrowserInitIntercept() {
		return INIT_INTERCEPT;
	}

	public HttpResponse getResponse(HttpRequest request, boolean secure) {
		if(!request.getFullURL(secure).contains(SystemProperties.getInstance().getEmbeddedBrowserInitPageName())) {
			return null;
		}
		byte[] body = "<html><head><title>Browser ready</title></head><body></body></html>".getBytes(StandardCharsets.UTF_8);
		Header[] headers = {
			new Header(HeaderID.CONTENT_TYPE, "text/html; charset=UTF-8"),
			new Header(HeaderID.CONTENT_LENGTH, Integer.toString(body.length)),
			new Header(HeaderID.CACHE_CONTROL, "no-cache")
		};
		return new HttpResponse(StatusLine.createStatusLine(HttpVersion.V11, 200, "OK"), new HeaderSet(headers), new MessageBody(body));
	}

	public boolean isValid() {
		return true;
	}

	private static final ProxyIntercept INIT_INTERCEPT = new BrowserLaunchIntercept();
}
