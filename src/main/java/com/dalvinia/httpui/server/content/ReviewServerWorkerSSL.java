package com.dalvinia.httpui.server.content;

import com.webperfcenter.trainer.recorder.InterceptList;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.StreamingBrowserConnectionHandler;
import com.dalvinia.net.http.io.WholeMessageBrowserConnectionHandlerSSL;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.trainer.playback.SSLContextFactory;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;

/**
 * The purpose of this class is only to provide SSL support
 */
public class ReviewServerWorkerSSL extends ReviewServerWorker
{
    public ReviewServerWorkerSSL(IOChannelRunner runner, NetworkContext ctx, BrowserConnectionHandler browser_connection_handler,
                                 ReplaySelectionState selection_state, InterceptList intercept_list)
    {
        super(runner, ctx, browser_connection_handler, selection_state, intercept_list);
    }

    /**
     * Overrides the base class to handle connects in secured/unsecured mode
     */
    protected void browserRequestCompleted(HttpTransaction browser_txn)
    {
        // Set here because handleConnect reads _browser_txn instead of its parameter.
        this._browser_txn = browser_txn;

        // The first request on the connection must be a CONNECT; everything after the TLS switch
        // goes through the normal replay path.
        if (!_connection_secured)
            handleConnect(browser_txn);
        else  // once secured, the request is handled like a normal request
            super.browserRequestCompleted(browser_txn);
    }

    private void handleConnect(HttpTransaction browser_txn)
    {
        // A non-CONNECT request before securing is only logged; no response is sent.
        if (browser_txn.getRequest().getRequestLine().getMethod() != HttpRequestMethod.CONNECT)
        {
            Debug.log.out("WebProxyServerWorkerSSL.handleConnect() - Unexpected transaction method: " + browser_txn.getRequest().getRequestLine().getMethod().getName());
            return;
        }

        if (_debug_progress)
            Debug.log.out("WebProxyServerWorkerSSL.handleConnect() - CONNECT - need to process connection to " + browser_txn.getRequest().getRequestLine().getUrlString());

        // get a server handler for the requested host
        boolean secured = browser_txn.isSecure();
        // A failed lookup gets a connection-refused reply and no acknowledgement.
        _current_server_handler = _server_handler_pool.getHandler(browser_txn.getRequest().getHeaders().getHostPort(secured),
                                                                  browser_txn.getRequest().getFullURL(secured), secured);

        // test to see if there is a handler, and then let the user know we are handling this "connection"
        if (_current_server_handler == null)
        {
            // let the browser know that we can't connect otherwise it might keep waiting
            browser_txn.setResponse(HttpResponseFactory.getConnectionRefusedResponse());
            _browser_handler.sendResponse(browser_txn);

            if (_debug_progress)
                Debug.log.out("WebProxyServerWorkerSSL.handleConnect() - no server connection handler available!");
            return;
        }

        // set up a response to "send back" the connection
        HttpResponse resp = HttpResponseFactory.getDefaultProxyAcknowledgement();
        _browser_txn.setResponse(resp);
        // Streaming handlers need the acknowledgement bytes written directly, because the raw 200
        // must reach the browser before TLS starts.
        if (_browser_handler instanceof StreamingBrowserConnectionHandler) // must send the connection response manually in this case - normally streamed
        {
            // The buffer is sized to the exact serialized length of the response.
            ByteBuffer handshake_response_buffer = ByteBuffer.allocate(resp.getLength());
            HttpResponseFactory.putBytes(resp, handshake_response_buffer);
            ((StreamingBrowserConnectionHandler) _browser_handler).sendBytesToBrowser(handshake_response_buffer);
        }

        // this sends a response to the browser, doesn't wait for a reply from the proxy
        _browser_handler.sendResponse(_browser_txn);
    }

    protected HttpResponse getResponse(HttpTransaction txn)
    {
        // CONNECT is never looked up in the recording; it always gets the standard proxy
        // acknowledgement.
        if (txn.getRequest().getRequestLine().getMethod() == HttpRequestMethod.CONNECT)
            return HttpResponseFactory.getDefaultProxyAcknowledgement();
        else
            return super.getResponse(txn);
    }

    /**
     * Overrides the base class to enable secured coms with the browser.
     */
    public void browserResponseCompleted(HttpTransaction txn, ChannelConnectionHandler connection)
    {
        // Securing happens after the CONNECT acknowledgement has been fully sent, so the browser's
        // TLS handshake arrives on an SSL-enabled handler.
        if (!_connection_secured)
        {
            // look at the transactions host header and get the host from it
            String host = HostHeaderParser.getHost(txn.getRequest().getHeaders().getHostPort(true));
            try
            {
                // set up SSL Context for the browser connection (we act as the host)
                SSLContext context = SSLContextFactory.createBrowserSSLContext(host);
                ((WholeMessageBrowserConnectionHandlerSSL)connection).setSSLContext(context);
                _connection_secured = true;
            }
            catch (Exception e)
            {
                // On failure the flag stays false, so the next request is treated as a CONNECT
                // again.
                Debug.log.out("ReplayServerWorkerSSL.responseCompleted() - unable to create required SSLContext for host: " + host, e);
            }
        }
        // Runs whether or not securing succeeded.
        super.browserResponseCompleted(txn, connection);
    }

    private boolean _connection_secured = false;

    public static boolean _debug_progress = DebugProperties.getDebugState("ReplayServerWorkerSSL.progress");
}
