package com.dalvinia.net.http.server;

import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.ChannelConnection;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.io.IOChannelRunner;
import com.webperfcenter.util.Debug;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Stand-in for the proxy library's base server: listens on the loopback address, accepts on a
 * daemon thread and hands each connection to the subclass; connection listeners are told when
 * each connection opens and closes.
 */

public abstract class BaseServer {
	protected BaseServer(String name, NetworkContext context) {
		_name = name;
		_context = context;
		_runner = new IOChannelRunner(name);
	}

	/** Starts the work for a newly accepted connection and returns its handler. */
	protected abstract ChannelConnectionHandler handleConnection(ChannelConnection connection);

	public boolean isSecure() {
		return _secure;
	}

	public void setSecure(boolean secure) {
		_secure = secure;
	}

	public int getPort() {
		return _port;
	}

	/** The port start() binds; 0 lets the system choose, and getPort() then tells the chosen one. */
	public void setPort(int port) {
		_port = port;
	}

	public void addConnectionListener(ConnectionListener listener) {
		_listeners.add(listener);
	}

	public void removeConnectionListener(ConnectionListener listener) {
		_listeners.remove(listener);
	}

	public synchronized void start() throws IOException {
		if(_server_socket != null) {
			throw new IOException(_name + " already started");
		}
		_server_socket = new ServerSocket(_port, 50, InetAddress.getLoopbackAddress());
		_port = _server_socket.getLocalPort();
		Thread thread = new Thread(this::acceptLoop, _name + " accept " + _port);
		thread.setDaemon(true);
		thread.start();
	}

	private void acceptLoop() {
		while(true) {
			Socket socket;
			try {
				socket = _server_socket.accept();
			} catch(IOException e) {
				Debug.log.out("BaseServer.acceptLoop() - " + _name + " stopped accepting", e);
				return;
			}
			ChannelConnection connection = null;
			try {
				socket.setTcpNoDelay(true);
				connection = new ChannelConnection(socket);
				for(ConnectionListener listener : _listeners) {
					listener.connectionOpened(connection);
					connection.addConnectionListener(listener);
				}
				handleConnection(connection);
			} catch(IOException | RuntimeException e) {
				Debug.log.out("BaseServer.acceptLoop() - " + _name + " could not handle a connection", e);
				if(connection != null) {
					connection.close();
				} else {
					try {
						socket.close();
					} catch(IOException ignored) {
						// nothing left to release
					}
				}
			}
		}
	}

	protected final IOChannelRunner _runner;
	protected final NetworkContext _context;
	private final String _name;
	private final List<ConnectionListener> _listeners = new CopyOnWriteArrayList<ConnectionListener>();
	private ServerSocket _server_socket;
	private boolean _secure;
	private int _port;
}
