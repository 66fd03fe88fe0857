package com.webperfcenter.trainer.model;

/*
 * Stand-in for the application's settings: each setting is the Java system property named like
 * its method, with a plain default (see the README).
 */

public class SystemProperties {
	private static final SystemProperties INSTANCE = new SystemProperties();

	public static SystemProperties getInstance() {
		return INSTANCE;
	}

	public boolean useProxyStubsForEmbeddedBrowsers() {
		return Boolean.parseBoolean(System.getProperty("useProxyStubsForEmbeddedBrowsers", "true"));
	}

	public boolean requireReportServerHostnameOverride() {
		return Boolean.getBoolean("requireReportServerHostnameOverride");
	}

	public boolean isContentViewerPassthroughEnabled() {
		return Boolean.getBoolean("contentViewerPassthroughEnabled");
	}

	public boolean allowReportViewerProxyBypass() {
		return Boolean.getBoolean("allowReportViewerProxyBypass");
	}

	public String getDiagnosticPageURL() {
		return System.getProperty("diagnosticPageURL", "about:blank");
	}

	public String getEmbeddedBrowserInitPageName() {
		return System.getProperty("embeddedBrowserInitPageName", "embedded-browser-init.html");
	}
}
