package com.dalvinia.plugin.wpicore.browser;

/*
 * Stand-in for the application's listener of embedded browser launches.
 */

public interface BrowserLaunchListener {
	void browserLaunchComplete();

	void browserLaunchFailed();
}
