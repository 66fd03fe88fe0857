package com.dalvinia.httpui.server.report;

import com.dalvinia.report.ReportDispatchResult;
import com.dalvinia.report.ReportManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves generated reports. The path info is split into its segments and all request parameters
 * are passed to the report manager.
 */
public class ReportDispatchServlet extends HttpServlet {
	
	/**
	 * Generates the report selected by the request path and parameters
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Properties params = new Properties();
		// Only the first value of each parameter is kept, because Properties holds one string per
		// key.
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String)names.nextElement();
			params.setProperty(name, request.getParameter(name));
		}
		ArrayList<String> path_elements = new ArrayList<String>();
		String path = request.getPathInfo();
		if (path != null) {
			// The tokenizer skips empty segments, so "/a//b/" gives ["a", "b"]. A null path gives
			// an empty array.
			StringTokenizer tokenizer = new StringTokenizer(path, "/");
			while (tokenizer.hasMoreTokens()) {
				path_elements.add(tokenizer.nextToken());
			}
		}

		try {
			ReportDispatchResult report = ReportManager.getInstance().service(path_elements.toArray(new String[path_elements.size()]), params);
			//mark the response as already expired so that it is not cached
			response.setDateHeader("Expires", System.currentTimeMillis() - 60000L);
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma", "no-cache");
			response.setContentType(report.getContentType());
			report.writeContent(response.getOutputStream());
		}
		catch (Throwable e) {
			// Requests for image tags or chart placeholders get a plain 404
			// instead of a generation error report
			String pathInfo = request.getPathInfo();
			// Any failure, including an Error, ends up here.
			if (pathInfo != null && (pathInfo.contains("<img") || pathInfo.contains("chart-placeholder"))) {
				// The HTTP service sends the error once the servlet returns, so the stream stays open.
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found");
			} else {
				ReportManager.getInstance().handleGenerationError(params, e);
				// An error status, unless part of the report was already sent
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				// Closing after error handling also ends a response that was partly
				// written before the failure.
				response.getOutputStream().close();
			}
		}
	}
}
