/*
 * Starts a separate Jetty server for the self-test context on a fixed port. It then starts the
 * Equinox HTTP registry bundle if that bundle is only resolved, so its registered servlets are
 * served. Any exception is logged and startup goes on.
 */
package com.dalvinia.httpui.selftest;

import com.webperfcenter.util.Debug;

import java.util.Dictionary;
import java.util.Hashtable;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.http.jetty.JettyConfigurator;
import org.eclipse.ui.IStartup;
import org.osgi.framework.Bundle;

/*
 * Initializes the toy test webapp that comes with Web Performance Tester.
 */

public class SelfTestInitializer implements IStartup {	
    public SelfTestInitializer() {}	
	final public static String WEBAPP_CONTEXT = "self-test";
    
	@Override
	public void earlyStartup () {
		try {
			Dictionary properties = new Hashtable();
			properties.put("other.info", "com.dalvinia.httpui.selftest");
			// Fixed port, unlike WebAppManager, which asks for any free port.
			properties.put("http.port", Integer.valueOf(7979));
			JettyConfigurator.startServer(WEBAPP_CONTEXT, properties);
			Bundle bundle = Platform.getBundle("org.eclipse.equinox.http.registry");
			// START_TRANSIENT starts the bundle for this run without changing its persistent
			// autostart setting.
			if (bundle.getState() == Bundle.RESOLVED) {
				bundle.start(Bundle.START_TRANSIENT);
			}
		}
		catch (Exception ex) {
			Debug.log.out("Couldn't start self test servlet - ", ex);
		}
	}
}
