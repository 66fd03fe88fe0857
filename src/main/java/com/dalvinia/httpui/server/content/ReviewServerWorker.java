package com.dalvinia.httpui.server.content;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.net.WebPageGrouper;
import com.webperfcenter.trainer.recorder.InterceptList;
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
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.io.BaseConnectionListener;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.server.proxy.EmptyWebProxyListener;
import com.dalvinia.net.http.server.proxy.WebProxyServerWorker;
import com.dalvinia.net.io.IOChannelRunner;

import java.util.ArrayList;

/**
 * Proxy worker that answers browser requests from a recorded test case chosen by a
 * ReplaySelectionState, falling back to the network only when passthrough is allowed.
 */
public class ReviewServerWorker extends WebProxyServerWorker
{


    public ReviewServerWorker(IOChannelRunner runner, NetworkContext ctx, BrowserConnectionHandler browser_connection_handler,
                              ReplaySelectionState selection_state, InterceptList intercept_list)
    {
        // The connection and proxy listeners are empty defaults; only the intercept list and
        // browser handler come from the caller.
        super(runner, ctx, browser_connection_handler, new BaseConnectionListener(), new EmptyWebProxyListener(), intercept_list);
        this._selection_state = selection_state;

    }

    public void setPassthroughEnabled(boolean passthrough_enabled)
    {
        _passthrough_enabled = passthrough_enabled;
    }

    protected void browserRequestCompleted(HttpTransaction browser_txn)
    {
        // Stored before any branch so the base class and subclasses see the current transaction.
        this._browser_txn = browser_txn;

        // see if there is an intercept to possibly handle this request
        if (this.handleRequestIntercept(browser_txn))
        {
            // the intercept should have sent the response to the browser
            if (_debug_progress)
                Debug.log.out("ReplayServerWorker.browserRequestCompleted() - Used intercept to respond to " + browser_txn.getRequest().getFullURL(browser_txn.isSecure()));
            return;
        }

        // see if we have this response in our test recording
        HttpResponse response = getResponse(browser_txn);
        // A recorded response takes priority over both passthrough and the not-found reply.
        if (response != null)
        {
            browser_txn.setResponse(response);
            if (_debug_progress)
                Debug.log.out("ReplayServerWorker.browserRequestCompleted() - sending response for " + browser_txn.getRequest().getFullURL(browser_txn.isSecure()));
            _browser_handler.sendResponse(browser_txn);
        }
        else
            // if we're able and allowed to pass through to the network and there is the likely possibility that pass through might do some good...
            if ((_passthrough_enabled || isPassthroughHost(browser_txn)) )
            {
                if (_debug_progress)
                    Debug.log.out("ReplayServerWorker.browserRequestCompleted() - Looking to network for " + browser_txn.getRequest().getFullURL(browser_txn.isSecure()));
                super.browserRequestCompleted(browser_txn);
            }
            else
            {
                if (_debug_progress)
                    Debug.log.out("ReplayServerWorker.browserRequestCompleted() - Unable to find " + browser_txn.getRequest().getFullURL(browser_txn.isSecure()));
                // With no recording match and no passthrough, the browser always gets a response
                // (not found) so it does not hang waiting.
                browser_txn.setResponse(HttpResponseFactory.createNotFound(browser_txn.getRequest()));
                this._browser_handler.sendResponse(browser_txn);
            }
    }

