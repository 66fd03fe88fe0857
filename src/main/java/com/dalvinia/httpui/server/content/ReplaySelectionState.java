/*
 * Holds a public, mutable selection of a test case plus page and transaction indexes; clear()
 * resets them to null and -1.
 */
package com.dalvinia.httpui.server.content;

import com.webperfcenter.trainer.model.HTTPTestCase;

public class ReplaySelectionState {
	public ReplaySelectionState() {
		clear();
	}
	
	public void clear() {
		_testcase = null;
		_page_index = -1;
		_transaction_index = -1;
	}

	public HTTPTestCase _testcase = null;
	public int _page_index = -1;
	public int _transaction_index = -1;
}
