package com.dalvinia.net.http.io;

/*
 * Stand-in for the proxy library's no-op connection listener.
 */

public class BaseConnectionListener implements ConnectionListener {
	public void connectionOpened(ChannelConnection connection) {
	}

	public void connectionClosed(ChannelConnection connection) {
	}
}
