/*
 * Declares a source that builds testcases live and the two kinds of listener it feeds: factory
 * listeners for testcase start and completion, and transaction listeners for each transaction as
 * it passes.
 */
package com.webperfcenter.trainer.model;

import com.dalvinia.net.http.io.TransactionListener;

/**
 * Something that makes a testcase while it runs (a recording or a replay): it tells its listeners
 * when a testcase starts and completes, and about each transaction as it goes by.
 */
public interface TestcaseFactory {

	/** The testcase being made, or null between testcases. */
	HTTPTestCase getCurrentTestcase();

	void addFactoryListener(TestcaseFactoryListener listener);

	void removeFactoryListener(TestcaseFactoryListener listener);

	void addTransactionListener(TransactionListener listener);

	void removeTransactionListener(TransactionListener listener);
}
