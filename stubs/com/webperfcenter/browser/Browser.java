package com.webperfcenter.browser;

import com.webperfcenter.util.Debug;

/*
 * Stand-in for the application's configured external browser.
 */

public class Browser {
	public Browser(String name) {
		_name = name;
	}

	public void clearCache() {
		Debug.log.out("Browser.clearCache() - " + _name);
	}

	private final String _name;
}
