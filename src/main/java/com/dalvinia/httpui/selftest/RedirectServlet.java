/*
 * Sends loopback callers who request the servlet's root to the static index page, and stops at
 * once for any other caller.
 */
package com.dalvinia.httpui.selftest;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Redirects loopback requests for the root path to the static index page.
 */

public class RedirectServlet extends HttpServlet {
	private static final long serialVersionUID = -5632457482566819749L;

	public void doGet (HttpServletRequest req, HttpServletResponse resp) throws IOException 
	{
		if ( ! Servlets.isLoopbackRequest(req, resp)) {
			return;
		}
		// With no segments, this matches only when the path info is null or holds nothing but
		// slashes.
		if (Servlets.path(req)) {
			resp.sendRedirect("/static/index.html");
		} else {
			// Other paths get only a text/plain content type, with no status change and no body.
			resp.setContentType("text/plain");
		}
	}			
}
