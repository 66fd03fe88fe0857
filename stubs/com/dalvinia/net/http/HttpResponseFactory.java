package com.dalvinia.net.http;

import java.nio.charset.StandardCharsets;

/*
 * Stand-in for the HTTP library's response factory.
 */

public class HttpResponseFactory {
	/** A 404 whose plain-text body names the requested URL string. */
	public static HttpResponse createNotFound(HttpRequest request) {
		return createTextResponse(404, "Not Found", "Not found: " + request.getRequestLine().getUrlString());
	}

	/** A response with a plain-text body and its length. */
	public static HttpResponse createTextResponse(int code, String reason, String text) {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		Header[] headers = {
			new Header(HeaderID.CONTENT_TYPE, "text/plain; charset=UTF-8"),
			new Header(HeaderID.CONTENT_LENGTH, Integer.toString(body.length))
		};
		return new HttpResponse(StatusLine.createStatusLine(HttpVersion.V11, code, reason), new HeaderSet(headers), new MessageBody(body));
	}
}
