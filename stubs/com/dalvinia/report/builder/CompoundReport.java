package com.dalvinia.report.builder;

import com.dalvinia.report.ReportManager;
import com.webperfcenter.trainer.model.HTTPTestCase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * Stand-in for the report engine's compound report: a report over one recording with one section
 * per recorded web page, served under ReportManager's base URL.
 */

public class CompoundReport {
	public CompoundReport(String id, HTTPTestCase testcase) {
		_id = id;
		_title = "Pages of " + testcase.getName();
		for (int i = 0; i < testcase.getCompositeSize(); i++) {
			_sections.add(new ReportSection(this, "page-" + (i + 1), testcase.getPage(i)));
		}
	}

	public String getId() {
		return _id;
	}

	public String getTitle() {
		return _title;
	}

	public List<ReportSection> getSections() {
		return Collections.unmodifiableList(_sections);
	}

	/** The section with the id, or null. */
	public ReportSection getSection(String id) {
		for (ReportSection section : _sections) {
			if (section.getId().equals(id)) {
				return section;
			}
		}
		return null;
	}

	public String getFullUrl(ReportSection section) {
		return ReportManager.getBaseURL() + URLEncoder.encode(_id, StandardCharsets.UTF_8).replace("+", "%20") + '/' + section.getId();
	}

	private final String _id;
	private final String _title;
	private final List<ReportSection> _sections = new ArrayList<ReportSection>();
}
