/*
 * Wraps an SWT Browser in a composite that, through a StackLayout, shows either a message button
 * or the browser control. The constructor shows the message button and hands the widget to a
 * proxification command; createBrowserControl must run before completeBrowserInitialization, which
 * throws otherwise and then brings the browser to the top. Until initialization, setUrl and
 * setContent only store the request, and checkHoldStatus later loads it. Each URL load starts a
 * timeout that stops the browser if no completed progress event arrives first, and changing()
 * vetoes navigation to unlisted locations unless navigation is enabled.
 */
package com.dalvinia.httpui.viewers.browser;

import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.server.SystemFactory;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.browser.BrowserLaunchListener;
import com.dalvinia.plugin.wpicore.browser.BrowserLaunchSynchronizer;
import com.dalvinia.plugin.wpicore.support.SupportWizard;
import com.dalvinia.swt.async.AsyncUpdater;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

public class WPBrowser extends Composite implements LocationListener, PaintListener, BrowserLaunchListener, SelectionListener, ProgressListener {

	/**
	 * Null until createBrowserControl runs; clear, goBack, goForward and the listener methods
	 * dereference it, so they need it created first.
	 */
	private Browser _browser;
	
	public WPBrowser(Composite parent, int style, WidgetProxificationCommand command) {
		super(parent, style);
		_layout = new StackLayout();
		setLayout(_layout);
		_message_button = new Button(this, SWT.PUSH);
		_message_button.setText(TextFactory.getText("WPBrowser.message.init")); //$NON-NLS-1$
		_message_button.addSelectionListener(this);
		_layout.topControl = _message_button;
		try {
			command.proxifyWidget(this);
		}
		catch (Exception e) {
			// If proxification throws, the message depends on whether a system default browser is
			// configured at all.
			if (BrowserConfigurationManager.getInstance().getSystemDefaultBrowser() == null) {
				showMessage(TextFactory.getText("WPBrowser.message.fail.nodefault")); //$NON-NLS-1$
			}
			else {
				showMessage(TextFactory.getText("WPBrowser.message.fail")); //$NON-NLS-1$
			}
		}
	}

	/**
	 * A second call throws, so each composite owns exactly one browser control; this object
	 * listens to its location, paint and progress events, and the control gets an empty pop-up
	 * menu.
	 */
	public Browser createBrowserControl() {
		if (_browser != null) {
			throw new IllegalStateException("Browser Control already initialized");
		}
		_browser = new Browser(this, SWT.NONE);
		_browser.addLocationListener(this);
		_browser.addPaintListener(this);
		_browser.addProgressListener(this);
		_browser.setMenu(new Menu(this));
		return _browser;
	}
	
	public boolean isBrowserInitialized() {
		return _browser_initialized;
	}
	
	public void setUrl(String url) {
		// Before initialization only the latest request is kept: a held URL replaces any held
		// content, and checkHoldStatus loads it later.
		if (!_browser_initialized) {
			_held_url = url;
			_held_content = null;
			if (_debug_status) {
				Debug.log.out("WPBrowser.setUrl() - holding URL: " + url);
			}
		}
		else {
			_url = url;
			_held_url = null;
			_held_content = null;
			if (_debug_status) {
				Debug.log.out("WPBrowser.setUrl() - going to URL: " + url + " (starting timeout)");
			}
			// Start timeout before loading
			startLoadTimeout();
			_browser.setUrl(_url);
		}
	}
	
	/**
	 * Content set before initialization completes is held, like a URL, and loaded later.
	 */
	public void setContent(String content) {
		// Clearing _url means changing() no longer approves the previous URL as the current one.
		_url = null;
		_held_url = null;
		_held_content = null;
		if (!_browser_initialized) {
			_held_content = content;
		}
		else {
			_browser.setText(content);
		}
		if (_debug_status) {
			// The preview is at most 79 characters: a length of 200 gives num_chars 80 and
			// substring(0, 79); an empty string is raised to 1 so that substring(0, 0) is used
			// instead of substring(0, -1), which would throw.
			int num_chars = content.length();
			if (num_chars > 80) {
				num_chars = 80;
			}
			else if (num_chars == 0) {
				num_chars++;
			}
			Debug.log.out("WPBrowser.setContent() - showing content: " + content.substring(0, num_chars - 1) + "...");
		}
	}
	
	public void clear() {
		if (_debug_status) {
			Debug.log.out("WPBrowser.clear()");
		}
		// Only the held URL is dropped here; held content is kept, and the blank page is loaded
		// through AsyncUpdater.
		_held_url = null;
		if (!_browser.isDisposed()) {
			AsyncUpdater.getInstance().pushBrowser(_browser, BLANK_URL);
		}
	}
	
	public void stop() {
		_page_loading = false;
		if (_timeout_timer != null) {
			_timeout_timer.cancel();
			_timeout_timer = null;
		}
		// Once initialized, the running load is stopped; before that there is nothing loading, so
		// the held request is discarded instead.
		if (_browser_initialized) {
			_browser.stop();
		}
		else {
			_held_content = null;
			_held_url = null;
		}
	}

