package com.webperfcenter.net;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;

/*
 * Stand-in for the recording model's page grouping rules, decided from status and content type.
 */

public class WebPageGrouper {
	/** A 301, 302, 303, 307 or 308 answer. */
	public static boolean isRedirection(HttpResponse response) {
		int code = response.getStatusLine().getStatusCode();
		return code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
	}

	/** An answer whose content type names XML (text/xml, application/xml, ...+xml), XHTML aside. */
	public static boolean isXML(HttpRequest request, HttpResponse response) {
		String type = contentType(response);
		return type.contains("xml") && !type.contains("html");
	}

	/** An HTML answer that is not a redirection: it starts a new page. */
	public static boolean isWebPage(HttpRequest request, HttpResponse response) {
		return contentType(response).contains("html") && !isRedirection(response);
	}

	private static String contentType(HttpResponse response) {
		String type = response.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
		return type == null ? "" : type.toLowerCase();
	}
}
