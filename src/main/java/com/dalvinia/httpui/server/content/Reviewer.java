package com.dalvinia.httpui.server.content;

import com.webperfcenter.browser.BrowserLaunchIntercept;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.recorder.InterceptList;
import com.webperfcenter.util.Debug;
import com.dalvinia.net.PortTester;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MultiProtocolServer;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.server.proxy.ProxyIntercept;
import com.dalvinia.net.http.server.proxy.UrlIntercept;

import java.io.IOException;

/**
 * Class to have one single copy of the ReplayServer running at all times
 */
public class Reviewer implements MultiProtocolServer {
	/**
	 * Synchronized so concurrent first calls cannot build two instances, each of which would start
	 * its own pair of servers.
	 */
	public static synchronized Reviewer getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new Reviewer();
		}
		return INSTANCE;
	}
	private Reviewer() {
		// The content intercept holds the same selection object that setLocation and
		// clearSelection change, so its lookups see every update.
		_content_intercept = new ReviewerContentIntercept(_selection_state);
		
		// Intercepts are checked in registration order: browser launch first, then explicit URLs,
		// then recorded content last.
		InterceptList intercepts = new InterceptList();
		// these should have the highest priority
		intercepts.registerIntercept(BrowserLaunchIntercept.getEmbeddedBrowserInitIntercept());
		
		// then explicit intercepts
		intercepts.registerIntercept(_explicit_intercepts);
		
		// then content intercept		
		intercepts.registerIntercept(_content_intercept);
		
		_http_server = new ReviewWebServer("Reviewer", new NetworkContext(), intercepts);
		startServer(_http_server);
		
		// Both servers share one intercept list, so an explicit intercept registered later applies
		// to HTTP and SSL alike.
		_ssl_server = new ReviewWebServer("Reviewer SSL", new NetworkContext(), intercepts);
		_ssl_server.setSecure(true);
		startServer(_ssl_server);
		
		Debug.log.out("Reviewer() - started on ports: HTTP="+_http_server.getPort()+", SSL="+_ssl_server.getPort());
		
		if(SystemProperties.getInstance().isContentViewerPassthroughEnabled()) {
			setPassthroughEnabled(true);
		}
	}
	/**
	 * The port is picked before start; if start throws, the failure is only logged, and the server
	 * keeps the chosen port even though nothing listens on it.
	 */
	private static void startServer(ReviewWebServer server) {
		int port = PortTester.findAvailableServerPort();
		server.setPort(port);
		try {
			server.start();
		} catch(IOException e) {
			StringBuilder builder = new StringBuilder(80);
			builder.append("Reviewer() - unable to start ReplayWebServer ");
			if(server.isSecure()) {
				builder.append("(SSL) ");
			}
			builder.append("on port ");
			builder.append(server.getPort());
			Debug.log.out(builder.toString(), e);
		}
	}
	public void setPassthroughEnabled(boolean passthrough_enabled) {
		_content_intercept.setPassthroughEnabled(passthrough_enabled);
	}
	
	public int getHttpPort() {
		return _http_server.getPort();
	}
	public int getHttpsPort() {
		return _ssl_server.getPort();
	}
	/**
	 * This forces the server off of all content testcase information and closes the
	 * active connections of both servers.
	 */
	public void clearSelection() {
		_selection_state.clear();
		_http_server.selectionChanged();
		_ssl_server.selectionChanged();
	}
	
	/** 
	 * Used to set what is currently displayed in the browser for the response.  Set to null
	 * in order to clear location.
	 */
	public void setLocation(HTTPTestCase testcase, HttpTransaction txn, boolean isError) {
		// Any selection change ends with selectionChanged() on both servers, so open browser
		// connections get no response tied to the old selection.
		if(testcase == null) {
			_selection_state.clear();
		} else if(isError) {
			// if we are in an error state, register the transaction's URL explicitly
			String url_to_load = txn.getRequest().getFullURL(txn.isSecure());

			// strip the query string from diagnostic requests
			if(url_to_load.contains("/diagnostic/") && url_to_load.contains("?")) {
				// Example: a URL ending in "/diagnostic/x?id=5" is registered as "/diagnostic/x",
				// so the intercept matches without the query string.
				url_to_load = url_to_load.substring(0, url_to_load.indexOf('?'));
			}
			_explicit_intercepts.registerIntercept(new UrlIntercept(url_to_load, txn.getResponse(), 1));
			// In the error case page 0 is selected and no transaction index is set, so content
			// lookup starts at page 0 and searches outward.
			_selection_state.clear();
			_selection_state._testcase = testcase;
			_selection_state._page_index = 0;
		} else {
			// we are good to get from the content
			_selection_state._testcase = testcase;
			_selection_state._page_index = testcase.findContainingPageIndex(txn);
			WebPage page = testcase.getPage(_selection_state._page_index);
			int txn_index = page.findTransaction(txn);
			// Only transactions at or after the page's own transaction are served directly;
			// earlier ones are left to URL matching.
			if(txn_index >= page.findPageTransaction()) {
				_selection_state._transaction_index = txn_index;
			} else {
				_selection_state._transaction_index = -1;
			}
		}
		
		_http_server.selectionChanged();
		_ssl_server.selectionChanged();
	}
	
	/**
	 * Used to register an explicit intercept, checked before the content intercept.
	 */
	public void registerIntercept(ProxyIntercept intercept) {
		_explicit_intercepts.registerIntercept(intercept);
	}
	
	/**
	 * Adds the listener to both underlying servers.
	 */
	public void addConnectionListener(ConnectionListener listener) {
		_http_server.addConnectionListener(listener);
		_ssl_server.addConnectionListener(listener);
	}
	/**
	 * Removes the listener from both underlying servers.
	 */
	public void removeConnectionListener(ConnectionListener listener) {
		_http_server.removeConnectionListener(listener);
		_ssl_server.removeConnectionListener(listener);
	}
	
	private final InterceptList _explicit_intercepts = new InterceptList();
	private final ReviewerContentIntercept _content_intercept;
	private final ReplaySelectionState _selection_state = new ReplaySelectionState();
	private ReviewWebServer _http_server;
	private ReviewWebServer _ssl_server;
	private static Reviewer INSTANCE = null;
}
