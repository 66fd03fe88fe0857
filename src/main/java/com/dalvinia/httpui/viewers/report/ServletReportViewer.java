/*
 * Shows compound reports in an embedded browser widget and turns its navigation into report
 * events. The constructor makes sure the web app is running; createControl must then be called
 * once before navigateTo, stopNavigation or the back and forward methods, which all use the
 * browser it builds. Links to export resources are caught before they load and are written to a
 * file the user picks. Each finished load tells the registered navigation listeners which section,
 * if any, is now shown. A static block marks socket and end-of-file errors as ignorable for the
 * report panel.
 */
package com.dalvinia.httpui.viewers.report;

import com.webperfcenter.util.Debug;
import com.dalvinia.httpui.server.report.WebAppManager;
import com.dalvinia.httpui.viewers.browser.WPBrowser;
import com.dalvinia.httpui.viewers.browser.WidgetProxificationCommand;
import com.dalvinia.plugin.wpicore.editors.reports.ReportEditorPanel;
import com.dalvinia.plugin.wpicore.editors.reports.ReportNavigationListener;
import com.dalvinia.plugin.wpicore.editors.reports.ReportViewer;
import com.dalvinia.report.ReportManager;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportContentResource;
import com.dalvinia.report.builder.ReportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.util.MethodDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ServletReportViewer implements ReportViewer {
	
	public ServletReportViewer() throws Exception {
		WebAppManager.ensureWebappRunning();
	}

	private WPBrowser _browser;
	public Control createControl(final Composite parent) {
		// A second call would build a second browser over the first, so it is refused; only
		// dispose clears the field and allows a new one.
		if( _browser != null )
			throw new IllegalStateException();
		
		_browser = new WPBrowser( parent, SWT.BORDER, WidgetProxificationCommand.getReportProxificationCommand() );
		
		_browser.setNavigationEnabled( true );
		
		_browser.addLocationListener( new LocationListener() {
			public void changing( final LocationEvent event ) {
				final String url = event.location;
				final ReportResource resource = ReportManager.getInstance().getResource( url );
				
				// Only export links are intercepted; any other URL, including one with no known
				// resource (a null result fails instanceof), loads normally.
				if( !(resource instanceof ExportResource) ) return;
				
				// Cancelling the load keeps the browser on the current page while the export is
				// saved to disk instead.
				event.doit = false;
				final Shell shell = ((Control)event.widget).getShell();
					
				final FileDialog save_dialog = new FileDialog( shell, SWT.SAVE );
				
				save_dialog.setFileName( resource.getId() );
				save_dialog.setFilterExtensions( new String[] { "*.csv" } );

				final String filename = save_dialog.open();
				
				// A null name means the dialog was cancelled, so nothing is written.
				if (filename != null) {
					try {
						final FileOutputStream outstream = new FileOutputStream( new File( filename ) );
						
						try {
							resource.writeContent( outstream );
						} finally {
							// Closing in finally releases the file even when writeContent fails
							// part way.
							outstream.close();
						}
					} catch( Exception e ) {
						Debug.log.out( "ServletReportViewer.changing()", e );
						// the user is told that the export was not written
						final MessageBox error_box = new MessageBox( shell, SWT.ICON_ERROR | SWT.OK );
						error_box.setMessage( e.toString() );
						error_box.open();
					}
				}
			}

			public void changed( final LocationEvent event ) {
				final ReportResource resource = ReportManager.getInstance().getResource( event.location );
				ReportSection section = null;
				if( resource instanceof ReportContentResource ) {
					section = ((ReportContentResource) resource).getSection();
				}
				// Pages that are not report content, or have no known resource, are reported with
				// a null section.
				_section_changed_listener.navigationChanged( section );
			}
		} );
		
		return _browser;
	}
	
	public void	navigateTo( final CompoundReport report, final ReportSection section ) {
		_browser.setUrl( report.getFullUrl( section ) );
	}
	
	public void	stopNavigation() {
		_browser.stop();
	}
	
	private final MethodDispatcher _section_changed_listeners = new MethodDispatcher( ReportNavigationListener.class );
	/**
	 * Must stay declared after the dispatcher, because field initializers run in textual order;
	 * calls on this object go to that dispatcher, whose targets addNavigationListener adds.
	 */
	final ReportNavigationListener _section_changed_listener = (ReportNavigationListener) MethodDispatcher.getImplementation( _section_changed_listeners );
	public void addNavigationListener( final ReportNavigationListener listener ) {
		_section_changed_listeners.addTarget( listener );
	}

	public void goBack() {
		_browser.goBack();
	}
	
	public boolean isBackEnabled() {
		return _browser.isBackEnabled();
	}

	public void goForward() {
		_browser.goForward();
	}
	
	public boolean isForwardEnabled() {
		return _browser.isForwardEnabled();		
	}
	
	static {
		// Runs once when the class loads, before any viewer is constructed.
		registerIgnorableExceptions();
	}
	
	/**
	 * Registers exception types that are commonly thrown by normal navigation within the
	 * Jetty embedded web server.
	 */
	private static void registerIgnorableExceptions() {
		ReportEditorPanel.registerIgnorableException( SocketException.class );

		// Jetty EofException may be in org.eclipse.jetty.io or org.mortbay.jetty;
		// try org.eclipse.jetty.io first, then org.mortbay.jetty
		try {
			ReportEditorPanel.registerIgnorableException( Class.forName( "org.eclipse.jetty.io.EofException" ).asSubclass( IOException.class ) );
		} catch( ClassNotFoundException e1 ) {
			try {
				ReportEditorPanel.registerIgnorableException( Class.forName( "org.mortbay.jetty.EofException" ).asSubclass( IOException.class ) );
			} catch( ClassNotFoundException e2 ) {
				// If neither class is found, only the socket error stays registered; the failure
				// is logged, not thrown.
				Debug.log.out( "ServletReportViewer.registerIgnorableExceptions - Jetty EofException not available (tried both org.eclipse.jetty.io and org.mortbay.jetty)", e2 );
			}
		}
	}
	
	public void dispose() {
		// Dropping the reference lets createControl build a new browser on a later call.
		_browser = null;
	}
}
