/*
 * Tests the content viewers that show a selected transaction in an embedded browser. Each test
 * loads the example recording and opens an 800 by 600 shell. select wraps a recorded transaction
 * found by path through ReviewerTest.find, and answered builds a transaction from a status,
 * content type and body with no test case. The viewers hand their selection to the Reviewer
 * singleton, so both the browser and a plain HttpClient can read what it serves. The tests cover
 * the rendered page and its resources, which content is viewable or preferred, the applet check,
 * and the request viewer's XML body.
 */
package com.dalvinia.httpui.viewers.content;

import static com.dalvinia.httpui.SwtTesting.*;
import static org.junit.Assert.*;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.httpui.server.content.Reviewer;
import com.dalvinia.httpui.server.content.ReviewerTest;
import com.dalvinia.httpui.viewers.browser.WPBrowser;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HttpMessageReader;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WebPageContentViewerTest {
	private final Shell _shell = new Shell(Display.getDefault());
	private HTTPTestCase _testcase;

	@Before
	public void load() throws Exception {
		_testcase = HTTPTestCase.load(new File("stubs/recordings/example.http"));
		_shell.setSize(800, 600);
		_shell.open();
	}

	@After
	public void close() {
		_shell.dispose();
	}

	private TransactionSelection select(String path) {
		return new TransactionSelection(_testcase, ReviewerTest.find(_testcase, path));
	}

	private static TransactionSelection answered(String content_type, String body) throws Exception {
		return answered(200, content_type, body);
	}

	private static TransactionSelection answered(int status, String content_type, String body) throws Exception {
		// Content-Length counts characters; the bodies used here are ASCII, so that equals the
		// byte count getBytes produces.
		String raw = "HTTP/1.1 " + status + " X\r\nContent-Type: " + content_type + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
		HttpResponse response = HttpMessageReader.readResponse(new ByteArrayInputStream(raw.getBytes()), null);
		return new TransactionSelection(null, new HttpTransaction(ReviewerTest.request("GET /x", "www.shop.test"), response, false));
	}

	@Test
	public void showsRecordedPageThroughReviewer() throws Exception {
		WebPageContentViewer viewer = new WebPageContentViewer();
		WPBrowser control = (WPBrowser) viewer.createControl(_shell, null);
		// Laying out the shell gives the browser control a size before content is shown.
		_shell.layout();
		viewer.showContent(select("/"));
		Browser browser = browserOf(control);
		// "Shop Home" is the title of the recorded "/" page.
		assertTrue(spinUntil(() -> "Shop Home".equals(evaluate(browser, "return document.title;"))));
		// the image and the style sheet came from the recording too
		assertTrue(spinUntil(() -> Double.valueOf(80).equals(evaluate(browser, "return document.images[0].naturalWidth;"))));
		// This color can only come from the recorded style sheet being applied to the h1.
		assertTrue(spinUntil(() -> "rgb(34, 34, 85)".equals(evaluate(browser, "return getComputedStyle(document.querySelector('h1')).color;"))));

		viewer.showContent(select("/products"));
		assertTrue(spinUntil(() -> "Products".equals(evaluate(browser, "return document.title;"))));
		viewer.clearViewer();
		// clearViewer sends the browser to BLANK_URL.
		assertTrue(spinUntil(() -> WPBrowser.BLANK_URL.equals(browser.getUrl())));

		// disposing the viewer clears the Reviewer's selection
		control.dispose();
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		// After the control is disposed, /products is no longer selected, so the Reviewer answers
		// 404.
		assertEquals(404, client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + Reviewer.getInstance().getHttpPort() + "/products")).build(), BodyHandlers.ofString()).statusCode());
	}

	@Test
	public void viewableAndPreferredFollowTheContent() throws Exception {
		WebPageContentViewer viewer = new WebPageContentViewer();
		// Before createControl the viewer does not prefer even the web page.
		assertFalse(viewer.isPreferred(select("/")));
		viewer.createControl(_shell, null);
		assertTrue(viewer.isViewable(select("/")) && viewer.isPreferred(select("/")));
		// Style sheets, images, scripts and fonts are not viewable, while the XML /api/order is
		// viewable and preferred.
		assertFalse(viewer.isViewable(select("/style.css")));
		assertFalse(viewer.isViewable(select("/logo.svg")));
		assertFalse(viewer.isViewable(answered("application/javascript", "x()")));
		assertFalse(viewer.isViewable(answered("font/woff2", "x")));
		assertTrue(viewer.isViewable(select("/api/order")) && viewer.isPreferred(select("/api/order")));
		// Applet content is refused and sets the disabled message; the next viewable check
		// replaces that message.
		assertFalse(viewer.isViewable(answered("text/html", "<applet code=x>")));
		assertEquals(TextFactory.getText("WebPageContentViewer.disabled_applet"), viewer.getDisabledMessage());
		assertFalse(viewer.isPreferred(answered("text/html", "<applet code=x>")));
		assertTrue(viewer.isViewable(select("/")));
		assertNotEquals(TextFactory.getText("WebPageContentViewer.disabled_applet"), viewer.getDisabledMessage());

		// in XML mode only XML, web pages and errors are preferred
		WebPageContentViewer xml = new WebPageContentViewer(WebPageContentViewer.XML_MODE);
		xml.createControl(_shell, null);
		assertTrue(xml.isPreferred(select("/account")));
		assertTrue(xml.isPreferred(answered(500, "text/plain", "failed")));
		assertTrue(xml.isPreferred(select("/api/order")));
		assertFalse(xml.isPreferred(answered("text/plain", "x")));
	}

	@Test
	public void authorizerRefusesAppletContentAnywhere() throws Exception {
		EmbeddedBrowserContentAuthorizer authorizer = EmbeddedBrowserContentAuthorizer.getInstance();
		// Applet content is found whatever the tag's case and also through an object element with
		// the Java applet type; the word applet in text and an empty body are allowed.
		assertFalse(authorizer.permitMessageDisplay(answered("text/html", "<APPLET code=x>").getResponse()));
		assertFalse(authorizer.permitMessageDisplay(answered("text/html", "<p>x</p><object type=\"application/x-java-applet\">").getResponse()));
		assertTrue(authorizer.permitMessageDisplay(answered("text/html", "<p>applet</p>").getResponse()));
		assertTrue(authorizer.permitMessageDisplay(answered("text/html", "").getResponse()));
	}

	@Test
	public void requestViewerServesXmlBodyThroughReviewer() throws Exception {
		WebRequestContentViewer viewer = new WebRequestContentViewer();
		viewer.createControl(_shell, null);
		assertFalse(viewer.isViewable(select("/")));
		assertTrue(viewer.isViewable(select("/api/order")) && viewer.isPreferred(select("/api/order")));
		// After showContent, the request body is served through the Reviewer as a proxy at the URL
		// below, with content type text/xml.
		viewer.showContent(select("/api/order"));
		HttpClient proxied = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", Reviewer.getInstance().getHttpPort()))).build();
		java.net.http.HttpResponse<String> answer = proxied.send(HttpRequest.newBuilder(URI.create("http://localhost/intercept/request/1")).build(), BodyHandlers.ofString());
		assertEquals("text/xml", answer.headers().firstValue("Content-Type").get());
		assertTrue(answer.body().contains("<quantity>2</quantity>"));
	}
}
