package com.dalvinia.net.http.parsing;

/*
 * Stand-in for the HTTP library's Host header parser: splits "host[:port]" (IPv6 in brackets).
 */

public class HostHeaderParser {
	/** The host without its port, or null for a null header. */
	public static String getHost(String host_header) {
		if (host_header == null) {
			return null;
		}
		int colon = host_header.lastIndexOf(':');
		if (colon < 0 || colon < host_header.lastIndexOf(']')) {
			return host_header;
		}
		return host_header.substring(0, colon);
	}

	/** The port of the header, or default_port when it names none. */
	public static int getPort(String host_header, int default_port) {
		String host = getHost(host_header);
		if (host == null || host.length() == host_header.length()) {
			return default_port;
		}
		return Integer.parseInt(host_header.substring(host.length() + 1));
	}
}