	public void setNavigationEnabled(boolean enabled) {
		// When true, changing() approves every location.
		_allow_navigation = enabled;
	}
	
	public void addLocationListener(LocationListener listener) {
		_browser.addLocationListener(listener);
	}
	
	public void removeLocationListener(LocationListener listener) {
		_browser.removeLocationListener(listener);
	}

	private void showMessage(String message) {
		_layout.topControl = _message_button;
		AsyncUpdater.getInstance().updateButton(_message_button, message);
		AsyncUpdater.getInstance().layout(this);
		if (_debug_status) {
			Debug.log.out("WPBrowser.showMessage() - showing message " + message);
		}
	}
	
	/**
	 * Each held field is cleared before loading so that later paint events do not reload it;
	 * because setUrl and setContent clear each other's held value, at most one is pending. Returns
	 * true only when something was loaded.
	 */
	private boolean checkHoldStatus() {
		//load any URL or content that was held back before initialization
		if (_held_url != null) {
			if (_debug_status) {
				Debug.log.out("WPBrowser.checkHoldStatus() - going to held URL " + _held_url + " (starting timeout)");
			}
			_url = _held_url;
			_held_url = null;
			// Start timeout before loading
			startLoadTimeout();
			_browser.setUrl(_url);
			return true;
		}
		else if (_held_content != null) {
			if (_debug_status) {
				int num_chars = _held_content.length();
				if (num_chars > 80) {
					num_chars = 80;
				}
				else if (num_chars == 0) {
					num_chars++;
				}
				Debug.log.out("WPBrowser.checkHoldStatus() - using held content " + _held_content.substring(0, num_chars-1) + "...");
			}
			String content = _held_content;
			_held_content = null;
			_browser.setText(content);
			return true;
		}
		return false;
	}

	@Override
	public void changed(LocationEvent locationEvent) {
		if (_debug_status) {
			Debug.log.out("WPBrowser.changed(): " + locationEvent.location);
		}
	}

	@Override
	public void changing(LocationEvent locationEvent) {
		if (!_allow_navigation
				&& !locationEvent.location.equals(BLANK_URL)
				&& !locationEvent.location.equals(SystemProperties.getInstance().getDiagnosticPageURL())
				&& !locationEvent.location.contains(SystemProperties.getInstance().getEmbeddedBrowserInitPageName())
				&& !locationEvent.location.startsWith("data:text/html")
				&& !locationEvent.location.startsWith("file:")
				&& !isLocalhostReviewerUrl(locationEvent.location)
				&& !locationEvent.location.equals(_url)) {
			locationEvent.doit = false; //disallow navigation away from the current URL
			if (_debug_status) {
				Debug.log.out("WPBrowser.changing() - denied navigation to " + locationEvent.location);
			}
		}
		else {
			if (_debug_status) {
				Debug.log.out("WPBrowser.changing() - approved: " + locationEvent.location);
			}
		}
	}
	
	/**
	 * Returns true if the URL is a localhost reviewer URL (127.0.0.1 or localhost on any port).
	 */
	private boolean isLocalhostReviewerUrl(String url) {
		if (url == null) {
			return false;
		}
		return url.startsWith("http://127.0.0.1:") || url.startsWith("http://localhost:");
	}

	@Override
	public void paintControl(PaintEvent paintEvent) {
		if (_debug_status) {
			Debug.log.out("WPBrowser.paintControl()");
		}
		// Paint events come from the browser control, which can paint before
		// completeBrowserInitialization, so a held request may be loaded as soon as the control
		// first paints.
		checkHoldStatus();
	}
	
	/**
	 * Shared by both dispose listeners; it is nulled once the browser is disposed so the
	 * composite's listener does not detach from a disposed control.
	 */
	DisposeListener _browser_dispose_listener = null;
	
