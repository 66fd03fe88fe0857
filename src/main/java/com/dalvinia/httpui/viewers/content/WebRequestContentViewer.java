package com.dalvinia.httpui.viewers.content;

import com.webperfcenter.util.Debug;
import com.dalvinia.httpui.server.content.Reviewer;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

/**
 * Built on top of WebPageContentViewer, shows XML or HTML request content in the browser.
 * 
 * @deprecated
 */
@Deprecated
public class WebRequestContentViewer extends WebPageContentViewer {
	public WebRequestContentViewer(){
		super( XML_MODE );
	}
	
	/** Incoming content must be of type xml or html. */
	@Override
	public boolean isViewable( iTransactionSelection selection ){
		MessageBody body = selection.getRequest().getBody();
		// A body counts as empty only when its length is zero and it has no bytes to peek.
		if( body == null || ( body.getLength() == 0 && body.peekBytes() == null ) ){
			return false;
		}
		
		String content_type = selection.getRequest().getHeaders().getHeaderValueByID( HeaderID.CONTENT_TYPE );
		// Substring match, so "application/xhtml+xml" or "text/html; charset=x" both qualify.
		if( content_type != null && ( content_type.contains( "xml" ) || content_type.contains( "html" ) ) ){
			return true;
		}
		return false;
	}
	
	/** Always true provided incoming content is of a known XML type (html, xml). */
	@Override
	public boolean isPreferred( iTransactionSelection selection ){
		String content_type = selection.getRequest().getHeaders().getHeaderValueByID( HeaderID.CONTENT_TYPE );
		if( content_type == null ){
			return false;
		}
		if( !content_type.contains( "xml" ) && !content_type.contains( "html" ) ){
			return false;
		}
		return true;
	}
	
	/** Shows the request content: XML through an intercept URL served by the Reviewer, anything else
	 *  inline in the browser.
	 */
	@Override
	protected void gotoPage( iTransactionSelection selection, final String url ){
		if( _debug_progress ){
			Debug.log.out( "WebRequestContentViewer.gotoPage() - inserting content for url " + url );
		}
		
		String content = selection.getRequest().getTextContent();
		if( content == null ){
			_browser.clear();
		} else {
			String content_type = selection.getRequest().getHeaders().getHeaderValueByID( HeaderID.CONTENT_TYPE );
			if( content_type != null && content_type.contains( "xml" ) ){
				// The counter gives each view its own URL; it is static, unsynchronized and shared
				// by all instances.
				String intercept_url = "http://localhost/intercept/request/" + REQUEST_INTERCEPT_ID++;
				XmlRequestIntercept intercept = new XmlRequestIntercept( intercept_url, selection.getRequest() );
				// The intercept is registered before navigation so the Reviewer can answer the
				// very first request for it.
				Reviewer.getInstance().registerIntercept( intercept );
				
				_browser.setUrl( intercept_url );
			}else{
				// Non-XML text, such as HTML, is handed straight to the browser without going
				// through the Reviewer.
				_browser.setContent( content );
			}
		}
	}
	
	
	private static int REQUEST_INTERCEPT_ID = 1;
	
}
