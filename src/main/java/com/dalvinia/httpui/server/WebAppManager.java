/*
 * Starts the main web app's Jetty server once and hands its base URL to ReportManager. The
 * synchronized method tracks two flags, so repeat calls do nothing. A failure after the server
 * starts is retried on the next call without starting a second server. The second phase starts the
 * HTTP registry bundle, finds this plug-in's HttpService by its other.info filter, then reads the
 * port and host back to build the URL.
 */
package com.dalvinia.httpui.server;

import com.webperfcenter.trainer.model.SystemProperties;
import com.dalvinia.report.ReportManager;

import java.util.Dictionary;
import java.util.Hashtable;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.http.jetty.JettyConfigurator;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/*
 * Manages starting up the web application, which is a singleton.
 */

public class WebAppManager {
    /**
     * Set only after startServer returns, so a failed start is tried again on the next call.
     */
    private static boolean _webapp_started = false;
    private static boolean _webapp_running = false;
    
    final public static String WEBAPP_CONTEXT = "wpi_webapp";

    public static synchronized void ensureWebappRunning () throws Exception 
    {
        if ( ! _webapp_started) {
            Dictionary properties = new Hashtable();
            properties.put("other.info", "com.dalvinia.httpui");
            // Port 0 lets the server choose; the real port is read back from the service
            // properties below.
            properties.put("http.port", Integer.valueOf(0)); // any available port
            JettyConfigurator.startServer(WEBAPP_CONTEXT, properties);
            _webapp_started = true;
        }
        if ( ! _webapp_running) {
            Bundle bundle = Platform.getBundle("org.eclipse.equinox.http.registry");
            if (bundle.getState() == Bundle.RESOLVED) {
                bundle.start(Bundle.START_TRANSIENT);
            }
            // The filter matches the other.info value set above, which tells this server's service
            // apart from the self-test server's.
            ServiceReference[] references = bundle.getBundleContext().getServiceReferences("org.osgi.service.http.HttpService", "(other.info=com.dalvinia.httpui)");
            Object assigned_port = references[0].getProperty("http.port");
            Object assigned_host = references[0].getProperty("http.host");

            if ((assigned_host == null) || SystemProperties.getInstance().requireReportServerHostnameOverride()) {
                assigned_host = "localhost";
            }

            ReportManager.setBaseURL(getUrl(assigned_host, assigned_port, WEBAPP_CONTEXT));
            _webapp_running = true;
        }		
    }
    
    private static String getUrl(Object assigned_host, Object assigned_port, String path) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://");
        sb.append(assigned_host);
        sb.append(':');
        sb.append(assigned_port);
        sb.append('/');
        if (path != null){
            sb.append(path);
            sb.append('/');
        }
        return sb.toString();
    }   
}
