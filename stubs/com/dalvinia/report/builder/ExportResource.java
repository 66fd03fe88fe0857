package com.dalvinia.report.builder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/*
 * Stand-in for the report engine's export resource: a section's rows as CSV (RFC 4180), with a
 * header row. Its id is the file name, the section id plus ".csv".
 */

public class ExportResource extends ReportResource {
	public static final String EXTENSION = ".csv";

	public ExportResource(ReportSection section) {
		_section = section;
	}

	public String getId() {
		return _section.getId() + EXTENSION;
	}

	public String getContentType() {
		return "text/csv; charset=UTF-8";
	}

	public void writeContent(OutputStream out) throws IOException {
		StringBuilder csv = new StringBuilder();
		appendLine(csv, ReportSection.COLUMNS);
		for (String[] row : _section.getRows()) {
			appendLine(csv, row);
		}
		out.write(csv.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void appendLine(StringBuilder csv, String[] fields) {
		for (int i = 0; i < fields.length; i++) {
			String field = fields[i];
			if (field.matches("(?s).*[\",\r\n].*")) {
				field = '"' + field.replace("\"", "\"\"") + '"';
			}
			csv.append(i > 0 ? "," : "").append(field);
		}
		csv.append("\r\n");
	}

	private final ReportSection _section;
}
