/*
 * Tests the Reviewer, which answers a browser with recorded responses, in two ways: over real
 * sockets against the singleton's HTTP and HTTPS ports, and by calling ReviewerContentIntercept
 * directly. The intercept reads its selection from a ReplaySelectionState that select() rewrites
 * before each check: the test case, a page index and, in one test, a transaction index. load
 * reloads the example recording before every test, so a test that replaces _testcase affects only
 * itself. find and request are public static because the viewer tests reuse them to pick a
 * recorded transaction and to parse a request line.
 */
package com.dalvinia.httpui.server.content;

import static org.junit.Assert.*;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HttpMessageReader;
import com.dalvinia.net.http.server.proxy.UrlIntercept;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Before;
import org.junit.Test;

/**
 * The Reviewer over real sockets, then the rules of ReviewerContentIntercept on the example
 * recording: page 0 "/", style.css, logo.svg; page 1 /products (CSP), /price-list (download),
 * POST /api/order; page 2 https /account (401); page 3 https /checkout.
 */
public class ReviewerTest {
	private HTTPTestCase _testcase;
	private final ReplaySelectionState _state = new ReplaySelectionState();
	/**
	 * The intercept is built on the same state object, so every write to _state through select
	 * changes what _intercept answers.
	 */
	private final ReviewerContentIntercept _intercept = new ReviewerContentIntercept(_state);

	@Before
	public void load() throws Exception {
		_testcase = HTTPTestCase.load(new File("stubs/recordings/example.http"));
	}

	private HttpTransaction txn(String path) {
		return find(_testcase, path);
	}

	/** The recorded transaction whose URL string is path. */
	public static HttpTransaction find(HTTPTestCase testcase, String path) {
		// Walks pages in order and transactions within each page, returning the first whose URL
		// string equals path exactly, such as "/products".
		for (int p = 0; p < testcase.getCompositeSize(); p++) {
			for (int t = 0; t < testcase.getPage(p).getCompositeSize(); t++) {
				HttpTransaction txn = testcase.getPage(p).getTransaction(t);
				if (txn.getRequest().getRequestLine().getUrlString().equals(path)) {
					return txn;
				}
			}
		}
		// A path with no match fails the test here, naming the path, instead of returning null to
		// the caller.
		throw new AssertionError(path);
	}

	public static HttpRequest request(String line, String host) throws Exception {
		// Builds a minimal HTTP/1.1 request whose only header is Host; "GET /x" becomes "GET /x
		// HTTP/1.1". ISO-8859-1 turns each character into exactly one byte.
		String text = line + " HTTP/1.1\r\nHost: " + host + "\r\n\r\n";
		return HttpMessageReader.readRequest(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
	}

	private String body(HttpResponse response) {
		return response.getTextContent();
	}

	private static int count(HttpResponse response, String name) {
		int count = 0;
		for (int i = 0; i < response.getHeaders().getNumberHeaders(); i++) {
			// Names are compared without case, so a header repeated under any spelling adds one
			// for each occurrence.
			count += response.getHeaders().getHeaderName(i).equalsIgnoreCase(name) ? 1 : 0;
		}
		return count;
	}

	private void select(int page) {
		// Clearing first drops any transaction index left by an earlier selection before the test
		// case and page are set.
		_state.clear();
		_state._testcase = _testcase;
		_state._page_index = page;
	}

	@Test
	public void reviewerAnswersBrowserOverHttpAndSsl() throws Exception {
		// The Reviewer is a singleton, so settings changed here persist for later tests in the
		// same JVM.
		Reviewer reviewer = Reviewer.getInstance();
		HttpClient direct = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		String base = "http://127.0.0.1:" + reviewer.getHttpPort();

		reviewer.setLocation(_testcase, txn("/products"), false);
		java.net.http.HttpResponse<String> page = direct.send(java.net.http.HttpRequest.newBuilder(URI.create(base + "/products")).build(), BodyHandlers.ofString());
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("<h1>Products</h1>"));
		// The served page gains a base element pointing at the Reviewer's own address, so relative
		// links load back through it.
		assertTrue(page.body().contains("<head><base href=\"" + base + "/\"><title>"));
		assertEquals("text/css", direct.send(java.net.http.HttpRequest.newBuilder(URI.create(base + "/style.css")).build(), BodyHandlers.ofString()).headers().firstValue("Content-Type").get());
		assertEquals(404, direct.send(java.net.http.HttpRequest.newBuilder(URI.create(base + "/missing")).build(), BodyHandlers.ofString()).statusCode());

		// an explicit intercept answers its URL once, ahead of the recording, through the proxy
		HttpClient proxied = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", reviewer.getHttpPort()))).build();
		// With a count of 1, this intercept answers style.css with the logo's response once; the
		// second request falls back to the recorded style sheet, as the next two assertions show.
		reviewer.registerIntercept(new UrlIntercept("http://www.shop.test/style.css", txn("/logo.svg").getResponse(), 1));
		java.net.http.HttpRequest css = java.net.http.HttpRequest.newBuilder(URI.create("http://www.shop.test/style.css")).build();
		assertTrue(proxied.send(css, BodyHandlers.ofString()).body().contains("<svg"));
		assertTrue(proxied.send(css, BodyHandlers.ofString()).body().contains("font-family"));

		// with passthrough on, a request for a host that is not localhost goes to the real server
		com.sun.net.httpserver.HttpServer origin = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
		origin.createContext("/", exchange -> {
			// The declared length 6 matches the six bytes of "origin".
			exchange.sendResponseHeaders(200, 6);
			exchange.getResponseBody().write("origin".getBytes());
			exchange.close();
		});
		origin.start();
		reviewer.setPassthroughEnabled(true);
		try {
			assertEquals("origin", proxied.send(java.net.http.HttpRequest.newBuilder(URI.create("http://127.0.0.2:" + origin.getAddress().getPort() + "/x")).build(), BodyHandlers.ofString()).body());
		} finally {
			// Passthrough is switched off again and the origin stopped even if the assertion
			// fails, so later checks on the singleton see the default.
			reviewer.setPassthroughEnabled(false);
			origin.stop(0);
		}

		// the SSL server takes CONNECT and answers the secure URL over TLS as that host
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String type) {}
			public void checkServerTrusted(X509Certificate[] chain, String type) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
		// The HTTPS port is given as the proxy; for an https URL the client first sends CONNECT to
		// it and then speaks TLS through the tunnel.
		HttpClient secure = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(tls).proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", reviewer.getHttpsPort()))).build();
		assertTrue(secure.send(java.net.http.HttpRequest.newBuilder(URI.create("https://www.shop.test/checkout")).build(), BodyHandlers.ofString()).body().contains("Secure page."));

