package com.dalvinia.httpui.server.content;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.net.WebPageGrouper;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.server.proxy.ProxyIntercept;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ReviewerContentIntercept implements ProxyIntercept {
	public ReviewerContentIntercept(final ReplaySelectionState selection_state) {
		_selection_state = selection_state;
	}
	public HttpResponse getResponse(HttpRequest request, boolean secure) {
		String requestPath = request.getRequestLine().getUrlString();
		
		HttpResponse content_response = getResponseFromContent(request, secure);
		if(content_response != null) {
			return content_response;
		} else {
			// A 404 is returned only when passthrough is off and the host is not on the default
			// passthrough list; otherwise the request may go to the real server.
			if(!_passthrough_enabled && !isPassthroughHost(request)) {
				Debug.log.out("ReviewerContentIntercept.getResponse() - NOT FOUND, returning 404: "+requestPath);
				return HttpResponseFactory.createNotFound(request);
			} else {
				// Block passthrough to localhost
				String hostname = HostHeaderParser.getHost(request.getHeaders().getHeaderValueByID(HeaderID.HOST));
				// Even with passthrough allowed, localhost is never forwarded, so the reviewer
				// cannot be pointed at the local machine.
				if(hostname != null && (hostname.equals("127.0.0.1") || hostname.equals("localhost"))) {
					Debug.log.out("ReviewerContentIntercept.getResponse() - NOT FOUND (localhost passthrough blocked): "+requestPath);
					return HttpResponseFactory.createNotFound(request);
				}
				// returning null lets the request go through to the real server
				Debug.log.out("ReviewerContentIntercept.getResponse() - NOT FOUND, allowing passthrough to real server: "+requestPath);
                // Returning null makes the intercept list fall through, so the request proceeds
                // beyond this intercept.
                return null;
			}
		}
	}
	
	private boolean isPassthroughHost(HttpRequest request) {
		String hostname = HostHeaderParser.getHost(request.getHeaders().getHeaderValueByID(HeaderID.HOST));
		return SubsetHostPassThrough.DEFAULT_HOST_PASSTHROUGH.allowPassThroughToHost(hostname);
	}
	
	private HttpResponse getResponseFromContent(HttpRequest request, boolean secure) {
		// Response lookup consumes a directly selected transaction index, so only the first
		// request after selection gets that exact transaction.
		HttpResponse response = findResponse(_selection_state, request, secure);
		if(response == null) {
			return null;
		}
		ArrayList<Integer> headers_to_remove = new ArrayList<Integer>();
		boolean change_status = false;
		// The 401 is shown as a 200 without its WWW-Authenticate header so the browser does not
		// prompt for credentials.
		if(response.getStatusLine().getStatusCode() == 401) {
			// do this so that it is not prompting when we present, but so that the location bar shows the link.  
			change_status = true;
			int index = response.getHeaders().findHeaderByID(HeaderID.WWW_AUTHENTICATE);
			if(index >= 0) {
				headers_to_remove.add(index);				
			}
		}
		
		// Remove CSP headers that would block the injected content, and Content-Disposition
		for(int i = 0; i < response.getHeaders().getNumberHeaders(); i++) {
			String headerName = response.getHeaders().getHeaderName(i);
			if(headerName != null && (
					headerName.equalsIgnoreCase("Content-Security-Policy") ||
					headerName.equalsIgnoreCase("Content-Security-Policy-Report-Only") ||
					headerName.equalsIgnoreCase("X-Content-Security-Policy") ||
					headerName.equalsIgnoreCase("X-WebKit-CSP") ||
					headerName.equalsIgnoreCase("Content-Disposition"))) {
				headers_to_remove.add(i);
			}
		}
		
		// force Content-Type to text/plain if it's a download type
		List<Header> headersToAdd = new ArrayList<Header>(HEADERS_TO_ADD);
		String currentContentType = response.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
		int contentTypeIndex = response.getHeaders().findHeaderByID(HeaderID.CONTENT_TYPE);
		
		// Handle missing Content-Type header - add it if not present
		if(currentContentType == null || currentContentType.isEmpty()) {
			Debug.log.out("ReviewerContentIntercept - adding Content-Type: text/plain (missing Content-Type)");
			headersToAdd.add(new Header(HeaderID.CONTENT_TYPE, "text/plain"));
		} else if(isDownloadContentType(currentContentType)) {
			// force browser to display as text instead of downloading
			Debug.log.out("ReviewerContentIntercept - replacing download Content-Type: " + currentContentType + " with text/plain");
			if(contentTypeIndex >= 0) {
				headers_to_remove.add(contentTypeIndex);
			}
			// add the overriding Content-Type header
			headersToAdd.add(new Header(HeaderID.CONTENT_TYPE, "text/plain"));
		}
		
		// Removal indices refer to the original header set, so all of them are gathered before
		// this one rebuild.
		HeaderSet headers = HeaderSet.createHeaderSet(response.getHeaders(), headersToAdd, headers_to_remove);
		StatusLine status_line = response.getStatusLine();
		if(change_status) {
			// present the 401 response as a 200, on a new status line so the recording keeps its 401
			status_line = StatusLine.createStatusLine(HttpVersion.V11, 200, "OK");
		}
					
		MessageBody body = response.getBody();
		// The original headers are consulted here, so HTML rewriting follows the recorded
		// Content-Type, not the text/plain override.
		String contentType = response.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
		boolean bodyModified = false;
		
		if(contentType != null && contentType.contains("text/html") && body != null) {
			try {
				String htmlContent = response.getTextContent();
				if(htmlContent != null && htmlContent.length() > 0) {
					String reviewerHost = request.getHeaders().getHeaderValueByID(HeaderID.HOST);
					// The base URL takes whatever Host the browser sent to the reviewer, port
					// included, so rewritten links reach this server.
					String reviewerBaseUrl = "http://" + reviewerHost;
					
					// Rewrite original URLs to point to Reviewer
					String modifiedHtml = htmlContent;
					// URLs are rewritten before the base tag is inserted so the tag's own href is
					// never rewritten.
					modifiedHtml = rewriteUrlsForReviewer(modifiedHtml, reviewerBaseUrl, _selection_state);
					
					// Add base tag
					String baseTag = "<base href=\"" + reviewerBaseUrl + "/\">";
					
					// find head tag position
					int headIndex = modifiedHtml.toLowerCase().indexOf("<head>");
					// Only a bare "<head>" is found; a head tag with attributes is missed and
					// handled by the html-tag branch.
					if(headIndex >= 0) {
						// insert after head tag
						int insertPos = headIndex + 6;
						modifiedHtml = modifiedHtml.substring(0, insertPos) + baseTag + modifiedHtml.substring(insertPos);
					} else {
						// no head tag, try after html tag
						int htmlIndex = modifiedHtml.toLowerCase().indexOf("<html");
						if(htmlIndex >= 0) {
							// find closing > of html tag
							int closeIndex = modifiedHtml.indexOf('>', htmlIndex);
							if(closeIndex >= 0) {
								modifiedHtml = modifiedHtml.substring(0, closeIndex + 1) + baseTag + modifiedHtml.substring(closeIndex + 1);
							} else {
								// prepend base tag
								modifiedHtml = baseTag + modifiedHtml;
							}
						} else {
							// no html tag either, just prepend base tag
							modifiedHtml = baseTag + modifiedHtml;
						}
					}
					
					// create new body with modified html
					body = new MessageBody(modifiedHtml.getBytes(StandardCharsets.UTF_8));
					// The body is re-encoded as UTF-8 whatever charset the response declared, so the
					// Content-Type is replaced below to say UTF-8.
					bodyModified = true;
				}
			} catch(Exception e) {
				// if we can't modify the html, just return the original
			}
		}
		
		// update content-length if body was modified
		if(bodyModified) {
			// remove existing Content-Length, Transfer-Encoding, and Content-Encoding headers
			ArrayList<Integer> indicesToRemove = new ArrayList<Integer>();
			int contentLengthIndex = headers.findHeaderByID(HeaderID.CONTENT_LENGTH);
			if(contentLengthIndex >= 0) {
				indicesToRemove.add(contentLengthIndex);
			}
			int transferEncodingIndex = headers.findHeaderByID(HeaderID.TRANSFER_ENCODING);
			if(transferEncodingIndex >= 0) {
				indicesToRemove.add(transferEncodingIndex);
			}
			int contentEncodingIndex = headers.findHeaderByID(HeaderID.CONTENT_ENCODING);
			if(contentEncodingIndex >= 0) {
				indicesToRemove.add(contentEncodingIndex);
			}
			
			// add new Content-Length
			Header newContentLength = new Header(HeaderID.CONTENT_LENGTH, Integer.toString(body.getLength()));
			List<Header> bodyHeaders = new ArrayList<Header>();
			bodyHeaders.add(newContentLength);
			indicesToRemove.add(headers.findHeaderByID(HeaderID.CONTENT_TYPE));
			bodyHeaders.add(new Header(HeaderID.CONTENT_TYPE, "text/html; charset=UTF-8"));
			headers = HeaderSet.createHeaderSet(headers, bodyHeaders, indicesToRemove);
		}
		
		return new HttpResponse(status_line, headers, body);
	}
	
	/**
	 * Rewrites URLs in HTML content that point at any host of the recorded content so
	 * that they point to the Reviewer server instead.
	 */
	private String rewriteUrlsForReviewer(String html, String reviewerBaseUrl, ReplaySelectionState selection) {
		// Without a selected testcase there are no recorded hosts to rewrite.
		if(selection._testcase == null) {
			return html;
		}
		
		// Gather all unique hostnames from the recorded content
		Set<String> recordedHosts = new HashSet<String>();
		int pageCount = selection._testcase.getCompositeSize();
		for(int pageIdx = 0; pageIdx < pageCount; pageIdx++) {
			WebPage page = (WebPage)selection._testcase.childAt(pageIdx);
			for(int txnIdx = 0; txnIdx < page.getCompositeSize(); txnIdx++) {
				HttpTransaction txn = page.getTransaction(txnIdx);
				if(txn != null && txn.getRequest() != null) {
					String hostHeader = txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.HOST);
					if(hostHeader != null) {
						// remove port if present
						int colonIdx = hostHeader.indexOf(':');
						String hostOnly = colonIdx >= 0 ? hostHeader.substring(0, colonIdx) : hostHeader;
						recordedHosts.add(hostOnly);
					}
				}
			}
		}
		
		String result = html;
		
		// rewrite absolute URLs for each recorded host to point to Reviewer
		// This handles: src="http://hostname/..." href="http://hostname/..."
		String replacement = Matcher.quoteReplacement(reviewerBaseUrl);
		for(String host : recordedHosts) {
			// a port after the host is replaced with it, as the base URL has its own
			String hostPattern = Pattern.quote(host) + "(:\\d+)?";
			// rewrite http:// URLs
			result = result.replaceAll("http://" + hostPattern, replacement);
			// rewrite https:// URLs  
			result = result.replaceAll("https://" + hostPattern, replacement);
			// rewrite protocol-relative URLs //hostname
			result = result.replaceAll("\"//" + hostPattern, "\"" + replacement);
			result = result.replaceAll("'//" + hostPattern, "'" + replacement);
			result = result.replaceAll("\\(//" + hostPattern, "(" + replacement);
		}
		
		return result;
	}
	
	public static HttpResponse findResponse(ReplaySelectionState selection, HttpRequest target_request, boolean is_secure) {
		boolean unauthFound = false;
		HttpResponse firstUnauth = null;
		
		// No search happens unless a testcase and a page are selected; otherwise only a null
		// result is possible.
		if(selection._testcase != null && selection._page_index >= 0) {
			String target_url = target_request.getFullURL(is_secure);
			// also get the path for matching (handles localhost mismatch between recording and playback)
			String target_path = target_request.getRequestLine().getUrlString();
			String host = target_request.getHeaders().getHeaderValueByID(HeaderID.HOST);
			// For localhost requests the path alone may match, since the recording may have used a
			// different host.
			boolean isLocalhost = host != null && (host.startsWith("127.0.0.1") || host.startsWith("localhost"));
			
			if(_debug_progress) {
				Debug.log.out("ReplayServerWorker.findResponse() - looking for "+target_url+" (path="+target_path+", isLocalhost="+isLocalhost+")");
			}
			
			boolean still_working = true;
			// Search starts at the selected page, walks back to page 0, then continues forward
			// from the page after the selected one.
			int page_index = selection._page_index;
			while(still_working) {
				HttpResponse url_match_response = null;
				int url_match_txn_index = 0;
				int url_match_page_index = 0;
				
				WebPage page = null;
				try {
					// Running off the page list ends the search with no further pages tried.
					page = (WebPage)selection._testcase.childAt(page_index);
				} catch(IndexOutOfBoundsException e) {
					// we ran past the available pages, so stop searching
					break;
				}
				// page'ify and find the selected transaction.
				if(selection._transaction_index >= 0) {
					// a transaction was selected directly, so return it without any additional
					// processing, and only once
					int index = selection._transaction_index;
					// Reset before returning so the direct selection is served once; later
					// requests fall back to URL matching.
					selection._transaction_index = -1;
					return page.getTransaction(index).getResponse();
				
				} else {
					int txn_index = 0;
					while(txn_index < page.getCompositeSize()) {
						HttpTransaction txn = page.getTransaction(txn_index);
							
						// terminate the we have enumerated everything
						if(txn == null) {
							break;
						}
						
						//skip 304 responses - these are "not modified" responses
						if(txn.getResponse().getStatusLine().getStatusCode() != 304) {

						String txn_url = txn.getRequest().getFullURL(txn.isSecure());
						String txn_path = txn.getRequest().getRequestLine().getUrlString();
						
						// match on full URL OR on path (for localhost when recording used different host)
						boolean urlMatches = txn_url.equals(target_url) || (isLocalhost && txn_path.equals(target_path));
						
						if(urlMatches) {
							
							// A 401 is kept only as a last resort, returned when no other match
							// exists on any page.
							if(txn.getResponse().getStatusLine().getStatusCode() == 401) {
								// only consider it if nothing better gets hit, e.g. when a URL was
								// first answered with a 401 and then with the actual content.
								if(!unauthFound) {
									unauthFound = true;
									firstUnauth = txn.getResponse();
								}
							} else if(txn.getRequest().getRequestLine().getMethod().equals(target_request.getRequestLine().getMethod()) &&
									  !WebPageGrouper.isRedirection(txn.getResponse())) {
								// a redirection would cause a history that is broken so we must require that it
								// be an actual successful non redirected response in order to return it as a match
								if(_debug_progress) {
									Debug.log.out("ReplayServerWorker.findResponse() - returning txn #"+txn_index+" from page #"+page_index);
								}
								return txn.getResponse();
								
							} else if(txn.getRequest().getRequestLine().getMethod().equals(target_request.getRequestLine().getMethod())) {
								// save off this guy as being a match, but don't return because we are looking for
								// a good match
								if(url_match_response == null) {
									// take the first response, and then keep going since we are hoping for a more perfect
									// match minus the GET/POST discrepency between legacy data
									url_match_response = txn.getResponse();
									url_match_txn_index = txn_index;
									url_match_page_index = page_index;
								}
							} else if(txn.getRequest().getRequestLine().getMethod().equals(HttpRequestMethod.POST) &&
									  target_request.getRequestLine().getMethod().equals(HttpRequestMethod.GET)) {
								// save off this guy as being a match, but don't return because we are looking for
								// a good match
								if(url_match_response == null) {
									// take the first response, and then keep going since we are hoping for a more perfect
									// match minus the GET/POST discrepency between legacy data
									url_match_response = txn.getResponse();
									url_match_txn_index = txn_index;
									url_match_page_index = page_index;
								}
							}
						} // if the URL's matched, check
						} // skip 304
						txn_index++;
					} // while enumerating transactions
				} // else page'ifying
				
				// if we are here, that means that we didn't find an exact match
				if(url_match_response != null) {
					// we found one that had the same URL, but due to legacy versions of traffic
					// data might just have a wrong GET/POST mismatch, so return this one.
					if(_debug_progress) {
						Debug.log.out("ReplayServerWorker.findResponse() - returning matching POST for GET: txn #"+url_match_txn_index+" from page #"+url_match_page_index);
					}
					return url_match_response;
				}
				
				// decide if we should continue looking, and if we do figure what goes on
				if(page_index <= selection._page_index) {
					// we are currently working backwards search but have not found any match
					page_index--;
					if(page_index < 0) {
						// After page 0 the search jumps forward past the selected page, so it is
						// never scanned twice.
						page_index = selection._page_index+1;
					}
				} else {
					// we are currently working forwards, so stop once we run out of pages
					page_index++;
					if(page_index >= selection._testcase.getCompositeSize()) {
						still_working = false;
					}
				}
			}
		}
		
		// if we found a 401 earlier on, return it
		if(unauthFound) {
			if(_debug_progress) {
				Debug.log.out("ReplayServerWorker.findResponse() - returning first 'unauthorized' response.");
			}
			return firstUnauth;
		}
		
		if(_debug_progress) {
			Debug.log.out("ReplayServerWorker.findResponse() - unable to find response.");
		}
		
		return null;
	}
	
	/**
	 * If set, allows access to actual URLs on the web rather than bringing up a 404.
	 */
	public void setPassthroughEnabled(boolean passthrough_enabled) {
		_passthrough_enabled = passthrough_enabled;
	}
	
	/**
	 * There is no error state here since the useful results come back from using the InterceptList
	 * to inspect the request URL.
	 */
	public boolean isValid() {	
		return true;
	}
	
	/**
	 * Checks if the content-type indicates a file that browsers typically download
	 * rather than display. Returns true for application/octet-stream and similar.
	 */
	private static boolean isDownloadContentType(String contentType) {
		if(contentType == null) {
			return false;
		}
		// Example: "Application/Octet-Stream; charset=x" becomes "application/octet-stream" before
		// comparison.
		String lower = contentType.toLowerCase().trim();
		// remove charset parameter if present
		int semicolon = lower.indexOf(';');
		if(semicolon >= 0) {
			lower = lower.substring(0, semicolon).trim();
		}
		return lower.equals("application/octet-stream") ||
			   lower.equals("application/force-download") ||
			   lower.equals("application/x-download") ||
			   lower.equals("binary/octet-stream");
	}
	
	private final ReplaySelectionState _selection_state;
	private boolean _passthrough_enabled = false;
	private final static Header NOCACHE_HEADER = new Header(HeaderID.CACHE_CONTROL, "no-cache");
	/**
	 * A past expiry date, together with no-cache, keeps the browser from caching reviewer
	 * responses across selection changes.
	 */
	private final static Header EXPIRES = new Header(HeaderID.EXPIRES, "Sun, 31 Dec 1999 23:59:59 GMT");
	private final static List<Header> HEADERS_TO_ADD = Arrays.asList(NOCACHE_HEADER, EXPIRES);
	public static boolean _debug_progress = DebugProperties.getDebugState("ReviewerConentIntercept.progress");
}
