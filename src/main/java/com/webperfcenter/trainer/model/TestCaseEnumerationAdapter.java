/*
 * Gives every enumeration callback an empty body, so a listener handed to the enumerator can
 * override only the steps it reacts to while the rest do nothing.
 */
package com.webperfcenter.trainer.model;

import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.WebPage;

/** An enumeration listener that ignores every step; subclasses override those they need. */
public abstract class TestCaseEnumerationAdapter implements HTTPTestCaseEnumerationListener {

	@Override
	public void testCase(HTTPTestCase testcase, int number) {
	}

	@Override
	public void testCaseCompleted(HTTPTestCase testcase) {
	}

	@Override
	public void webPage(WebPage page, int number) {
	}

	@Override
	public void webPageCompleted(WebPage page) {
	}

	@Override
	public void transaction(HttpTransaction txn, int number) {
	}
}
