package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

/*
 * Stand-in for the application's selection of one recorded transaction.
 */

public interface iTransactionSelection {
	HttpTransaction getTransaction();

	HttpRequest getRequest();

	HttpResponse getResponse();

	HTTPTestCase getRootOrReplayTestcase();
}
