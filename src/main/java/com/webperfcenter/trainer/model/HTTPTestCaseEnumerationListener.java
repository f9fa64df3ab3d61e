/*
 * A callback interface with paired open and completed calls for testcases and pages, and a single
 * call per transaction; the enumerator that calls it decides the visiting order and the numbering.
 */
package com.webperfcenter.trainer.model;

import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.WebPage;

/**
 * Visited by a TestCaseEnumerator: each testcase, its pages in order and each page's
 * transactions. Numbers count from 0 within the parent.
 */
public interface HTTPTestCaseEnumerationListener {

	void testCase(HTTPTestCase testcase, int number);

	void testCaseCompleted(HTTPTestCase testcase);

	void webPage(WebPage page, int number);

	void webPageCompleted(WebPage page);

	void transaction(HttpTransaction txn, int number);
}
