/*
 * Base for selections that report an error attached to one HTTP transaction of a testcase or
 * replay; subclasses supply the element and the title.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;

import java.util.Collection;
import java.util.Collections;

abstract public class ErrorSelection extends AbstractTestcaseElementSelection implements iTransactionSelection {

	protected final HttpTransaction _transaction;
	
	public ErrorSelection(Repository repo, HTTPTestCase testcase, HTTPTestCaseReplay replay, HttpTransaction txn, String source) {
		super(repo,testcase,replay,source);
		_transaction = txn;
	}

	@Override
	public HttpTransaction getTransaction() {
		return _transaction;
	}

	@Override
	public WebPage getWebPage() {
		HTTPTestCase testcase = getRootOrReplayTestcase();
		// Searches the replay testcase when one is present, otherwise the root. A negative index
		// means the transaction lies on no page, and null is returned.
		int idx = testcase.findContainingPageIndex(getTransaction());
		WebPage page = null;
		if (idx>=0) {
			page = testcase.getPage(idx);
		}
		return page;
	}
	
	@Override
	public Collection<? extends ISingleTestcaseElementSelection> getInherentSelections() {
		return Collections.emptySet();
	}
	
}