		// an error selection registers the transaction's URL without the diagnostic query
		HttpTransaction error = new HttpTransaction(request("GET /diagnostic/run?id=5", "www.shop.test"), txn("/").getResponse(), false);
		reviewer.setLocation(_testcase, error, true);
		assertTrue(proxied.send(java.net.http.HttpRequest.newBuilder(URI.create("http://www.shop.test/diagnostic/run")).build(), BodyHandlers.ofString()).body().contains("Welcome"));

		// clearing the selection closes the open browser connections
		try (Socket socket = new Socket("127.0.0.1", reviewer.getHttpPort())) {
			OutputStream out = socket.getOutputStream();
			// The request is written on a socket that stays open; reading the response leaves the
			// connection alive until clearSelection.
			out.write(("GET /style.css HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			InputStream in = socket.getInputStream();
			assertNotNull(HttpMessageReader.readResponse(in, null));
			reviewer.clearSelection();
			socket.setSoTimeout(5000);
			// A read of -1 means the server closed the connection; the 5-second timeout makes a
			// hang fail with a timeout instead of blocking the test.
			assertEquals(-1, in.read());
		}
	}

	@Test
	public void searchStartsAtSelectionThenEarlierThenLaterPages() throws Exception {
		List<HttpTransaction> txns = new ArrayList<HttpTransaction>();
		// Every text/html response starts a page, so page 0 is /p0, /x (x0) and /z (z0), page 1 is
		// /p1 alone, and page 2 is /p2, /x (x2), /z (z2) and /w (w2); the assertions below depend
		// on this grouping.
		for (String[] t : new String[][] { { "/p0", "html" }, { "/x", "x0" }, { "/z", "z0" }, { "/p1", "html" }, { "/p2", "html" }, { "/x", "x2" }, { "/z", "z2" }, { "/w", "w2" } }) {
			String type = t[1].equals("html") ? "text/html" : "text/plain";
			// Content-Length is the body's character count, such as 2 for "x0".
			String raw = "HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + t[1].length() + "\r\n\r\n" + t[1];
			txns.add(new HttpTransaction(request("GET http://www.site.test" + t[0], "www.site.test"), HttpMessageReader.readResponse(new ByteArrayInputStream(raw.getBytes()), null), false));
		}
		_testcase = new HTTPTestCase("order", txns);
		select(2);
		// Page 2 holds its own /x, so the selected page is searched first and gives x2.
		assertEquals("x2", body(ReviewerContentIntercept.findResponse(_state, request("GET /x", "www.site.test"), false)));
		select(1);
		// Page 1 has no /z, and the earlier page 0 is searched before the later page 2, so the
		// answer is z0 rather than z2.
		assertEquals("z0", body(ReviewerContentIntercept.findResponse(_state, request("GET /z", "www.site.test"), false)));
		// /w exists only on page 2, so the search reaches the later pages once the earlier ones
		// fail.
		assertEquals("w2", body(ReviewerContentIntercept.findResponse(_state, request("GET /w", "www.site.test"), false)));
		// A different host matches nothing, and findResponse returns null.
		assertNull(ReviewerContentIntercept.findResponse(_state, request("GET /x", "www.other.test"), false));
		// a localhost request matches on the path alone
		assertEquals("z0", body(ReviewerContentIntercept.findResponse(_state, request("GET /z", "127.0.0.1:4000"), false)));
		// a directly selected transaction is served once, whatever the URL
		select(2);
		// Index 3 within page 2 is /w (/p2 is 0, /x is 1, /z is 2), so the first request gets w2
		// although it asks for /x, and the repeat falls back to the search and gets x2.
		_state._transaction_index = 3;
		assertEquals("w2", body(ReviewerContentIntercept.findResponse(_state, request("GET /x", "www.site.test"), false)));
		assertEquals("x2", body(ReviewerContentIntercept.findResponse(_state, request("GET /x", "www.site.test"), false)));
	}

	@Test
	public void recordedResponsesAreMadeShowable() throws Exception {
		select(3);
		// The recorded 401 is answered as 200, with WWW-Authenticate removed and Cache-Control set
		// to no-cache.
		HttpResponse account = _intercept.getResponse(request("GET /account", "www.shop.test"), true);
		assertEquals(200, account.getStatusLine().getStatusCode());
		assertNull(account.getHeaders().getHeaderValueByID(HeaderID.WWW_AUTHENTICATE));
		assertEquals("no-cache", account.getHeaders().getHeaderValueByID(HeaderID.CACHE_CONTROL));
		// the recording keeps its 401, so a second view is made showable too
		HttpResponse again = _intercept.getResponse(request("GET /account", "www.shop.test"), true);
		assertEquals(200, again.getStatusLine().getStatusCode());
		assertNull(again.getHeaders().getHeaderValueByID(HeaderID.WWW_AUTHENTICATE));
		// The rewrite leaves the recorded transaction alone: it still holds 401, which is why
		// every view has to be rewritten.
		assertEquals(401, txn("/account").getResponse().getStatusLine().getStatusCode());

		HttpResponse products = _intercept.getResponse(request("GET /products", "127.0.0.1:8080"), false);
		assertEquals(0, count(products, "Content-Security-Policy"));
		String html = body(products);
		assertTrue(html.startsWith("<html><head><base href=\"http://127.0.0.1:8080/\"><title>Products"));
		// Content-Length is recomputed to the rewritten body's length, so inserting the base
		// element cannot leave a stale length.
		assertEquals(Integer.toString(products.getBody().getLength()), products.getHeaders().getHeaderValueByID(HeaderID.CONTENT_LENGTH));

		HttpResponse home = _intercept.getResponse(request("GET /", "127.0.0.1:8080"), false);
		assertTrue(body(home).contains("href=\"http://127.0.0.1:8080/products\""));
		assertFalse(body(home).contains("www.shop.test"));

		// A download is made showable: Content-Disposition is dropped and exactly one
		// Content-Type, text/plain, remains.
		HttpResponse download = _intercept.getResponse(request("GET /price-list", "127.0.0.1:8080"), false);
		assertEquals("text/plain", download.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE));
		assertEquals(1, count(download, "Content-Type"));
		assertEquals(0, count(download, "Content-Disposition"));
	}

	@Test
	public void unmatchedRequestsGiveNotFoundOrPassThrough() throws Exception {
		select(0);
		// An unrecorded request for a non-local host is answered with 404 while passthrough is
		// off.
		assertEquals(404, _intercept.getResponse(request("GET /nothing", "www.elsewhere.test"), false).getStatusLine().getStatusCode());
		// hosts on the default passthrough list go to the real server even with passthrough off
		assertNull(_intercept.getResponse(request("GET /nothing", "www.amazon.com"), false));
		_intercept.setPassthroughEnabled(true);
		assertNull(_intercept.getResponse(request("GET /nothing", "127.0.0.2:8000"), false));
		assertEquals(404, _intercept.getResponse(request("GET /nothing", "localhost:8000"), false).getStatusLine().getStatusCode());
		assertEquals(404, _intercept.getResponse(request("GET /nothing", "127.0.0.1"), false).getStatusLine().getStatusCode());
	}
}
