package com.dalvinia.net.http.io;

import com.dalvinia.net.io.IOChannelRunner;

/*
 * Stand-in for the proxy library's handler factory. Handlers here are blocking and read whole
 * messages, so neither the runner nor the secure flag (the worker knows it) is needed to build one.
 */

public class ConnectionHandlerFactory {
	public static BrowserConnectionHandler createWholeMessageBrowserConnectionHandler(IOChannelRunner runner, ChannelConnection connection, boolean secure) {
		return new BrowserConnectionHandler(connection);
	}
}
