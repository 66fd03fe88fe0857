package com.dalvinia.swt.async;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;

/*
 * Stand-in for the application's UI updater: runs widget updates later on the UI thread,
 * skipping widgets disposed by then.
 */

public class AsyncUpdater {
	private static final AsyncUpdater INSTANCE = new AsyncUpdater();

	public static AsyncUpdater getInstance() {
		return INSTANCE;
	}

	public static void asyncIfNotDisposed(final Widget widget, final Runnable runnable) {
		if (widget.isDisposed()) {
			return;
		}
		widget.getDisplay().asyncExec(() -> {
			if (!widget.isDisposed()) {
				runnable.run();
			}
		});
	}

	public void pushBrowser(final Browser browser, final String url) {
		asyncIfNotDisposed(browser, () -> browser.setUrl(url));
	}

	public void updateButton(final Button button, final String text) {
		asyncIfNotDisposed(button, () -> button.setText(text));
	}

	public void layout(final Composite composite) {
		asyncIfNotDisposed(composite, () -> composite.layout(true));
	}
}
