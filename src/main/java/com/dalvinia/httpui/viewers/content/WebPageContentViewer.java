/*
 * Decides whether a recorded HTTP transaction can and should be shown in an embedded browser, and
 * shows it by sending the browser to the local Reviewer HTTP server instead of the original site.
 * isViewable and isPreferred screen the response by its Content-Type and by
 * EmbeddedBrowserContentAuthorizer. showContent records the selection and calls gotoPage, which
 * first hands the testcase and transaction to the Reviewer through updateServer and then navigates
 * to a loopback URL on the Reviewer's port. The widget is created in createContent; disposing it
 * nulls _browser and clears the Reviewer's location, so navigation only happens while _browser is
 * non-null.
 */
package com.dalvinia.httpui.viewers.content;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.net.WebPageGrouper;
import com.webperfcenter.trainer.recorder.HttpTypeClassifier;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.httpui.server.content.Reviewer;
import com.dalvinia.httpui.viewers.browser.WPBrowser;
import com.dalvinia.httpui.viewers.browser.WidgetProxificationCommand;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.content.IContentView;
import com.dalvinia.plugin.wpicore.content.TypedContentViewer;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A viewer intended for web pages and XML.  It navigates an embedded browser to the Reviewer HTTP server,
 * which serves up the recorded content.
 */
public class WebPageContentViewer extends TypedContentViewer {

	/**
	 * _mode sets how strict isPreferred is; the disabled message starts as the superclass text,
	 * and isViewable switches it to the applet text when the authorizer rejects the content.
	 */
	public WebPageContentViewer( final int mode ){
		_mode = mode;
		
		_no_content_message = super.getDisabledMessage();
		_no_applet_message = TextFactory.getText( "WebPageContentViewer.disabled_applet" );
		_disabled_message = _no_content_message;
	}
	
	public WebPageContentViewer(){
		this( HTML_XML_MODE );
	}

	@Override
	protected Control createContent( Composite parent, IContentView view ){
		// The default proxification command is read here, when the widget is created.
		_browser = new WPBrowser( parent, SWT.NONE, WidgetProxificationCommand.getDefaultProxificationCommand() );
		_browser.addDisposeListener( new DisposeListener(){
			@Override
			public void widgetDisposed( DisposeEvent evt ){
				// Nulling _browser keeps showContent and isPreferred off the disposed widget.
				_browser = null;
				clearReviewer();
			}
		});
		return _browser;
	}
	
	@Override
	public String getDisabledMessage( ){
		return _disabled_message;
	}
	
	@Override
	public void setSelected( boolean selected ){
		if( _debug_progress ){
			Debug.log.out( "WebPageContentViewer.setSelected() - selected=" +selected );
		}
	}
	
	@Override
	public boolean createOnSelect(){return false;}
	
	@Override
	public boolean isViewable( iTransactionSelection selection ){
		// Reset on every call, so the applet message from an earlier rejected selection does not
		// stick to a later one.
		_disabled_message = _no_content_message;
		String content_type = selection.getResponse().getHeaders().getHeaderValueByID( HeaderID.CONTENT_TYPE );
		if( content_type != null ){
			// Substring tests, so "text/css" is rejected here, while "application/json" is passed
			// to browserHasHandlerFor and then to the authorizer.
			if( content_type.indexOf( "css" ) > -1 ){
				return false;
			}
			if( content_type.indexOf( "javascript" ) > -1 ){
				return false;
			}
			if( content_type.startsWith( "image" ) ){
				return false;
			}
			if( content_type.startsWith( "font/" ) || content_type.contains( "font-woff" ) || 
					content_type.contains( "font-ttf" ) || content_type.contains( "font-otf" ) ){
				return false;
			}
			if( content_type.startsWith( "application" ) ){
				if( !browserHasHandlerFor( selection, content_type ) ){
					return false;
				}
			}
		}
		
		// Responses with no Content-Type, or a type that passed the filters above, are still
		// scanned; a hit is the one case that changes the disabled message.
		if( !EmbeddedBrowserContentAuthorizer.getInstance().permitMessageDisplay( selection.getResponse() ) ){
			_disabled_message = _no_applet_message;
			return false;
		}
		return true;
	}
	
	private boolean browserHasHandlerFor( final iTransactionSelection selection, final String content_type_header ){
		// Parameters are stripped before the lookup, so "application/pdf; charset=x" is cached
		// under "application/pdf".
		int end = content_type_header.indexOf( ';' );
		String content_type = content_type_header;
		if( end >= 0){
			 content_type = content_type_header.substring( 0, end );
		}
		
		// The first lookup of a type stores TRUE, so every call returns true.
		Boolean result = _discovered_types.get( content_type );
		if( result == null ){
			//support is not probed; every type is assumed to be handled
			result = Boolean.TRUE;
			_discovered_types.put( content_type, result );
		}
		return result.booleanValue();
	}
	
