package com.dalvinia.net.http;

/*
 * Stand-in for the HTTP library's interface of a server that answers on an HTTP and an HTTPS
 * port.
 */

public interface MultiProtocolServer {
	int getHttpPort();

	int getHttpsPort();
}
