/*
 * Builds a UrlIntercept that answers one URL with a synthetic 200 OK response whose body is the
 * given request's body. createResponse copies only Content-Type, Content-Length, Content-Encoding
 * and Transfer-Encoding from the request, each only when present, so the body is labelled and
 * framed as it was when sent.
 */
package com.dalvinia.httpui.viewers.content;

import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.server.proxy.UrlIntercept;

import java.util.ArrayList;

/** An intercept that answers a one-off URL with the body of an XML request, carrying over the request's
 *  content headers.
 */
public class XmlRequestIntercept extends UrlIntercept {

	public XmlRequestIntercept( final String full_url, final HttpRequest request ){
		// createResponse is static because it has to run before the superclass constructor.
		super( full_url, createResponse( request ), 1 );
	}
	
	private static HttpResponse createResponse( final HttpRequest request ){
		StatusLine status_line = StatusLine.createStatusLine( HttpVersion.V11, 200, "OK" );
		ArrayList<Header> header_list = new ArrayList<Header>();
		String value = null;
		// Headers are added in a fixed order; a header missing from the request is left out, not
		// sent empty.
		value = request.getHeaders().getHeaderValueByID( HeaderID.CONTENT_TYPE );
		if( value != null ){
			header_list.add( new Header( HeaderID.CONTENT_TYPE, value ) );
		}
		value = request.getHeaders().getHeaderValueByID( HeaderID.CONTENT_LENGTH );
		if( value != null ){
			header_list.add( new Header( HeaderID.CONTENT_LENGTH, value ) );
		}
		value = request.getHeaders().getHeaderValueByID( HeaderID.CONTENT_ENCODING );
		if( value != null ){
			header_list.add( new Header( HeaderID.CONTENT_ENCODING, value ) );
		}
		value = request.getHeaders().getHeaderValueByID( HeaderID.TRANSFER_ENCODING );
		if( value != null ){
			header_list.add( new Header( HeaderID.TRANSFER_ENCODING, value ) );
		}
		
		HeaderSet header_set = new HeaderSet( header_list.toArray( new Header[ header_list.size() ] )  );
		// The request's body object is handed to the response as is.
		return new HttpResponse( status_line, header_set, request.getBody() );
	}

}
