/*
 * Starts an embedded Jetty HTTP server for the report webapp and publishes its base URL to
 * ReportManager. The synchronized method keeps two static flags, so the server is started at most
 * once per process. If finding the URL fails after the server has started, a later call retries
 * only the discovery.
 */
package com.dalvinia.httpui.server.report;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.dalvinia.report.ReportManager;

import java.util.Dictionary;
import java.util.Hashtable;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.http.jetty.JettyConfigurator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class WebAppManager {
	
	public static final String WEBAPP_CONTEXT = "wpi_webapp"; //$NON-NLS-1$
	
	public static synchronized void ensureWebappRunning() throws Exception {
		if (!_webapp_started) {
			Dictionary<String, Object> ht = new Hashtable<String, Object>( );
			ht.put( "other.info", "com.dalvinia.httpui" ); //$NON-NLS-1$ //$NON-NLS-2$
			// Port 0 leaves the choice of a free port to the server; the port it actually bound is
			// read back from the service below.
			ht.put( "http.port", 0 ); //$NON-NLS-1$
			JettyConfigurator.startServer(WEBAPP_CONTEXT, ht);
			_webapp_started = true;
		}
		if (!_webapp_running) {
			final Bundle bundle = Platform.getBundle("org.eclipse.equinox.http.registry"); //$NON-NLS-1$
			if ( bundle.getState( ) == Bundle.RESOLVED ){ 
				bundle.start( Bundle.START_TRANSIENT ); 
			} 
			BundleContext context = bundle.getBundleContext( ); 
			// The filter matches the other.info value set above, so only this server's HttpService
			// is found.
			ServiceReference[] refs = context.getServiceReferences( 
					"org.osgi.service.http.HttpService"//$NON-NLS-1$
					, "(other.info=com.dalvinia.httpui)" );//$NON-NLS-1$
	        Object port = refs[0].getProperty( "http.port" ); //$NON-NLS-1$
	        Object host = refs[0].getProperty( "http.host" ); //$NON-NLS-1$
	        if( host == null || SystemProperties.getInstance().requireReportServerHostnameOverride( ) ) {
	        	host = "localhost"; //$NON-NLS-1$
	        }
	        String baseUrl = "http://" + host + ":" + port + '/'+ WEBAPP_CONTEXT + '/'; //$NON-NLS-1$ //$NON-NLS-2$
	        ReportManager.setBaseURL(baseUrl);

			// Set only after the URL has been published, so a failed lookup repeats on the next
			// call.
			_webapp_running = true;
	        Debug.log.out( "WebAppManager: report webapp running at " + baseUrl ); //$NON-NLS-1$
		}
	}

	private static boolean _webapp_started = false;
	private static boolean _webapp_running = false;

}
