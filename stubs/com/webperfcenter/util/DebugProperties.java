package com.webperfcenter.util;

/*
 * Stand-in for the application's debug switches: a switch is on when the Java system property of
 * the same name is "true", e.g. -DWPBrowser.status=true.
 */

public class DebugProperties {
	public static boolean getDebugState(String name) {
		return Boolean.getBoolean(name);
	}
}