    private boolean isPassthroughHost(HttpTransaction browser_txn)
    {
        // The Host header value may include a port; HostHeaderParser reduces it to the host before
        // the passthrough check.
        String host = HostHeaderParser.getHost(browser_txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.HOST));
        return SubsetHostPassThrough.DEFAULT_HOST_PASSTHROUGH.allowPassThroughToHost(host);
    }

    /**
     * Returns null when nothing matches. A recorded 401 is replayed as a 200 with its
     * WWW-Authenticate header dropped, so the browser never prompts for credentials during review.
     */
    protected HttpResponse getResponse(HttpTransaction txn)
    {
        HttpResponse actual_response = findResponse(_selection_state, txn.getRequest(), txn.isSecure());
        if (actual_response == null)
            return null; // none found

        // build modified headers for the response
        ArrayList<Integer> remove_indices = new ArrayList<Integer>();

        boolean is_401 = false;
        if (actual_response.getStatusLine().getStatusCode() == 401)
        {
            // get the www-authenticate header... a bit of a pita to get at in this generic system
            int www_auth_header_index = actual_response.getHeaders().findHeaderByID(HeaderID.WWW_AUTHENTICATE);
            // findHeaderByID returns a negative index when the header is absent, so nothing is
            // removed in that case.
            if (www_auth_header_index >= 0)
                remove_indices.add(www_auth_header_index);
            is_401 = true;
        }
        // add the no-cache headers and drop the removed ones
        HeaderSet outgoing_headers = HeaderSet.createHeaderSet(actual_response.getHeaders(), ReviewServerWorker.HEADERS_TO_ADD, remove_indices);

        // adjust the status line of a 401 as well
        StatusLine status_line = actual_response.getStatusLine();
        // The status line object is the recorded one, so a 401 gets a new one and the
        // recording keeps its 401.
        if (is_401)
            status_line = StatusLine.createStatusLine(HttpVersion.V11, 200, "OK");

        return new HttpResponse(status_line, outgoing_headers, actual_response.getBody());
    }

    /**
     * Searches the selected page first, then earlier pages back to page 0, then the pages after
     * the selected one. Example with selected page 3 of 6: order 3, 2, 1, 0, 4, 5. Within a page,
     * the first exact match on method and URL that is not a redirect wins. Failing that, the first
     * same-method redirect or a POST answering a GET is used, then the first 401, then null.
     */
    public static HttpResponse findResponse(ReplaySelectionState selection, HttpRequest request, boolean secure)
    {
        // No test case or a negative page index means nothing is selected, so there is nothing to
        // search.
        if (selection._testcase == null || selection._page_index < 0)
            return null; // nothing to search

        // set up search loop
        boolean page_search_needed = true;

        String request_url = request.getFullURL(secure);

        if (_debug_progress)
            Debug.log.out("ReplayServerWorker.findResponse() - looking for " + request_url);

        HttpTransaction txn;

        HttpResponse unauthorized_response = null;

        boolean first_401_request_found = false;

        // establish starting search parameters.  If there is a remembered page index & transaction index - use them as a starting point.
        int page_index = selection._page_index;

        HttpResponse last_response_found = null;
        // Only meaningful for debug output once last_response_found is set.
        int last_page_index_found = 0;
        int last_transaction_index_found = 0;

        int c;
        // walk each page, looking for the right url
        while (page_search_needed)
        {

            // get the page
            WebPage page;
            try
            {
                // An index past the last page ends the search, which then falls back to a
                // remembered 401.
                page = (WebPage) selection._testcase.childAt(page_index);
            }
            catch (ArrayIndexOutOfBoundsException aioobe)
            {
                break;
            }

            // determine a starting txn index
            int transaction;
            // A preselected transaction is returned once, without any URL check, and then cleared
            // so later requests search normally.
            if (selection._transaction_index >= 0)
            {
                // remember the original index
                int transaction_index = selection._transaction_index;

                // so we do not return to here next time
                selection._transaction_index = -1;

                // return this response
                return page.getTransaction(transaction_index).getResponse();
            }
            else
                transaction = 0;

            // search the transactions
            for (c = transaction; c < page.getCompositeSize(); c++)
            {
                txn = page.getTransaction(c);

                // A null transaction ends the scan of this page.
                if (txn == null)
                    break;

                // never replay an old 304 - only the original GET/POST.  ... And skip any other url
                if (txn.getResponse().getStatusLine().getStatusCode() == 304 || !(txn.getRequest().getFullURL(txn.isSecure()).equals(request_url)))
                    continue;

                // a 401 is only remembered, and replayed when nothing else matches.  Otherwise, the test will be replayed, logging into the site
                // and exiting out of the site, then logging in again, and exiting again, etc.
                if (txn.getResponse().getStatusLine().getStatusCode() == 401)
                {
                    // Only the earliest 401 in search order is kept.
                    if (!first_401_request_found)
                    {
                        first_401_request_found = true;
                        unauthorized_response = txn.getResponse();
                    }
                }
                else if (txn.getRequest().getRequestLine().getMethod().equals(request.getRequestLine().getMethod()) && !WebPageGrouper.isRedirection(txn.getResponse()))
                {
                    // request found - return the response!
                    // don't send redirections - if one is necessary, it will be found by the request further up the list of transactions
                    if (_debug_progress)
                        Debug.log.out("ReplayServerWorker.findResponse() - returning txn #" + c + " from page #" + page_index);

                    return txn.getResponse();
                }
                else if (txn.getRequest().getRequestLine().getMethod().equals(request.getRequestLine().getMethod()))
                {
                    if (last_response_found == null)
                    {
                        last_response_found = txn.getResponse();
                        last_page_index_found = page_index;
                        last_transaction_index_found = c;
                    }
                }
                else if (txn.getRequest().getRequestLine().getMethod().equals(HttpRequestMethod.POST) && request.getRequestLine().getMethod().equals(HttpRequestMethod.GET))
                {
                    if (last_response_found == null)
                    {
                        last_response_found = txn.getResponse();
                        last_page_index_found = page_index;
                        last_transaction_index_found = c;
                    }
                }
            }

            // if there was a previous request with the same method (or a matching POST request), return the response for it - better than nothing.
            if (last_response_found != null)
            {
                if (_debug_progress)
                    Debug.log.out("ReplayServerWorker.findResponse() - returning matching POST for GET: txn #" + last_transaction_index_found + " from page #" + last_page_index_found);

                return last_response_found;
            }

            // walk back through the preceding pages first, then continue on with the following pages
            if (page_index > selection._page_index)
            {
                page_index++;
                if (page_index >= selection._testcase.getCompositeSize()) // out of space
                    page_search_needed = false;
            }
            else
            {
                // once past the first page, continue with the page after the starting page
                page_index--;
                // On reaching below page 0, jump to the page after the start. If that is past the
                // end, the next childAt fails and the search ends.
                if (page_index < 0)
                    page_index = selection._page_index + 1;
            }
        }

        // Reached once the walk runs off the end of the test case.
        if (first_401_request_found)
        {
            if (_debug_progress)
                Debug.log.out("ReplayServerWorker.findResponse() - returning first 'unauthorized' response.");
            return unauthorized_response;
        }
        else
        {
            if (_debug_progress)
                Debug.log.out("ReplayServerWorker.findResponse() - unable to find response.");
            return null;
        }
    }

    private ReplaySelectionState _selection_state;

    private boolean _passthrough_enabled = false;

    /**
     * Added to every replayed response together with EXPIRES.
     */
    private static final Header NOCACHE_HEADER = new Header(HeaderID.CACHE_CONTROL, "no-cache");

    /**
     * A fixed date in the past marks the response as already expired.
     */
    private static final Header EXPIRES = new Header(HeaderID.EXPIRES, "Sun, 31 Dec 1999 23:59:59 GMT");

    private static final ArrayList<Header> HEADERS_TO_ADD = new ArrayList<Header>();

    static
    {
        HEADERS_TO_ADD.add(NOCACHE_HEADER);
        HEADERS_TO_ADD.add(EXPIRES);
    }

    public static boolean _debug_progress = DebugProperties.getDebugState("ReplayServerWorker.progress");
}
