/*
 * Holds two static helpers. One compares the request's path info with expected segments. The other
 * answers non-loopback clients with 403 and their address; servlets call it first and return when
 * it gives false.
 */
package com.dalvinia.httpui.selftest;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Helpers shared by the self test servlets.
 */

public class Servlets {
	public static boolean path(HttpServletRequest req, String ...params) 
	{
		// parse req.getPathInfo()
		ArrayList<String> actual;
		if (req.getPathInfo() == null) {
			actual = new ArrayList<>();
		} else {
			actual = new ArrayList<>(Arrays.asList(req.getPathInfo().split("/")));
		}
		ArrayList<String> expected = new ArrayList<>(Arrays.asList(params));
		while (actual.remove("")); // "" occurs if the string starts with / character.
		while (expected.remove(""));
		return actual.equals(expected);
	}
	
	public static boolean isLoopbackRequest (HttpServletRequest req, HttpServletResponse resp) throws IOException 
	{
		if ( ! InetAddress.getByName(req.getRemoteAddr()).isLoopbackAddress()) {
			resp.setStatus(403);
			// Only the address is written; no content type is set on this 403 reply.
			resp.getWriter().println(req.getRemoteAddr());
			return false;
		}
		return true;
	}
}
