package com.dalvinia.net.http.io;

/*
 * Stand-in for the proxy library's connection listener: told when a browser connection opens and
 * when it closes.
 */

public interface ConnectionListener {
	void connectionOpened(ChannelConnection connection);

	void connectionClosed(ChannelConnection connection);
}
