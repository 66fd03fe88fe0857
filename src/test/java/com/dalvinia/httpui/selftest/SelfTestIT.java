/*
 * Drives the self-test web app over real HTTP on a fixed local address, after the OSGi framework
 * is started and the plug-in's startup classes have run once for the class. Each test builds its
 * own client with a fresh cookie manager, so the session that holds an issued token lasts only as
 * long as that client. The get and post helpers send through a given client and read the whole
 * body as a string. The tests cover the redirect and landing forms, a JSON token round trip, and
 * the answers for a wrong token, a session with no token and an unknown action.
 */
package com.dalvinia.httpui.selftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dalvinia.host.Host;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Self-test web app over HTTP, with the plug-in running in Equinox and its
 * startup classes run by the host launcher.
 */

public class SelfTestIT {
	private static final String BASE = "http://127.0.0.1:7979";

	/**
	 * Host guards both calls to run once per JVM, so other integration tests in the same JVM share
	 * this framework and startup.
	 */
	@BeforeClass
	public static void startHost() throws Exception {
		Host.startFramework();
		// This must follow startFramework: getPlugin returns null until the framework has
		// installed and started the plug-in bundle.
		Host.runStartupClasses(Host.getPlugin());
	}

	/** A client with its own session; it does not follow redirects. */
	private static HttpClient client() {
		// A new CookieManager per client gives each client its own session cookie. The builder
		// keeps HttpClient's default redirect policy of never following, which is why the 302 from
		// "/" is seen instead of followed.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	private static HttpResponse<String> get(HttpClient client, String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(BASE + path)).build(), BodyHandlers.ofString());
	}

	private static HttpResponse<String> post(HttpClient client, String path, String form) throws Exception {
		// The form string is sent as given, so callers must URL-encode values; an empty string
		// posts an empty body.
		HttpRequest request = HttpRequest.newBuilder(URI.create(BASE + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(BodyPublishers.ofString(form)).build();
		return client.send(request, BodyHandlers.ofString());
	}

	@Test
	public void pagesAndRedirect() throws Exception {
		HttpClient client = client();
		HttpResponse<String> root = get(client, "/");
		assertEquals(302, root.statusCode());
		assertTrue(root.headers().firstValue("Location").orElse("").endsWith("/static/index.html"));

		HttpResponse<String> index = get(client, "/static/index.html");
		assertEquals(200, index.statusCode());
		assertTrue(index.body().contains("href=\"/self-test\""));

		HttpResponse<String> landing = get(client, "/self-test");
		assertEquals(200, landing.statusCode());
		// Splitting on "<form " gives one more piece than there are occurrences, so four forms
		// give five pieces and a count of 4.
		assertEquals(4, landing.body().split("<form ").length - 1);
		for (String action : new String[] { "get-human-token", "get-json-token", "get-xml-token", "submit-token" }) {
			assertTrue(action, landing.body().contains("<form action=\"/self-test/" + action + "\" method=\"post\">"));
		}
	}

	@Test
	public void tokenRoundTrip() throws Exception {
		HttpClient client = client();
		// The issued token is recorded in the session that this client's cookie identifies, so the
		// submit must use the same client.
		HttpResponse<String> issued = post(client, "/self-test/get-json-token", "");
		assertEquals(200, issued.statusCode());
		JSONObject json = new JSONObject(issued.body());
		String token = json.getString("valid-token");
		// The response carries both token and valid-token, and they must differ; only valid-token
		// is submitted back.
		assertNotEquals(token, json.getString("token"));

		HttpResponse<String> submitted = post(client, "/self-test/submit-token", "token=" + token);
		assertEquals(200, submitted.statusCode());
		assertTrue(submitted.body().contains("Success. Token accepted."));
	}

	@Test
	public void errorPaths() throws Exception {
		HttpClient client = client();
		assertEquals(200, post(client, "/self-test/get-human-token", "").statusCode());
		// Once a token is recorded for this session, submitting a wrong one is answered with 500.
		assertEquals(500, post(client, "/self-test/submit-token", "token=wrong").statusCode());

		// A fresh client has no session cookie, so no token is recorded and the answer is 200 with
		// an explanatory message rather than 500.
		HttpResponse<String> no_token = post(client(), "/self-test/submit-token", "token=wrong");
		assertEquals(200, no_token.statusCode());
		assertTrue(no_token.body().contains("You do not have a token recorded for this session."));

		HttpResponse<String> unknown = post(client, "/self-test/unknown", "");
		assertEquals(404, unknown.statusCode());
		// The error text names the method in lower case and the path with the /self-test prefix
		// removed.
		assertTrue(unknown.body().startsWith("not found (post): /unknown"));
	}
}
