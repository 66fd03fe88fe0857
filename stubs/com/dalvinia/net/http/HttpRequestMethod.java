package com.dalvinia.net.http;

/*
 * Stand-in for the HTTP library's request methods.
 */

public enum HttpRequestMethod {
	GET, HEAD, POST, PUT, DELETE, OPTIONS, PATCH, TRACE, CONNECT
}
