/*
 * Serves a token exercise to loopback clients only. A GET on the root returns an HTML page of
 * forms. A POST to any of three issuing sub-paths stores a fresh random UUID in the HTTP session
 * under one attribute, replacing any earlier token, and returns it as HTML or JSON. The JSON
 * replies also carry a second random UUID under "token" that is never stored, so only
 * "valid-token" passes. A POST to submit-token compares the form field with the stored value, and
 * unknown paths get 404 with the path echoed.
 */
package com.dalvinia.httpui.selftest;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Toy servlet that issues per-session tokens in several formats and checks submitted tokens.
 */

public class SelfTestServlet extends HttpServlet {
	/**
	 * Session attribute key shared by every token issuer and by submit-token; each new issue
	 * overwrites the previous value.
	 */
	private static final String TOKEN = "TOKEN";
	private static final long serialVersionUID = 7436893129744020844L;
	
	public void doGet (HttpServletRequest req, HttpServletResponse resp) throws IOException 
	{
		if ( ! Servlets.isLoopbackRequest(req, resp)) {
			return;
		}
		// Only the root matches: a path info of null, "/" or "//" all reduce to no segments.
		if (Servlets.path(req)) {
			resp.setContentType("text/html");
			resp.getWriter().println("<html><title>Self Test Page</title><body>");
			resp.getWriter().println("<p>This is a toy servlet built into Web Performance tester. This servlet issues and accepts tokens (v4 UUIDs) as a simple self-contained example of a common problem that users encounter in the field. If you submit the wrong token, either because you used the wrong value, or because you used a value from a different session, then this servlet will reject your token.</p>");
			resp.getWriter().println("<hr/>");
			resp.getWriter().println("<p>These are different methods for getting a token (credential). Using the token in Web Performance Tester might require a custom extractor or a detection rule.");
			// Form actions are built from the servlet path, so they post back to this servlet
			// wherever it is mounted.
			resp.getWriter().println("<form action=\"" + req.getServletPath() + "/get-human-token\" method=\"post\"><button type=\"submit\">Get Token via Human-Readable Text</button></form>");
			resp.getWriter().println("<form action=\"" + req.getServletPath() + "/get-json-token\" method=\"post\"><button type=\"submit\">Get Token via JSON</button></form>");
			resp.getWriter().println("<form action=\"" + req.getServletPath() + "/get-xml-token\" method=\"post\"><button type=\"submit\">Get Token via XML</button></form>");
			resp.getWriter().println("<hr/>");
			resp.getWriter().println("<form action=\"" + req.getServletPath() + "/submit-token\" method=\"post\">");
			resp.getWriter().println("<p>Use this form to submit your token:</p>");
			resp.getWriter().println("<input type=\"text\" name=\"token\"/>");
			resp.getWriter().println("<button type=\"submit\">Submit Token</button>");
			resp.getWriter().println("</form>");
			resp.getWriter().println("</body></html>");
		} else {
			resp.setContentType("text/plain");
			resp.setStatus(404);
			resp.getWriter().println("not found (get): " + req.getPathInfo());
		}
	}
	
	public void doPost (HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if ( ! Servlets.isLoopbackRequest(req, resp)) {
			return;
		}

		if (Servlets.path(req, "get-human-token")) {
			// getSession() creates a session when none exists, so a token can be issued to a
			// client on its first request.
			UUID uuid = UUID.randomUUID();
			req.getSession().setAttribute(TOKEN, uuid.toString());
			resp.setContentType("text/html");
			resp.getWriter().println("<html><title>Human-Readable Token</title><body>");
			resp.getWriter().println("<p>A new token has been created for your session.</p>");
			resp.getWriter().println("<p>Your token is " + uuid.toString() + ".</p>");
			resp.getWriter().println("<p>This token can only be used once, and only during your session.</p>");
			resp.getWriter().println("</body></html>");		
		}
		else if (Servlets.path(req, "get-json-token")) {
			UUID uuid = UUID.randomUUID();
			req.getSession().setAttribute(TOKEN, uuid.toString());			
			try {
				resp.setContentType("application/json");
                JSONObject obj = new JSONObject();
                obj.put("explanation", "This JSON document contains a valid token and a tricky token with an incorrect value.");
                obj.put("valid-token", uuid.toString());
                // Decoy value under the "token" key; it is not saved, so submitting it hits the
                // mismatch branch and status 500.
                obj.put("token", UUID.randomUUID().toString());
                resp.getWriter().println(obj.toString());
			} catch (JSONException ex) {
				// JSONObject.put declares JSONException; it is wrapped unchecked because doPost
				// declares only IOException.
				throw new RuntimeException("json", ex);
			}
        } else if (Servlets.path(req, "get-xml-token")) {
            // Despite the path name, the token is served as JSON
            UUID uuid = UUID.randomUUID();
            req.getSession().setAttribute(TOKEN, uuid.toString());
            
            resp.setContentType("application/json");
            try {
                JSONObject obj = new JSONObject();
                obj.put("valid-token", uuid.toString());
                obj.put("token", UUID.randomUUID().toString());
                obj.put("explanation", "This JSON document contains a valid token and a tricky token with an incorrect value.");
                obj.put("note", "Format changed from XML to JSON for Java 11 compatibility");
                resp.getWriter().println(obj.toString());
            } catch (JSONException ex) {
                throw new RuntimeException("json format error", ex);
            }
		} else if (Servlets.path(req, "submit-token")) {
			// Null when no token has been issued in this session; getSession() also creates a new
			// session in that case.
			String expected_uuid = (String) req.getSession().getAttribute(TOKEN);
			resp.setContentType("text/html");
			resp.getWriter().println("<html><title>Receiving Token</title><body>");
			resp.getWriter().println("<p>Expected: " + expected_uuid + ".</p>");
			// The submitted value is HTML-escaped before it is echoed; a missing parameter arrives
			// as null and prints as "null".
			resp.getWriter().println("<p>Actual: " + StringEscapeUtils.escapeHtml4(req.getParameter("token")) + ".</p>");
			// Three outcomes: no stored token gives a failure message with the default status, a
			// match succeeds, and a mismatch sets status 500.
			if (expected_uuid == null) {
				resp.getWriter().println("<p>Failed to submit token. You do not have a token recorded for this session.</p>");
			} else if (expected_uuid.equals(req.getParameter("token"))) {
				resp.getWriter().println("<p>Success. Token accepted.</p>");
			} else {
				// The status is set before more body text is written, while the response can still
				// take a status change.
				resp.setStatus(500);
				resp.getWriter().println("<p>Failed to submit token. The token was not correct.</p>");			
			}
			resp.getWriter().println("</body></html>");						
		} else {
			resp.setContentType("text/plain");
			resp.setStatus(404);
			// Path info may be null here, for example on a POST to the root, and then prints as
			// "null".
			resp.getWriter().println("not found (post): " + req.getPathInfo());
		}
	}
}
