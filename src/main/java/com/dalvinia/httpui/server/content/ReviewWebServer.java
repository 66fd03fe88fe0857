/*
 * Answers incoming browser connections by pairing each one with a proxy worker that uses the
 * intercept list given at construction. The worker is plain or SSL depending on isSecure(). Every
 * handler created is kept in a list until selectionChanged() closes and removes all of them. The
 * test case field is only stored and returned here.
 */
package com.dalvinia.httpui.server.content;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.recorder.InterceptList;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.BaseConnectionListener;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnection;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionHandlerFactory;
import com.dalvinia.net.http.server.BaseServer;
import com.dalvinia.net.http.server.proxy.EmptyWebProxyListener;
import com.dalvinia.net.http.server.proxy.WebProxyServerWorker;
import com.dalvinia.net.http.server.proxy.WebProxyServerWorkerSSL;

import java.util.ArrayList;

public class ReviewWebServer extends BaseServer {
	private final InterceptList _intercept_list;

    public ReviewWebServer(String name, NetworkContext context, InterceptList intercept) {
		super(name, context);
		_intercept_list = intercept;
	}

	protected ChannelConnectionHandler handleConnection(ChannelConnection connection) {
		if(_debug_progress) {
			Debug.log.out("ReplayWebServer.handleConnection() - incoming connection!");
		}
		// The same isSecure() flag decides both how the handler is built and which worker class is
		// created below.
		BrowserConnectionHandler handler = ConnectionHandlerFactory.createWholeMessageBrowserConnectionHandler(_runner, connection, isSecure());
		if(isSecure()) {
			// The worker is constructed but not stored; it receives the handler directly.
			new WebProxyServerWorkerSSL(_runner, _context, handler, new BaseConnectionListener(), new EmptyWebProxyListener(), _intercept_list);	
		} else {
			new WebProxyServerWorker(_runner, _context, handler, new BaseConnectionListener(), new EmptyWebProxyListener(), _intercept_list);
		}
		// Recorded so that selectionChanged() can close it later.
		_active_connections.add(handler);
		
		return handler;
	}
	
	public HTTPTestCase getTestcase() {
		return _testcase;
	}
	public void setTestcase(HTTPTestCase testcase) {
		if(_debug_progress) {
			Debug.log.out("ReplayWebServer.setTestcase() - using testcase "+testcase);
		}
		_testcase = testcase;
	}
	
	/**
	 * close all the currently active connections.  Should be called whenever the underlying
	 * ReplaySelectionState changes
	 */
	public void selectionChanged() {
		if(_debug_progress) {
			Debug.log.out("ReplayWebServer.selectionChanged()");
		}
		// Each handler is taken off the front of the list before close(null) is called, so the
		// list is empty when the loop ends.
		while(_active_connections.size() > 0) {
			BrowserConnectionHandler handler = _active_connections.remove(0);
			handler.close(null);
		}
	}
	
	/**
	 * Handlers created since the last selectionChanged(), in the order their connections arrived.
	 */
	private final ArrayList<BrowserConnectionHandler> _active_connections = new ArrayList<BrowserConnectionHandler>();
	private HTTPTestCase _testcase;
	/**
	 * Read once when the class loads, from the "ReplayWebServer.progress" debug property; the log
	 * calls in this class run only when it is true.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("ReplayWebServer.progress");
}
