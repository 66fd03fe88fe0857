package com.dalvinia.net.http.io;

import com.webperfcenter.util.Debug;

/*
 * Stand-in for the proxy library's connection handler: owns one connection and closes it.
 */

public class ChannelConnectionHandler {
	protected ChannelConnectionHandler(ChannelConnection connection) {
		_connection = connection;
	}

	public ChannelConnection getConnection() {
		return _connection;
	}

	public boolean isClosed() {
		return _connection.isClosed();
	}

	/** Closes the connection (a blocked read on it ends); cause, when given, is logged. */
	public void close(Throwable cause) {
		if(cause != null && !_connection.isClosed()) {
			Debug.log.out("ChannelConnectionHandler.close() - " + _connection, cause);
		}
		_connection.close();
	}

	private final ChannelConnection _connection;
}
