package com.dalvinia.httpui.viewers.browser;

import com.webperfcenter.trainer.server.SystemFactory;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;

import java.util.Base64;

import org.eclipse.swt.browser.Browser;

/**
 * Helper class to configure browser proxy settings across different platforms
 * and browser engines (WebKit, Mozilla, Edge).
 *
 * This implementation uses multiple approaches to configure the proxy:
 * 1. JavaScript injection for all browser engines
 * 2. PAC (Proxy Auto-Configuration) scripts
 * 3. Direct browser-specific APIs where available
 */
public class ProxyConfigurationHelper {

    private static final boolean _debug = DebugProperties.getDebugState("ProxyConfigurationHelper");

    /**
     * Configures the browser to use the proxy.
     *
     * @param browser The SWT Browser instance to configure
     * @param host The proxy host (e.g., "localhost")
     * @param httpPort The HTTP proxy port (for http:// requests)
     * @param httpsPort The HTTPS proxy port (for https:// requests)
     * @return true if configuration was attempted, false if the browser is null or disposed
     */
    public static boolean configureBrowserProxy(Browser browser, String host, int httpPort, int httpsPort) {
        // This is the only case that returns false. Otherwise true only means the attempts were
        // made, not that any of them worked.
        if (browser == null || browser.isDisposed()) {
            if (_debug) {
                Debug.log.out("ProxyConfigurationHelper.configureBrowserProxy() - browser is null or disposed");
            }
            return false;
        }

        String browserType = browser.getBrowserType();
        if (_debug) {
            Debug.log.out("ProxyConfigurationHelper.configureBrowserProxy() - configuring " + browserType + " browser for proxy " + host + ":" + httpPort + "/" + httpsPort);
        }

        // Try platform-specific approaches first
        if (SystemFactory.getInstance().getSystem().isOSX()) {
            configureMacOSBrowser(browser, host, httpPort, httpsPort);
        } else if (SystemFactory.getInstance().getSystem().isWindows()) {
            configureWindowsBrowser(browser, host, httpPort, httpsPort);
        } else {
            configureLinuxBrowser(browser, host, httpPort, httpsPort);
        }

        // Try browser-specific configuration
        if ("webkit".equals(browserType)) {
            configureWebKit(browser, host, httpPort, httpsPort);
        } else if ("mozilla".equals(browserType)) {
            configureMozilla(browser, host, httpPort, httpsPort);
        } else if ("edge".equals(browserType) || "ie".equals(browserType)) {
            configureEdge(browser, host, httpPort, httpsPort);
        }

        // Always try JavaScript-based configuration as a fallback
        configureViaJavaScript(browser, host, httpPort, httpsPort);

        if (_debug) {
            Debug.log.out("ProxyConfigurationHelper.configureBrowserProxy() - configuration attempts completed");
        }

        return true;
    }

    /**
     * Configure proxy for macOS Safari/WebKit browsers
     */
    private static void configureMacOSBrowser(Browser browser, String host, int httpPort, int httpsPort) {
        if (_debug) {
            Debug.log.out("ProxyConfigurationHelper.configureMacOSBrowser() - attempting macOS configuration");
        }

        // Create a PAC script that routes traffic to our proxy
        String pacScript = String.format(
            "function FindProxyForURL(url, host) {" +
            "  if (shExpMatch(url, 'http://*')) {" +
            "    return 'PROXY %s:%d';" +
            "  }" +
            "  if (shExpMatch(url, 'https://*')) {" +
            "    return 'PROXY %s:%d';" +
            "  }" +
            "  return 'DIRECT';" +
            "}",
            host, httpPort, host, httpsPort
        );

        // Data URL for PAC script
        String pacDataUrl = "data:application/x-ns-proxy-autoconfig;base64," +
                           Base64.getEncoder().encodeToString(pacScript.getBytes());

        // Pass the PAC URL to a webkit message handler, if there is one
        browser.execute(String.format(
            "if (window.webkit && window.webkit.messageHandlers) {" +
            "  try {" +
            "    window.webkit.messageHandlers.proxyConfig.postMessage({" +
            "      pacUrl: '%s'" +
            "    });" +
            "  } catch(e) {" +
            "    console.log('PAC config via webkit failed:', e);" +
            "  }" +
            "}",
            pacDataUrl
        ));
    }

