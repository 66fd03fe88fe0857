package com.webperfcenter.net;

import com.dalvinia.net.http.HttpTransaction;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the recording model's web page: the page's own transaction (always the first here)
 * followed by the transactions it caused.
 */

public class WebPage {
	public void add(HttpTransaction txn) {
		_transactions.add(txn);
	}

	public int getCompositeSize() {
		return _transactions.size();
	}

	/** The transaction at index, or null past the end. */
	public HttpTransaction getTransaction(int index) {
		return index < _transactions.size() ? _transactions.get(index) : null;
	}

	/** Index of txn on this page, or -1. */
	public int findTransaction(HttpTransaction txn) {
		return _transactions.indexOf(txn);
	}

	/** Index of the transaction that loaded the page itself. */
	public int findPageTransaction() {
		return 0;
	}

	private final List<HttpTransaction> _transactions = new ArrayList<HttpTransaction>();
}
