package com.webperfcenter.browser;

/*
 * Stand-in for the application's browser configuration: the system default browser is the one
 * named by the systemDefaultBrowser property, or none.
 */

public class BrowserConfigurationManager {
	private static final BrowserConfigurationManager INSTANCE = new BrowserConfigurationManager();

	public static BrowserConfigurationManager getInstance() {
		return INSTANCE;
	}

	public Browser getSystemDefaultBrowser() {
		String name = System.getProperty("systemDefaultBrowser");
		return name == null ? null : new Browser(name);
	}
}
