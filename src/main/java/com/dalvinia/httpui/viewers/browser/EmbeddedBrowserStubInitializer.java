/*
 * At workbench startup, and only when system properties ask for proxy stubs for embedded browsers,
 * applies the in-process browser settings for the Reviewer. If they were applied, it makes
 * no-proxification the default widget command. Failures are logged rather than thrown.
 */
package com.dalvinia.httpui.viewers.browser;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.dalvinia.httpui.server.content.Reviewer;
import com.dalvinia.plugin.wpicore.browser.BrowserLaunchSynchronizer;

import org.eclipse.ui.IStartup;

public class EmbeddedBrowserStubInitializer implements IStartup {

	@Override
	public void earlyStartup() {
		if (!SystemProperties.getInstance( ).useProxyStubsForEmbeddedBrowsers( )) {
			// nothing to do;
			return;
		}
		try {
			boolean apply = BrowserLaunchSynchronizer.applySettingsForInProcessBrowser(Reviewer.getInstance( ));
			// When the synchronizer reports false, the existing default command is left unchanged.
			if ( apply ) {
				WidgetProxificationCommand.setDefaultProxificationCommand( WidgetProxificationCommand.NO_PROXIFICATION_COMMAND );
			}
		} catch (Exception e) {
			Debug.log.out( "EmbeddedBrowserStubInitializer.earlyStartup() - embedded browser stub initialization failed", e ); //$NON-NLS-1$
		}
	}

}
