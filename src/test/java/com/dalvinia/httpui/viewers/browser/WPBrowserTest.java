/*
 * Tests WPBrowser on a real shell: a URL or content given before the browser control is ready is
 * held until initialization completes, the changing handler lets only some locations through, and
 * startup picks the default proxification command from system properties. Each test gets its own
 * shell. close disposes it, then resets the default command and clears both properties, because
 * they are static and JVM-wide and would otherwise leak into later tests.
 */
package com.dalvinia.httpui.viewers.browser;

import static com.dalvinia.httpui.SwtTesting.*;
import static org.junit.Assert.*;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.httpui.server.EmbeddedServerInitializer;
import com.dalvinia.httpui.server.content.Reviewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

public class WPBrowserTest {
	private final Shell _shell = new Shell(Display.getDefault());

	@After
	public void close() {
		_shell.dispose();
		WidgetProxificationCommand.setDefaultProxificationCommand(WidgetProxificationCommand.CREATE_AND_PROXIFY_COMMAND);
		System.clearProperty("useProxyStubsForEmbeddedBrowsers");
		System.clearProperty("allowReportViewerProxyBypass");
	}

	/**
	 * Feeds a synthetic LocationEvent to the changing handler and reads doit back; true means the
	 * navigation would be allowed.
	 */
	private static boolean allowed(WPBrowser browser, String url) {
		LocationEvent event = new LocationEvent(browser);
		event.location = url;
		event.doit = true;
		browser.changing(event);
		return event.doit;
	}

	@Test
	public void heldUrlLoadsOnceTheBrowserIsReady() {
		// The empty proxifyWidget leaves the control uncreated, so the test itself calls
		// createBrowserControl and completeBrowserInitialization in order.
		WPBrowser browser = new WPBrowser(_shell, SWT.NONE, new WidgetProxificationCommand() {
			public void proxifyWidget(WPBrowser parent) {
			}
		});
		assertEquals(TextFactory.getText("WPBrowser.message.init"), browser._message_button.getText());
		// The URL is set before any browser control exists, so it can only be held.
		browser.setUrl("data:text/html,<title>held</title>");
		Browser control = browser.createBrowserControl();
		// The control exists but is not initialized until completeBrowserInitialization is called.
		assertFalse(browser.isBrowserInitialized());
		browser.completeBrowserInitialization();
		// evaluate returns null while the page cannot run scripts yet, so the wait repeats until
		// the held URL's title appears.
		assertTrue(spinUntil(() -> "held".equals(evaluate(control, "return document.title;"))));
		// content set before the control exists is held as well
		WPBrowser content_browser = new WPBrowser(_shell, SWT.NONE, new WidgetProxificationCommand() {
			public void proxifyWidget(WPBrowser parent) {
			}
		});
		content_browser.setContent("<title>held content</title>");
		Browser content_control = content_browser.createBrowserControl();
		content_browser.completeBrowserInitialization();
		assertTrue(spinUntil(() -> "held content".equals(evaluate(content_control, "return document.title;"))));

		browser.browserLaunchFailed();
		// The failure text replaces the init message; the check spins because the update may
		// arrive through the event queue.
		assertTrue(spinUntil(() -> TextFactory.getText("WPBrowser.message.fail").equals(browser._message_button.getText())));
	}

	@Test
	public void navigationStaysOnAllowedTargetsUnlessEnabled() {
		WPBrowser browser = new WPBrowser(_shell, SWT.NONE, WidgetProxificationCommand.NO_PROXIFICATION_COMMAND);
		assertTrue(allowed(browser, WPBrowser.BLANK_URL));
		assertTrue(allowed(browser, "http://127.0.0.1:4000/products"));
		assertTrue(allowed(browser, "http://www.shop.test/embedded-browser-init.html"));
		assertTrue(allowed(browser, "data:text/html,x"));
		assertFalse(allowed(browser, "http://www.elsewhere.test/"));
		// Setting a URL makes that same URL an allowed target, though other foreign hosts stay
		// refused.
		browser.setUrl("http://www.elsewhere.test/");
		assertTrue(allowed(browser, "http://www.elsewhere.test/"));
		assertFalse(allowed(browser, "https://www.shop.test/"));
		browser.setNavigationEnabled(true);
		assertTrue(allowed(browser, "https://www.shop.test/"));
	}

	@Test
	public void startupChoosesHowWidgetsAreProxified() {
		System.setProperty("useProxyStubsForEmbeddedBrowsers", "false");
		new EmbeddedServerInitializer().earlyStartup();
		assertSame(WidgetProxificationCommand.NO_PROXIFICATION_COMMAND, WidgetProxificationCommand.getDefaultProxificationCommand());

		// with proxy stubs on, no in-process settings can be applied, so widgets are proxified
		WidgetProxificationCommand.setDefaultProxificationCommand(WidgetProxificationCommand.CREATE_AND_PROXIFY_COMMAND);
		System.setProperty("useProxyStubsForEmbeddedBrowsers", "true");
		new EmbeddedServerInitializer().earlyStartup();
		assertSame(WidgetProxificationCommand.CREATE_AND_PROXIFY_COMMAND, WidgetProxificationCommand.getDefaultProxificationCommand());
		assertSame(WidgetProxificationCommand.CREATE_AND_PROXIFY_COMMAND, WidgetProxificationCommand.getReportProxificationCommand());
		System.setProperty("allowReportViewerProxyBypass", "true");
		// The report command reads allowReportViewerProxyBypass when it is called: setting the
		// property after startup changes the result.
		assertSame(WidgetProxificationCommand.NO_PROXIFICATION_COMMAND, WidgetProxificationCommand.getReportProxificationCommand());

		WPBrowser browser = new WPBrowser(_shell, SWT.NONE, WidgetProxificationCommand.CREATE_AND_PROXIFY_COMMAND);
		// The create-and-proxify command initializes the browser during construction, so no
		// explicit completion call is needed.
		assertTrue(browser.isBrowserInitialized());
		// The proxified control carries proxy URIs pointing at the Reviewer's HTTP and HTTPS ports
		// as data on the widget.
		assertEquals("http://localhost:" + Reviewer.getInstance().getHttpPort(), browserOf(browser).getData("proxy-uri"));
		assertEquals("http://localhost:" + Reviewer.getInstance().getHttpsPort(), browserOf(browser).getData("https-proxy-uri"));
	}
}
