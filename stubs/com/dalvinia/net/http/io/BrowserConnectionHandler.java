package com.dalvinia.net.http.io;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.parsing.HttpMessageReader;

import java.io.IOException;

/*
 * Stand-in for the proxy library's browser-side handler: reads whole requests from the browser
 * and writes whole responses back.
 */

public class BrowserConnectionHandler extends ChannelConnectionHandler {
	BrowserConnectionHandler(ChannelConnection connection) {
		super(connection);
	}

	/** The next whole request, or null when the browser closed the connection. */
	public HttpRequest readRequest() throws IOException {
		return HttpMessageReader.readRequest(getConnection().getInputStream());
	}

	public void writeResponse(HttpResponse response) throws IOException {
		response.writeTo(getConnection().getOutputStream());
	}
}