	protected void completeBrowserInitialization() {
		if (_browser == null) {
			throw new IllegalStateException("Browser control has not yet been created");
		}
		// Set before checkHoldStatus below, so any setUrl or setContent after this point goes
		// straight to the browser.
		_browser_initialized = true;
		// Disposal is linked both ways: disposing the browser disposes this composite, and
		// disposing the composite removes this listener from the browser if it is still attached.
		_browser_dispose_listener = new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				if (!WPBrowser.this.isDisposed()) {
					WPBrowser.this.dispose();
				}
				_browser_dispose_listener = null;
			}};
		_browser.addDisposeListener(_browser_dispose_listener);
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				if (_browser_dispose_listener != null) {
					_browser.removeDisposeListener(_browser_dispose_listener);
				}
			}});
		_layout.topControl = _browser;
		layout();
		checkHoldStatus();
	}

	public void goBack() {
		_browser.back();
		
	}

	public boolean isBackEnabled() {
		return _browser.isBackEnabled();
	}
	
	public void goForward() {
		_browser.forward();
		
	}

	public boolean isForwardEnabled(){
		return _browser.isForwardEnabled();
	}

	
	private boolean _browser_initialized = false;
	/**
	 * Held requests waiting for initialization; at most one of these is non-null.
	 */
	private String _held_url = null;
	/**
	 * The URL loaded last, which changing() always approves while navigation is disabled.
	 */
	private String _url = null;
	private String _held_content = null;
	private boolean _allow_navigation = false;
	
	public Button _message_button;
	public static final String BLANK_URL = "about:blank"; //$NON-NLS-1$
	
	public StackLayout _layout;
	public static boolean _debug_status = DebugProperties.getDebugState("WPBrowser.status");
	
	// Progress tracking for page load timeout
	private Timer _timeout_timer;
	/**
	 * True from startLoadTimeout until completed, stop or the timeout itself; the timer task
	 * checks it before scheduling a stop.
	 */
	private boolean _page_loading = false;
	private static final int PAGE_LOAD_TIMEOUT_MS = 30000; // 30 seconds

	@Override
	public void changed(ProgressEvent event) {
		if (_debug_status) {
			Debug.log.out("WPBrowser.changed() - progress: " + event.current + "/" + event.total);
		}
	}

	@Override
	public void completed(ProgressEvent event) {
		if (_debug_status) {
			Debug.log.out("WPBrowser.completed() - page load finished");
		}
		// Any completed load, including content from setText, ends the pending timeout.
		_page_loading = false;
		if (_timeout_timer != null) {
			_timeout_timer.cancel();
			_timeout_timer = null;
		}
	}

	/**
	 * Each load gets a new Timer and cancels the previous one. The task runs on the Timer thread
	 * and hands the stop to the UI thread; there it compares the captured timer with the current
	 * field, so a queued stop from load A is skipped if load B started or stop/completed cleared
	 * the field.
	 */
	private void startLoadTimeout() {
		// Cancel any existing timer
		if (_timeout_timer != null) {
			_timeout_timer.cancel();
		}
		_page_loading = true;
		_timeout_timer = new Timer();
		final Timer timer = _timeout_timer;
		_timeout_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (_page_loading && !_browser.isDisposed()) {
					if (_debug_status) {
						Debug.log.out("WPBrowser.timeout() - page load timed out, stopping browser");
					}
					AsyncUpdater.asyncIfNotDisposed(_browser, new Runnable() {
						public void run() {
							// only while no other load or stop has replaced this timer
							if (_timeout_timer != timer) {
								return;
							}
							_browser.stop();
							_page_loading = false;
						}
					});
				}
			}
		}, PAGE_LOAD_TIMEOUT_MS);
	}

	@Override
	public void browserLaunchComplete() {
		// Initialization also replays a held request; the forced layout then sizes the newly shown
		// browser.
		completeBrowserInitialization();
		layout(true);
	}

	@Override
	public void browserLaunchFailed() {
		String message;
		// Check if this is a macOS Java 11 ContentView limitation
		if (isJava11Plus() && SystemFactory.getInstance().getSystem().isOSX()) {
			message = "ContentView on entire web pages is not supported on macOS with Java 11+ due to platform security restrictions. It does, however, work with individual URLs";
		} else {
			message = TextFactory.getText("WPBrowser.message.fail");
		}
		showMessage(message);
		Debug.log.out("WPBrowser.browserLaunchFailed()");
		// From here on, status logging stays on for this class and for BrowserLaunchSynchronizer,
		// since both flags are static.
		BrowserLaunchSynchronizer._debug_progress = true;
		_debug_status = true;
	}

	/**
	 * Checks if the current Java version is 11 or newer.
	 */
	private static boolean isJava11Plus() {
		// Only the first dotted part is read: "1.8.0_292" gives 1, so false; "17.0.2" gives 17 and
		// "11" gives 11, so true. A missing property or an unparseable part such as "17-ea" gives
		// true.
		String javaVersion = System.getProperty("java.version");
		if (javaVersion != null) {
			// Java 11 versions are like "11", "11.0.1", "17", etc.
			// Old versions like 1.8 are "1.8.x"
			String[] parts = javaVersion.split("\\.");
			if (parts.length > 0) {
				try {
					int majorVersion = Integer.parseInt(parts[0]);
					return majorVersion >= 11;
				} catch (NumberFormatException e) {
					// If we can't parse, assume newer is possible
					return true;
				}
			}
		}
		return true; // default to true for newer Java
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The message button opens the support wizard on this composite's shell.
		SupportWizard.launchWizard(getShell());
	}

	@Override
	public void dispose() {
		// Stop any ongoing page load and cancel timeout timer
		stop();

		// Navigate to a blank page before disposal
		if (_browser != null && !_browser.isDisposed()) {
			try {
				_browser.setUrl(BLANK_URL);
			} catch (Exception e) {
				// Ignore errors during shutdown
			}
		}
		super.dispose();
	}

}
