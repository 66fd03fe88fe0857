package com.dalvinia.plugin.wpicore.browser;

import com.webperfcenter.util.Debug;
import com.dalvinia.net.http.MultiProtocolServer;

/*
 * Stand-in for the application's browser launch synchronizer. The embedded browser here
 * (WebKitGTK through SWT) has no in-process proxy settings API, so no settings are ever applied.
 */

public class BrowserLaunchSynchronizer {
	public static boolean _debug_progress = false;

	/** Returns whether the in-process browser now uses the server as its proxy: never here. */
	public static boolean applySettingsForInProcessBrowser(MultiProtocolServer server) {
		Debug.log.out("BrowserLaunchSynchronizer - no in-process proxy settings for HTTP=" + server.getHttpPort() + ", HTTPS=" + server.getHttpsPort());
		return false;
	}
}
