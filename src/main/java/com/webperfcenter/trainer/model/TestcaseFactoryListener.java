/*
 * Callbacks a factory makes when a testcase it builds begins and ends, passing itself along with
 * the testcase.
 */
package com.webperfcenter.trainer.model;

public interface TestcaseFactoryListener {

	void testcaseStarted(TestcaseFactory factory, HTTPTestCase testcase);

	void testcaseCompleted(TestcaseFactory factory, HTTPTestCase testcase);
}
