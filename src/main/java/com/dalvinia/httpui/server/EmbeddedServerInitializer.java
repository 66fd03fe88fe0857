/*
 * Runs once at workbench startup and reads the system properties singleton before touching the
 * browser synchronizer. An exception from applying the settings is logged, not propagated. A false
 * result or an exception leaves the proxification default that was already set.
 */
package com.dalvinia.httpui.server;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.dalvinia.httpui.server.content.Reviewer;
import com.dalvinia.httpui.viewers.browser.WidgetProxificationCommand;
import com.dalvinia.plugin.wpicore.browser.BrowserLaunchSynchronizer;

import org.eclipse.ui.IStartup;

/*
 * Applies the in-process browser settings at startup. Widget proxification is turned off
 * when proxy stubs are disabled or when the settings were applied successfully.
 */

public class EmbeddedServerInitializer implements IStartup {

    @Override
    public void earlyStartup() {		
		if (!SystemProperties.getInstance().useProxyStubsForEmbeddedBrowsers()) {
			Debug.log.out("EmbeddedServerInitializer.earlyStartup() - proxy stubs disabled, using NO_PROXIFICATION_COMMAND");
			WidgetProxificationCommand.setDefaultProxificationCommand(WidgetProxificationCommand.NO_PROXIFICATION_COMMAND);
			// Returning here skips applying in-process browser settings entirely.
			return;
		}
        try {
			// Reached only when proxy stubs are enabled; the Reviewer singleton is passed as the
			// settings target.
			final boolean success = BrowserLaunchSynchronizer.applySettingsForInProcessBrowser(Reviewer.getInstance());
			if (success) {
				WidgetProxificationCommand.setDefaultProxificationCommand(WidgetProxificationCommand.NO_PROXIFICATION_COMMAND);
			}
        } catch (Exception ex) {
            Debug.log.out("EmbeddedServerInitializer.earlyStartup() - embedded browser stub initialization failed", ex);
        }
    }

}
