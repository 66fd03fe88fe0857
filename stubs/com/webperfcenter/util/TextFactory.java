package com.webperfcenter.util;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for the application's text catalogue: the texts this plug-in asks for, by key; an
 * unknown key is answered with the key itself.
 */

public class TextFactory {
	private static final Map<String, String> TEXTS = new HashMap<String, String>();
	static {
		TEXTS.put("WPBrowser.message.init", "Starting the embedded browser...");
		TEXTS.put("WPBrowser.message.fail", "The embedded browser could not be started. Press here for support.");
		TEXTS.put("WPBrowser.message.fail.nodefault", "The embedded browser could not be started and no default browser is set. Press here for support.");
		TEXTS.put("WebPageContentViewer.disabled_applet", "This content holds a Java applet, which the embedded browser does not show.");
		TEXTS.put("TypedContentViewer.disabled", "There is no content of this type to show.");
	}

	public static String getText(String key) {
		String text = TEXTS.get(key);
		return text == null ? key : text;
	}
}
