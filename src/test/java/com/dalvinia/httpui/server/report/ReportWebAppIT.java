/*
 * Starts the framework, creates the plug-in's servlet-based report viewer by reflection from the
 * plug-in bundle, and registers one compound report built from the example recording with the
 * ReportManager. Two tests fetch report sections over HTTP with one shared client; the third opens
 * a shell and drives the viewer through the SWT event loop, waiting with spinUntil until its
 * navigation listener reports each section. All three share the static viewer and report created
 * once for the class.
 */
package com.dalvinia.httpui.server.report;

import static com.dalvinia.httpui.SwtTesting.*;
import static org.junit.Assert.*;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.host.Host;
import com.dalvinia.plugin.wpicore.editors.reports.ReportViewer;
import com.dalvinia.report.ReportManager;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ReportSection;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The report web app and viewer, loaded from the plug-in bundle as the host does.
 */
public class ReportWebAppIT {
	private static ReportViewer _viewer;
	private static CompoundReport _report;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	@BeforeClass
	public static void start() throws Exception {
		Host.startFramework();
		// Loading through the bundle resolves the class against the plug-in's imports; the cast
		// works because the ReportViewer package is exported by the system bundle, so host and
		// plug-in share one copy of it.
		_viewer = (ReportViewer) Host.getPlugin().loadClass("com.dalvinia.httpui.viewers.report.ServletReportViewer").getDeclaredConstructor().newInstance();
		_report = new CompoundReport("example", HTTPTestCase.load(new File("stubs/recordings/example.http")));
		// Only after registration are the report's sections served under /wpi_webapp/example/.
		ReportManager.getInstance().addReport(_report);
	}

	private static HttpResponse<String> get(String url) throws Exception {
		return CLIENT.send(HttpRequest.newBuilder(URI.create(url)).build(), BodyHandlers.ofString());
	}

	@Test
	public void sectionIsServedUncached() throws Exception {
		// The URL's port is chosen at run time, so the pattern accepts any digits after localhost.
		String url = _report.getFullUrl(_report.getSections().get(1));
		assertTrue(url, url.matches("http://localhost:\\d+/wpi_webapp/example/.+"));
		HttpResponse<String> section = get(url);
		assertEquals(200, section.statusCode());
		assertTrue(section.headers().firstValue("Content-Type").get().startsWith("text/html"));
		assertEquals("no-cache", section.headers().firstValue("Cache-Control").get());
		assertEquals("no-cache", section.headers().firstValue("Pragma").get());
		assertTrue(section.body().contains("http://www.shop.test/price-list"));
		assertTrue(section.body().contains("application/octet-stream"));
	}

	@Test
	public void failedGenerationAndPlaceholdersAreNotServed() throws Exception {
		String base = _report.getFullUrl(_report.getSections().get(0));
		// Keeps everything up to and including the last slash, leaving the report's base URL for
		// building other section names.
		base = base.substring(0, base.lastIndexOf('/') + 1);
		HttpResponse<String> unknown = get(base + "page-99");
		// A section that cannot be generated is answered with an empty body and without the
		// no-cache headers; its status is not checked.
		assertEquals("", unknown.body());
		assertFalse(unknown.headers().firstValue("Cache-Control").isPresent());
		assertEquals(404, get(base + "chart-placeholder").statusCode());
	}

	@Test
	public void viewerNavigatesAndTellsItsListener() {
		Shell shell = new Shell(Display.getDefault());
		shell.setSize(800, 600);
		_viewer.createControl(shell).setSize(800, 600);
		shell.open();
		List<ReportSection> shown = new CopyOnWriteArrayList<ReportSection>();
		_viewer.addNavigationListener(shown::add);
		ReportSection first = _report.getSections().get(0), second = _report.getSections().get(1);
		_viewer.navigateTo(_report, first);
		// spinUntil dispatches events so the page can load and the listener can be called; it
		// gives up with false after 30 seconds.
		assertTrue(spinUntil(() -> shown.contains(first)));
		_viewer.navigateTo(_report, second);
		// Waiting also for isBackEnabled makes sure there is history before goBack is called.
		assertTrue(spinUntil(() -> shown.contains(second) && _viewer.isBackEnabled()));
		// Clearing the list means only a notification sent after goBack can satisfy the next wait,
		// not the earlier one for the first section.
		shown.clear();
		_viewer.goBack();
		assertTrue(spinUntil(() -> shown.contains(first)));
		shell.dispose();
	}
}
