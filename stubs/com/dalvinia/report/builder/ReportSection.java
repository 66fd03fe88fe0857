package com.dalvinia.report.builder;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.WebPage;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the report engine's report section: one recorded web page, a row per transaction
 * (URL, status, content type, response body size), rendered as an HTML page that links to the
 * report's other sections and to the section's export.
 */

public class ReportSection {
	static final String[] COLUMNS = { "URL", "Status", "Content-Type", "Size (bytes)" };

	ReportSection(CompoundReport report, String id, WebPage page) {
		_report = report;
		_id = id;
		for (int i = 0; i < page.getCompositeSize(); i++) {
			HttpTransaction txn = page.getTransaction(i);
			HttpResponse response = txn.getResponse();
			String type = response.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
			_rows.add(new String[] { txn.getRequest().getFullURL(txn.isSecure()), String.valueOf(response.getStatusLine().getStatusCode()),
					type == null ? "" : type, String.valueOf(response.getBody() == null ? 0 : response.getBody().getLength()) });
		}
		_title = _rows.isEmpty() ? id : _rows.get(0)[0];
	}

	public String getId() {
		return _id;
	}

	/** The URL of the page's first transaction. */
	public String getTitle() {
		return _title;
	}

	List<String[]> getRows() {
		return _rows;
	}

	/** The page; its links are relative, since sections and exports share one folder. */
	String toHtml() {
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>");
		html.append(escape(_report.getTitle())).append("</title></head><body>\n<h1>").append(escape(_report.getTitle())).append("</h1>\n<ol>\n");
		for (ReportSection section : _report.getSections()) {
			String title = escape(section.getTitle());
			html.append(section == this ? "<li><b>" + title + "</b></li>\n" : "<li><a href=\"" + section.getId() + "\">" + title + "</a></li>\n");
		}
		html.append("</ol>\n<h2>").append(escape(_title)).append("</h2>\n<table border=\"1\">\n<tr>");
		for (String column : COLUMNS) {
			html.append("<th>").append(column).append("</th>");
		}
		html.append("</tr>\n");
		for (String[] row : _rows) {
			html.append("<tr>");
			for (String field : row) {
				html.append("<td>").append(escape(field)).append("</td>");
			}
			html.append("</tr>\n");
		}
		html.append("</table>\n<p><a href=\"").append(_id).append(ExportResource.EXTENSION).append("\">Export as CSV</a></p>\n</body></html>\n");
		return html.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private final CompoundReport _report;
	private final String _id;
	private final String _title;
	private final List<String[]> _rows = new ArrayList<String[]>();
}
