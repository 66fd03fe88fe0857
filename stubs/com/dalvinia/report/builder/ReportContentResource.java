package com.dalvinia.report.builder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/*
 * Stand-in for the report engine's content resource: the HTML page of a report section.
 */

public class ReportContentResource extends ReportResource {
	public ReportContentResource(ReportSection section) {
		_section = section;
	}

	public ReportSection getSection() {
		return _section;
	}

	public String getId() {
		return _section.getId();
	}

	public String getContentType() {
		return "text/html; charset=UTF-8";
	}

	public void writeContent(OutputStream out) throws IOException {
		out.write(_section.toHtml().getBytes(StandardCharsets.UTF_8));
	}

	private final ReportSection _section;
}
