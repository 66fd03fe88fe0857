package com.webperfcenter.util;

/*
 * Stand-in for the application's debug log: writes each message, and the stack trace of any
 * throwable, to standard output.
 */

public class Debug {
	public static final Debug log = new Debug();

	public synchronized void out(String message) {
		System.out.println(message);
	}

	public synchronized void out(String message, Throwable t) {
		System.out.println(message);
		if (t != null) {
			t.printStackTrace(System.out);
		}
	}
}
