package com.dalvinia.net;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/*
 * Stand-in for the proxy library's port tester: asks the system for a free port on the
 * loopback address.
 */

public class PortTester {
	/** A port that was free on the loopback address a moment ago. */
	public static int findAvailableServerPort() {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		} catch(IOException e) {
			throw new UncheckedIOException("no free port", e);
		}
	}
}
