package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

/*
 * Stand-in for the application's selection of a transaction of a test case.
 */

public class TransactionSelection implements iTransactionSelection {
	public TransactionSelection(HTTPTestCase testcase, HttpTransaction txn) {
		_testcase = testcase;
		_txn = txn;
	}

	public HttpTransaction getTransaction() {
		return _txn;
	}

	public HttpRequest getRequest() {
		return _txn.getRequest();
	}

	public HttpResponse getResponse() {
		return _txn.getResponse();
	}

	public HTTPTestCase getRootOrReplayTestcase() {
		return _testcase;
	}

	private final HTTPTestCase _testcase;
	private final HttpTransaction _txn;
}
