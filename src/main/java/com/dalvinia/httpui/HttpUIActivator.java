package com.dalvinia.httpui;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/*
 * Bundle activator for the HTTP UI plug-in; it has nothing to do on start or stop.
 */

public class HttpUIActivator implements BundleActivator {

	/**
	 * Both lifecycle callbacks are intentionally empty; the plug-in holds no resources that need
	 * setup or release.
	 */
	@Override
	public void start(BundleContext context) throws Exception {
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}
}
