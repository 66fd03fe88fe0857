package com.dalvinia.httpui.viewers.content;

import com.webperfcenter.util.ByteArrayUtils;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.util.ByteArrayBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The idea is to filter out any content we don't want to implicitly execute in the embedded browser, such as
 * Java applets.
 */
public class EmbeddedBrowserContentAuthorizer {
	/** Static-factory access is required to this object. */
	private EmbeddedBrowserContentAuthorizer(){
		// Each pattern is matched ignoring case against the raw response bytes; any hit blocks
		// display of the message.
		_forbidden_content_finders.add( "<applet".getBytes() );
		_forbidden_content_finders.add( GLOBAL_JAVA_PLUGIN_CLSID_PREFIX.getBytes() );
		_forbidden_content_finders.add( "http://java.sun.com/products/plugin/autodl/".getBytes() );
		_forbidden_content_finders.add( "application/x-java-applet".getBytes() );
	}
	
	/** Returns true if this message's content do not contain any of the embedded object sequences we do not like, 
	 *  and false if we don't like something about it.
	 */
	public boolean permitMessageDisplay( HttpMessage message ){
		ByteArrayBuffer content = message.getContent();
		boolean result = true;
		// Null or empty content is always permitted.
		if( content != null && content.getDataLength() > 0 ){
			//check for applets
			for( byte[] finder: _forbidden_content_finders ){
				//don't use the decoded buffer, just scan the bytes
				int pos = ByteArrayUtils.findSubarrayIgnoreCase( content.peekByteArray(), 0, content.getDataLength(), finder );
				// A match anywhere, offset 0 included, is a hit.
				if( pos >= 0 ){
					System.out.print( finder );
					result = false;
					break;
				}
			}//end for(...)
		}
		return result;
	}

	/**
	 * Lazily creates the single instance; synchronized so concurrent first calls cannot build two.
	 */
	public static synchronized EmbeddedBrowserContentAuthorizer getInstance(){
		if( INSTANCE == null ){
			INSTANCE = new EmbeddedBrowserContentAuthorizer();
		}
		return INSTANCE;
	}
	
	public static final boolean DEBUG_DETECT_CLSIDS = DebugProperties.getDebugState( "EmbeddedBrowserContentAuthorizer.detectClsids" );
	
	private final Collection<byte[]> _forbidden_content_finders = new ArrayList<byte[]>();
	
	private static final String GLOBAL_JAVA_PLUGIN_CLSID_PREFIX = "CAFEEFAC-";
	private static EmbeddedBrowserContentAuthorizer INSTANCE = null;

}
