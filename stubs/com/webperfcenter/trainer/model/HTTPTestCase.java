package com.webperfcenter.trainer.model;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.net.WebPageGrouper;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HttpMessageReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the recording model's test case: the recorded transactions grouped into web pages.
 * A recording file holds raw HTTP messages, each request followed by its response; a request
 * line with an absolute https URL marks a secure transaction.
 */

public class HTTPTestCase {
	public HTTPTestCase(String name, List<HttpTransaction> transactions) {
		_name = name;
		for (HttpTransaction txn : transactions) {
			if (_pages.isEmpty() || WebPageGrouper.isWebPage(txn.getRequest(), txn.getResponse())) {
				_pages.add(new WebPage());
			}
			_pages.get(_pages.size() - 1).add(txn);
		}
	}

	public static HTTPTestCase load(File file) throws IOException {
		List<HttpTransaction> transactions = new ArrayList<HttpTransaction>();
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			HttpRequest request;
			while ((request = HttpMessageReader.readRequest(in)) != null) {
				boolean secure = "https".equals(request.getRequestLine().getScheme());
				transactions.add(new HttpTransaction(request, HttpMessageReader.readResponse(in, request.getRequestLine().getMethod()), secure));
			}
		}
		return new HTTPTestCase(file.getName(), transactions);
	}

	public String getName() {
		return _name;
	}

	public int getCompositeSize() {
		return _pages.size();
	}

	/** The page at index; throws IndexOutOfBoundsException past either end. */
	public WebPage childAt(int index) {
		return _pages.get(index);
	}

	public WebPage getPage(int index) {
		return _pages.get(index);
	}

	/** Index of the page holding txn, or -1. */
	public int findContainingPageIndex(HttpTransaction txn) {
		for (int i = 0; i < _pages.size(); i++) {
			if (_pages.get(i).findTransaction(txn) >= 0) {
				return i;
			}
		}
		return -1;
	}

	/** The transaction's own title, else its URL. */
	public String getTitle(HttpTransaction txn) {
		return txn.getTitle() != null ? txn.getTitle() : txn.getRequest().getFullURL(txn.isSecure());
	}

	private final String _name;
	private final List<WebPage> _pages = new ArrayList<WebPage>();
}