    /**
     * Configure proxy for Windows Internet Explorer/Edge
     */
    private static void configureWindowsBrowser(Browser browser, String host, int httpPort, int httpsPort) {
        if (_debug) {
            Debug.log.out("ProxyConfigurationHelper.configureWindowsBrowser() - attempting Windows configuration");
        }

        // Try through the JavaScript bridge
        browser.execute(String.format(
            "if (window.external && window.external.SetProxy) {" +
            "  try {" +
            "    window.external.SetProxy('http=%s:%d;https=%s:%d');" +
            "  } catch(e) {" +
            "    console.log('Windows proxy config failed:', e);" +
            "  }" +
            "}",
            host, httpPort, host, httpsPort
        ));
    }

    /**
     * Configure proxy for Linux WebKitGTK
     */
    private static void configureLinuxBrowser(Browser browser, String host, int httpPort, int httpsPort) {
        if (_debug) {
            Debug.log.out("ProxyConfigurationHelper.configureLinuxBrowser() - attempting Linux configuration");
        }

        // Try setting proxy data that WebKitGTK might read
        browser.setData("proxy-uri", String.format("http://%s:%d", host, httpPort));
        browser.setData("https-proxy-uri", String.format("http://%s:%d", host, httpsPort));
    }

    /**
     * Configure proxy for WebKit/Safari browser
     */
    private static void configureWebKit(Browser browser, String host, int httpPort, int httpsPort) {
        if (_debug) {
            Debug.log.out("ProxyConfigurationHelper.configureWebKit() - attempting WebKit configuration");
        }

        // WebKit might read these from content window
        browser.execute(String.format(
            "if (window.webkitRequestFileSystem) {" +
            "  window.__proxyConfig = {" +
            "    http: 'http://%s:%d'," +
            "    https: 'http://%s:%d'" +
            "  };" +
            "}",
            host, httpPort, host, httpsPort
        ));
    }

    /**
     * Configure proxy for Firefox/Mozilla
     */
    private static void configureMozilla(Browser browser, String host, int httpPort, int httpsPort) {
        if (_debug) {
            Debug.log.out("ProxyConfigurationHelper.configureMozilla() - attempting Mozilla configuration");
        }

        // Try to set the proxy preferences through the Mozilla preference service
        browser.execute(String.format(
            "try {" +
            "  if (typeof Components !== 'undefined' && Components.classes) {" +
            "    var prefService = Components.classes['@mozilla.org/preferences-service;1']" +
            "      .getService(Components.interfaces.nsIPrefBranch);" +
            "    prefService.setIntPref('network.proxy.type', 1);" +
            "    prefService.setCharPref('network.proxy.http', '%s');" +
            "    prefService.setIntPref('network.proxy.http_port', %d);" +
            "    prefService.setCharPref('network.proxy.ssl', '%s');" +
            "    prefService.setIntPref('network.proxy.ssl_port', %d);" +
            "    prefService.setBoolPref('network.proxy.share_proxy_settings', false);" +
            "  }" +
            "} catch(e) {" +
            "  console.log('Mozilla proxy config failed:', e);" +
            "}",
            host, httpPort, host, httpsPort
        ));
    }

    /**
     * Configure proxy for Edge/Chromium
     */
    private static void configureEdge(Browser browser, String host, int httpPort, int httpsPort) {
        if (_debug) {
            Debug.log.out("ProxyConfigurationHelper.configureEdge() - attempting Edge configuration");
        }

        // Chromium might support chrome.proxy API
        browser.execute(String.format(
            "if (window.chrome && chrome.proxy) {" +
            "  var config = {" +
            "    mode: 'fixed_servers'," +
            "    rules: {" +
            "      proxyForHttp: {" +
            "        scheme: 'http'," +
            "        host: '%s'," +
            "        port: %d" +
            "      }," +
            "      proxyForHttps: {" +
            "        scheme: 'http'," +
            "        host: '%s'," +
            "        port: %d" +
            "      }" +
            "    }" +
            "  };" +
            "  try {" +
            "    chrome.proxy.settings.set({value: config, scope: 'regular'});" +
            "  } catch(e) {" +
            "    console.log('Chrome proxy config failed:', e);" +
            "  }" +
            "}",
            host, httpPort, host, httpsPort
        ));
    }

