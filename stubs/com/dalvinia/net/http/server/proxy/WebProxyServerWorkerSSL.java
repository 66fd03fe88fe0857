package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnection;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.trainer.playback.SSLContextFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

/*
 * Stand-in for the proxy library's SSL proxy worker: the first request must be a CONNECT to
 * host:port; it is acknowledged, then the connection turns into TLS with a certificate made for
 * that host, and the requests inside are served as secure ones.
 */

public class WebProxyServerWorkerSSL extends WebProxyServerWorker {
	public WebProxyServerWorkerSSL(IOChannelRunner runner, NetworkContext context, BrowserConnectionHandler handler, ConnectionListener connection_listener, WebProxyListener proxy_listener, ProxyIntercept intercept) {
		super(runner, context, handler, connection_listener, proxy_listener, intercept);
	}

	@Override
	protected void serve() throws IOException {
		HttpRequest connect = _handler.readRequest();
		if(connect == null) {
			return;
		}
		if(connect.getRequestLine().getMethod() != HttpRequestMethod.CONNECT) {
			_handler.writeResponse(HttpResponseFactory.createTextResponse(405, "Method Not Allowed", "This proxy takes CONNECT only."));
			return;
		}
		String host = hostName(connect.getRequestLine().getUrlString());
		_handler.writeResponse(new HttpResponse(StatusLine.createStatusLine(HttpVersion.V11, 200, "Connection established"), new HeaderSet(new Header[0]), null));
		ChannelConnection connection = _handler.getConnection();
		SSLSocket socket;
		try {
			// bytes the browser sent after the CONNECT and already buffered start the handshake
			InputStream in = connection.getInputStream();
			InputStream consumed = new ByteArrayInputStream(in.readNBytes(in.available()));
			socket = (SSLSocket)SSLContextFactory.createBrowserSSLContext(host).getSocketFactory().createSocket(connection.getSocket(), consumed, true);
		} catch(GeneralSecurityException e) {
			throw new SSLException("no certificate for " + host, e);
		}
		socket.setUseClientMode(false);
		connection.setSocket(socket);
		socket.startHandshake();
		serveRequests(true);
	}
}
