package com.dalvinia.report.builder;

import java.io.IOException;
import java.io.OutputStream;

/*
 * Stand-in for the report engine's report resource: one document of a report.
 */

public abstract class ReportResource {
	public abstract String getId();

	public abstract String getContentType();

	public abstract void writeContent(OutputStream out) throws IOException;
}
