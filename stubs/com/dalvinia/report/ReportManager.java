package com.dalvinia.report;

import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportContentResource;
import com.dalvinia.report.builder.ReportResource;
import com.dalvinia.report.builder.ReportSection;
import com.webperfcenter.util.Debug;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Stand-in for the report engine's report manager: holds the reports by id and maps the paths
 * and URLs of the report web app (BASE/<report id>/<section id>, and BASE/<report id>/<section
 * id>.csv for a section's export) to their resources.
 */

public class ReportManager {
	public static ReportManager getInstance() {
		return INSTANCE;
	}

	/** The URL the report web app serves from, ending in '/'. */
	public static void setBaseURL(String base_url) {
		_base_url = base_url;
	}

	public static String getBaseURL() {
		return _base_url;
	}

	/** Adds the report, replacing any report with the same id. */
	public void addReport(CompoundReport report) {
		_reports.put(report.getId(), report);
	}

	/** The resource at path; throws an exception naming what was not found. */
	public ReportDispatchResult service(String[] path, Properties params) throws Exception {
		return new ReportDispatchResult(resolve(path));
	}

	public void handleGenerationError(Properties params, Throwable e) {
		Debug.log.out("ReportManager: report generation failed for parameters " + params, e);
	}

	/** The resource that url points at, or null when url is not one of a held report. */
	public ReportResource getResource(String url) {
		String base = _base_url;
		if (url == null || base == null || !url.startsWith(base)) {
			return null;
		}
		String[] path = url.substring(base.length()).split("[?#]", 2)[0].split("/+");
		try {
			for (int i = 0; i < path.length; i++) {
				path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
			}
			return resolve(path);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private ReportResource resolve(String[] path) {
		if (path.length != 2) {
			throw new IllegalArgumentException("No report resource at /" + String.join("/", path));
		}
		CompoundReport report = _reports.get(path[0]);
		if (report == null) {
			throw new IllegalArgumentException("Report not found: " + path[0]);
		}
		boolean export = path[1].endsWith(ExportResource.EXTENSION);
		String section_id = export ? path[1].substring(0, path[1].length() - ExportResource.EXTENSION.length()) : path[1];
		ReportSection section = report.getSection(section_id);
		if (section == null) {
			throw new IllegalArgumentException("Section not found: " + section_id + " in report " + path[0]);
		}
		return export ? new ExportResource(section) : new ReportContentResource(section);
	}

	private static final ReportManager INSTANCE = new ReportManager();
	private static volatile String _base_url;
	private final Map<String, CompoundReport> _reports = new ConcurrentHashMap<String, CompoundReport>();
}
