package com.webperfcenter.trainer.recorder;

import com.dalvinia.net.http.HttpResponse;

/*
 * Stand-in for the recorder's response classifier.
 */

public class HttpTypeClassifier {
	/** A 4xx or 5xx answer. */
	public static boolean isHttpError(HttpResponse response) {
		return response.getStatusLine().getStatusCode() >= 400;
	}
}
