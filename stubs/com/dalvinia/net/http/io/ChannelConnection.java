package com.dalvinia.net.http.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Stand-in for the proxy library's channel connection: one accepted browser socket with buffered
 * streams. The socket may be replaced by a layer over it (TLS); closing closes the accepted
 * socket first, which ends any blocked read, and tells the listeners once.
 */

public class ChannelConnection {
	public ChannelConnection(Socket socket) throws IOException {
		_accepted = socket;
		setSocket(socket);
	}

	public synchronized Socket getSocket() {
		return _socket;
	}

	/** Replaces the socket (e.g. by a TLS socket layered over it); closed at once if this is closed. */
	public synchronized void setSocket(Socket socket) throws IOException {
		_socket = socket;
		if(_closed) {
			socket.close();
			throw new IOException("connection closed");
		}
		_in = new BufferedInputStream(socket.getInputStream());
		_out = new BufferedOutputStream(socket.getOutputStream());
	}

	public synchronized InputStream getInputStream() {
		return _in;
	}

	public synchronized OutputStream getOutputStream() {
		return _out;
	}

	public void addConnectionListener(ConnectionListener listener) {
		_listeners.add(listener);
	}

	public synchronized boolean isClosed() {
		return _closed;
	}

	public void close() {
		Socket socket;
		synchronized(this) {
			if(_closed) {
				return;
			}
			_closed = true;
			socket = _socket;
		}
		closeQuietly(_accepted);
		closeQuietly(socket);
		for(ConnectionListener listener : _listeners) {
			listener.connectionClosed(this);
		}
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch(IOException e) {
			// already broken: nothing more to release
		}
	}

	@Override
	public String toString() {
		return "ChannelConnection[" + _accepted.getRemoteSocketAddress() + "]";
	}

	private final Socket _accepted;
	private final List<ConnectionListener> _listeners = new CopyOnWriteArrayList<ConnectionListener>();
	private Socket _socket;
	private InputStream _in;
	private OutputStream _out;
	private boolean _closed;
}
