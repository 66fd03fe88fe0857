package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.HttpMessageReader;
import com.dalvinia.net.io.IOChannelRunner;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Stand-in for the proxy library's proxy worker: serves one browser connection on the runner.
 * Whole requests are read one after another (keep-alive); the intercept answers first, else the
 * request goes to the origin server named by its Host header and the origin's response is
 * relayed. The connection ends when the browser closes it, asks for close, or the handler is
 * closed.
 */

public class WebProxyServerWorker implements Runnable {
	public WebProxyServerWorker(IOChannelRunner runner, NetworkContext context, BrowserConnectionHandler handler, ConnectionListener connection_listener, WebProxyListener proxy_listener, ProxyIntercept intercept) {
		_context = context;
		_handler = handler;
		_proxy_listener = proxy_listener;
		_intercept = intercept;
		connection_listener.connectionOpened(handler.getConnection());
		handler.getConnection().addConnectionListener(connection_listener);
		runner.run(this);
	}

	public void run() {
		try {
			serve();
		} catch(IOException | RuntimeException e) {
			if(!_handler.isClosed()) {
				Debug.log.out("WebProxyServerWorker.run() - connection ended: " + e);
			}
		} finally {
			_handler.close(null);
		}
	}

	/** Serves the whole connection; the SSL worker first takes the CONNECT and starts TLS. */
	protected void serve() throws IOException {
		serveRequests(false);
	}

	/** The keep-alive loop: answers requests until the connection is to end. */
	protected final void serveRequests(boolean secure) throws IOException {
		HttpRequest request;
		while((request = _handler.readRequest()) != null) {
			if(_debug_progress) {
				Debug.log.out("WebProxyServerWorker - " + request.getRequestLine().getMethod() + " " + request.getFullURL(secure));
			}
			HttpResponse response = _intercept.getResponse(request, secure);
			if(response == null) {
				response = forward(request, secure);
			}
			_handler.writeResponse(response);
			_proxy_listener.transactionCompleted(request, response);
			if(!keepAlive(request, response)) {
				return;
			}
		}
	}

	private HttpResponse forward(HttpRequest request, boolean secure) {
		String host_header = request.getHeaders().getHeaderValueByID(HeaderID.HOST);
		if(host_header == null) {
			return HttpResponseFactory.createTextResponse(400, "Bad Request", "The request names no host.");
		}
		boolean tls = secure || "https".equals(request.getRequestLine().getScheme());
		try (Socket socket = _context.openConnection(hostName(host_header), HostHeaderParser.getPort(host_header, tls ? 443 : 80), tls)) {
			HeaderSet headers = withoutHopHeaders(request.getHeaders(), new Header(HeaderID.CONNECTION, "close"));
			new HttpRequest(request.getRequestLine(), headers, request.getBody()).writeTo(new BufferedOutputStream(socket.getOutputStream()));
			InputStream in = new BufferedInputStream(socket.getInputStream());
			HttpResponse response;
			do {
				response = HttpMessageReader.readResponse(in, request.getRequestLine().getMethod());
			} while(response.getStatusLine().getStatusCode() / 100 == 1);
			return new HttpResponse(response.getStatusLine(), withoutHopHeaders(response.getHeaders()), response.getBody());
		} catch(IOException | RuntimeException e) {
			Debug.log.out("WebProxyServerWorker.forward() - " + host_header + ": " + e);
			return HttpResponseFactory.createTextResponse(502, "Bad Gateway", "Could not get " + request.getFullURL(tls) + ": " + e);
		}
	}

	/** The host of a Host header or CONNECT authority, without port or IPv6 brackets. */
	protected static String hostName(String authority) {
		String host = HostHeaderParser.getHost(authority);
		return host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
	}

	private static HeaderSet withoutHopHeaders(HeaderSet headers, Header... add) {
		List<Integer> remove = new ArrayList<Integer>();
		for(int i = 0; i < headers.getNumberHeaders(); i++) {
			if(HOP_HEADERS.contains(headers.getHeaderName(i).toLowerCase())) {
				remove.add(i);
			}
		}
		return HeaderSet.createHeaderSet(headers, Arrays.asList(add), remove);
	}

	private static boolean keepAlive(HttpRequest request, HttpResponse response) {
		if(asksClose(request.getHeaders()) || asksClose(response.getHeaders())) {
			return false;
		}
		// a body without a length runs to the end of the connection
		int code = response.getStatusLine().getStatusCode();
		return response.getHeaders().findHeaderByID(HeaderID.CONTENT_LENGTH) >= 0
				|| request.getRequestLine().getMethod() == HttpRequestMethod.HEAD
				|| code / 100 == 1 || code == 204 || code == 304;
	}

	private static boolean asksClose(HeaderSet headers) {
		for(int i = 0; i < headers.getNumberHeaders(); i++) {
			String name = headers.getHeaderName(i);
			if((name.equalsIgnoreCase("Connection") || name.equalsIgnoreCase("Proxy-Connection"))
					&& headers.getHeader(i).getValue().toLowerCase().contains("close")) {
				return true;
			}
		}
		return false;
	}

	protected final BrowserConnectionHandler _handler;
	private final NetworkContext _context;
	private final WebProxyListener _proxy_listener;
	private final ProxyIntercept _intercept;
	/** Headers about one hop (or already dealt with here) that are not passed on. */
	private static final List<String> HOP_HEADERS = Arrays.asList("connection", "proxy-connection", "keep-alive", "expect");
	public static boolean _debug_progress = DebugProperties.getDebugState("WebProxyServerWorker.progress");
}
