package com.dalvinia.report;

import com.dalvinia.report.builder.ReportResource;

import java.io.IOException;
import java.io.OutputStream;

/*
 * Stand-in for the report engine's dispatch result: the resource a report request resolved to,
 * with its content type.
 */

public class ReportDispatchResult {
	ReportDispatchResult(ReportResource resource) {
		_resource = resource;
	}

	public String getContentType() {
		return _resource.getContentType();
	}

	public void writeContent(OutputStream out) throws IOException {
		_resource.writeContent(out);
	}

	private final ReportResource _resource;
}
