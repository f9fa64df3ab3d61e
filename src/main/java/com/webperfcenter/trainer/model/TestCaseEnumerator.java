/*
 * Drives a listener through a depth-first walk of testcases in list order. For each testcase it
 * reports the testcase, then each page, that page's transactions and the page's completion, and
 * last the testcase's completion. Numbers start at zero at each level and restart inside each
 * parent: two pages with three and one transactions give transaction numbers 0, 1, 2 and then 0.
 */
package com.webperfcenter.trainer.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.WebPage;

/**
 * Walks testcases, their pages and the pages' transactions (hidden ones included) in order and
 * tells a listener about each.
 */
public class TestCaseEnumerator {

	public TestCaseEnumerator(HTTPTestCase testcase, HTTPTestCaseEnumerationListener listener) {
		this(Collections.singletonList(testcase), listener);
	}

	public TestCaseEnumerator(Collection<HTTPTestCase> testcases, HTTPTestCaseEnumerationListener listener) {
		// The collection is copied, so later changes to the caller's collection don't alter what
		// enumerate walks.
		_testcases = new ArrayList<HTTPTestCase>(testcases);
		_listener = listener;
	}

	public static TestCaseEnumerator enumerateHTTPTestcase(Collection<HTTPTestCase> testcases, HTTPTestCaseEnumerationListener listener) {
		return new TestCaseEnumerator(testcases, listener);
	}

	public void enumerate() {
		int tc_number = 0;
		for (HTTPTestCase testcase : _testcases) {
			_listener.testCase(testcase, tc_number++);
			int page_number = 0;
			for (WebPage page : testcase.getWebPages(true)) {
				_listener.webPage(page, page_number++);
				int txn_number = 0;
				// The transactions are copied into a new list before the loop, so the walk covers
				// a snapshot taken when the page is reached and a listener that changes them does
				// not upset the iteration.
				for (HttpTransaction txn : new ArrayList<HttpTransaction>(page.getTransactions(false)))
					_listener.transaction(txn, txn_number++);
				_listener.webPageCompleted(page);
			}
			_listener.testCaseCompleted(testcase);
		}
	}

	private final List<HTTPTestCase> _testcases;
	private final HTTPTestCaseEnumerationListener _listener;
}