	@Override
	public boolean isPreferred( iTransactionSelection selection ){
		// Returns false until createContent has built the widget, and again after it is disposed.
		if( _browser == null ){
			//the browser widget may not have been created
			return false;
		}
		
		String content_type = selection.getResponse().getHeaders().getHeaderValueByID( HeaderID.CONTENT_TYPE );
		if( content_type != null ){
			// Unlike isViewable, this needs the slash, so a type of just "application" skips the
			// handler check.
			if( content_type.startsWith( "application/" ) ){
				if( !browserHasHandlerFor( selection, content_type ) ){
					return false;
				}
			}
		}
		
		if( !EmbeddedBrowserContentAuthorizer.getInstance().permitMessageDisplay( selection.getResponse() ) ){
			return false;
		}
		
		// XML is always preferred; in HTML_XML_MODE anything that got this far is too.
		if( WebPageGrouper.isXML( selection.getRequest(), selection.getResponse() ) ){
			return true;
		}
		// In any other mode, e.g. XML_MODE, a response that is neither a web page nor an HTTP
		// error is not preferred.
		if( _mode != HTML_XML_MODE && 
			!WebPageGrouper.isWebPage( selection.getRequest(), selection.getResponse() ) &&
			!HttpTypeClassifier.isHttpError( selection.getResponse() ) ){
			return false;
		}
		return true;
	}
	
	@Override
	public void showContent( iTransactionSelection selection ){
		//nothing to do if this selection is already shown
		if( _selection != null &&
			_selection.getRequest() == selection.getRequest() &&
			_selection.getResponse() == selection.getResponse() ){
			// Requests and responses are compared by identity, so an equal but distinct copy is
			// still reloaded.
			return;
		}
		
		_selection = selection;
		// The scheme of the full URL depends on whether the transaction is secure.
		_url = selection.getRequest().getFullURL( selection.getTransaction().isSecure() );
		
		//clear the default browser's cache unless a recording is in progress
		if( AppStateMonitor.getInstance().getState() != AppState.RECORDING ){
			// Clears the system default browser's cache, but never while a recording is in
			// progress.
			Browser browser = BrowserConfigurationManager.getInstance().getSystemDefaultBrowser();
			if( browser != null ){
				browser.clearCache();
			}
		}
		
		// With no widget, the selection and URL are still stored but no navigation takes place.
		if( _browser != null ){
			if( _debug_progress ){
				Debug.log.out( "WebPageContentViewer.showContent() - " + _url );
			}
			gotoPage( selection, _url );
		}//fi
	}

	protected void gotoPage( iTransactionSelection selection, final String url ){
		if( _debug_progress ){
			Debug.log.out( "WebPageContentViewer.gotoPage() " + url );
		}
		
		// The Reviewer is told the location before setUrl, so it can answer the request the
		// browser is about to make.
		WebPageContentViewer.updateServer( selection );
		int reviewer_port = Reviewer.getInstance().getHttpPort();
		String url_subpath = selection.getRequest().getRequestLine().getUrlString();
		String reviewer_url = "http://127.0.0.1:" + reviewer_port + url_subpath;
		if( _debug_progress ){
			Debug.log.out( "WebPageContentViewer.gotoPage() - navigating to Reviewer URL: " +reviewer_url );
		}
		_browser.setUrl( reviewer_url );
	}
	
	private static void updateServer(  iTransactionSelection selection ){
		//Associate this testcase and transaction with the Reviewer.
		HttpTransaction txn = selection.getTransaction();
		boolean iserror = false;
		// For an error selection, a standalone transaction is built from its request and response,
		// with the title the testcase gives the original transaction, and flagged as an error.
		if( selection instanceof ErrorSelection ){
			HttpTransaction replacement = new HttpTransaction();
			replacement.setRequest( selection.getRequest() );
			replacement.setResponse( selection.getResponse() );
			replacement.setTitle( selection.getRootOrReplayTestcase().getTitle( txn ) );
			txn = replacement;
			iserror = true;
		}
		Reviewer.getInstance().setLocation( selection.getRootOrReplayTestcase(), txn, iserror );
	}
	
	void clearReviewer(){
		// The Reviewer is a single shared instance, so this clears whatever location was last set
		// on it.
		Reviewer.getInstance().setLocation( null, null, false );
	}
	
	@Override
	public void clearViewer(){
		if( _debug_progress ){
			Debug.log.out( "WebPageContentViewer.clearViewer()" );
		}

		if( _browser != null ){
			_browser.clear();
		}
		// Forgetting the selection makes the next showContent with the same request and response
		// navigate again.
		_selection = null;
		_url = null;
	}
	
	public static boolean _debug_progress = DebugProperties.getDebugState( "WebPageContentViewer.progress" );

	public static int HTML_XML_MODE = 1,
					  XML_MODE = 2;
	
	protected WPBrowser _browser;
	protected iTransactionSelection _selection;
	private String _url;
	private int _mode;  //HTML_XML_MODE or XML_MODE
	private String _no_content_message, _no_applet_message, _disabled_message;
	/**
	 * Kept per viewer instance; types are cached without their parameters.
	 */
	private Map<String, Boolean> _discovered_types = new HashMap<String, Boolean>();

}
