package com.dalvinia.httpui;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Runs the SWT event loop for tests that show a browser.
 */
public class SwtTesting {
	/** Dispatches events until the condition holds or 30 seconds pass; returns the condition. */
	public static boolean spinUntil(BooleanSupplier condition) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// readAndDispatch returns false when no event was waiting, so the short sleep keeps
			// the loop from spinning hard while the condition is polled.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// An interrupt ends the wait as if the condition never held.
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Only direct children are searched, and the first Browser wins; null when there is none.
	 */
	public static Browser browserOf(Composite composite) {
		for (Control child : composite.getChildren()) {
			if (child instanceof Browser) {
				return (Browser) child;
			}
		}
		return null;
	}

	/** The script's result, or null while the page cannot run it yet. */
	public static Object evaluate(Browser browser, String script) {
		try {
			return browser.evaluate(script);
		} catch (SWTException e) {
			return null;
		}
	}
}