    /**
     * Configure proxy via JavaScript interception, as a fallback for all browser engines.
     */
    private static void configureViaJavaScript(Browser browser, String host, int httpPort, int httpsPort) {
        if (_debug) {
            Debug.log.out("ProxyConfigurationHelper.configureViaJavaScript() - attempting JavaScript configuration");
        }

        // Create a JavaScript snippet that intercepts XMLHttpRequest and fetch calls
        // to route them through our proxy
        String interceptScript = String.format(
            "(function() {" +
            "  var proxyHost = '%s';" +
            "  var httpPort = %d;" +
            "  var httpsPort = %d;" +
            "  " +
            "  // Store original fetch" +
            "  var originalFetch = window.fetch;" +
            "  " +
            "  // Override fetch to use proxy" +
            "  window.fetch = function(url, options) {" +
            "    var targetUrl = url;" +
            "" +
            "    if (typeof url === 'string') {" +
            "      if (url.startsWith('http://')) {" +
            "        targetUrl = 'http://' + proxyHost + ':' + httpPort + '/' + url;" +
            "      } else if (url.startsWith('https://')) {" +
            "        targetUrl = 'http://' + proxyHost + ':' + httpsPort + '/' + url;" +
            "      }" +
            "    }" +
            "" +
            "    return originalFetch.call(this, targetUrl, options);" +
            "  };" +
            "  " +
            "  // Store original XMLHttpRequest" +
            "  var OriginalXHR = window.XMLHttpRequest;" +
            "  " +
            "  // Override XMLHttpRequest" +
            "  window.XMLHttpRequest = function() {" +
            "    var xhr = new OriginalXHR();" +
            "    var originalOpen = xhr.open;" +
            "    " +
            "    xhr.open = function(method, url) {" +
            "      var targetUrl = url;" +
            "" +
            "      if (typeof url === 'string') {" +
            "        if (url.startsWith('http://')) {" +
            "          targetUrl = 'http://' + proxyHost + ':' + httpPort + '/' + url;" +
            "        } else if (url.startsWith('https://')) {" +
            "          targetUrl = 'http://' + proxyHost + ':' + httpsPort + '/' + url;" +
            "        }" +
            "      }" +
            "" +
            "      return originalOpen.apply(xhr, [method, targetUrl].concat(Array.prototype.slice.call(arguments, 2)));" +
            "    };" +
            "    " +
            "    return xhr;" +
            "  };" +
            "  " +
            "  console.log('Proxy configuration installed for fetch and XHR');" +
            "})();",
            host, httpPort, httpsPort
        );

        // This only affects the page loaded at that moment. A later navigation replaces window, so
        // the overrides are gone unless this is run again.
        browser.execute(interceptScript);
    }

    /**
     * Requests the proxy status page through the browser and logs the result
     * to the browser console.
     *
     * @param browser The browser to test
     * @param host The proxy host
     * @param port The proxy port
     */
    public static void verifyProxyConnection(Browser browser, String host, int port) {
        if (_debug) {
            Debug.log.out("ProxyConfigurationHelper.verifyProxyConnection() - checking proxy at " + host + ":" + port);
        }

        // Try to load a test URL through the proxy
        browser.execute(String.format(
            "fetch('http://%s:%d/proxy-status')" +
            ".then(function(r) { return r.text(); })" +
            ".then(function(status) { console.log('Proxy status:', status); })" +
            ".catch(function(err) { console.error('Proxy not responding:', err); });",
            host, port
        ));
    }
}
