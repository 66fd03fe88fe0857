package com.dalvinia.httpui.viewers.browser;

import com.webperfcenter.trainer.model.SystemProperties;
import com.dalvinia.httpui.server.content.Reviewer;

import org.eclipse.swt.browser.Browser;

/**
 * Used to provide different proxy settings (or do nothing) to Browser widgets during creation.
 */
public abstract class WidgetProxificationCommand {
	/**
	 * Called while the WPBrowser is being built; implementations are expected to create the
	 * browser control and complete its initialization.
	 */
	public abstract void proxifyWidget( WPBrowser parent );
	
	public static WidgetProxificationCommand getReportProxificationCommand(){
		// Returns NO_PROXIFICATION_COMMAND when the report viewer proxy bypass is allowed;
		// otherwise whatever command is currently the default, read under the class lock.
		return SystemProperties.getInstance().allowReportViewerProxyBypass() ? 
				NO_PROXIFICATION_COMMAND :
				getDefaultProxificationCommand();
	}
	
	public static synchronized WidgetProxificationCommand getDefaultProxificationCommand(){
		return _default_proxy_command;
	}
	
	public static synchronized void setDefaultProxificationCommand( WidgetProxificationCommand command ){
		// Rejecting null keeps getDefaultProxificationCommand from ever returning null, since the
		// field starts non-null as well.
		if( command == null ){throw new NullPointerException();}
		_default_proxy_command = command;
	}
	
	/** Creates the browser control, configures it for the Reviewer's ports and completes its initialization. */
	public static final WidgetProxificationCommand CREATE_AND_PROXIFY_COMMAND = new WidgetProxificationCommand(){
		@Override
		public void proxifyWidget( final WPBrowser parent ){
			Browser browser = parent.createBrowserControl();
			ProxyConfigurationHelper.configureBrowserProxy( browser, "localhost", Reviewer.getInstance().getHttpPort(), Reviewer.getInstance().getHttpsPort() );
			parent.completeBrowserInitialization();
		}
	};
	
	/** Creates the browser control and completes its initialization. */
	public static final WidgetProxificationCommand NO_PROXIFICATION_COMMAND = new WidgetProxificationCommand(){
		@Override
		public void proxifyWidget( WPBrowser parent ){
			parent.createBrowserControl();
			parent.completeBrowserInitialization();
		}
	};
	
	// declared after the constants so that it is initialized with a non-null command
	private static WidgetProxificationCommand _default_proxy_command = WidgetProxificationCommand.CREATE_AND_PROXIFY_COMMAND;

}
