package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;

/*
 * Stand-in for the application's selection of a transaction that ended in an error.
 */

public class ErrorSelection extends TransactionSelection {
	public ErrorSelection(HTTPTestCase testcase, HttpTransaction txn) {
		super(testcase, txn);
	}
}
