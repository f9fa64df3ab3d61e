/*
 * Represents an application error found in one transaction of a replay. The testcase is the
 * replay's parent, and request, response and element all come from the transaction passed in. The
 * title is fixed at construction.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;

/**
 * Used to represent a web application error tied to a particular testcase,
 * replay and transaction.
 */


public class ReplayErrorSelection extends ErrorSelection implements iTransactionSelection {

	public ReplayErrorSelection(String title, Repository repo, HTTPTestCaseReplay replay, HttpTransaction txn, String source_id) {
		// A null replay leaves the testcase null instead of throwing.
		super(repo, replay == null ? null : replay.getParent(), replay, txn, source_id);
		_title = title;
		// toString does not use the title, so calling it here is unaffected by field order.
		if(_debug_progress)
			Debug.log.out("ReplayErrorSelection() -" + toString());
	}
	
	@Override
	public String toString() { return "testcase=" + getRootOrReplayTestcase() + ", repository=" + getRepository() + ",\n"
							+ "      source= " + getSource() + ",\n"
							+ "      transaction= " + _transaction; }

	@Override
	public HttpRequest getRequest() {
		// The transaction must be non-null, or this throws NullPointerException; the same holds
		// for getResponse.
		return _transaction.getRequest();
	}

	@Override
	public HttpResponse getResponse() {
		return _transaction.getResponse();
	}

	@Override
	public Object getElement() { return _transaction; }

	@Override
	public String getTitle() {
		return _title;
	}
	private final String _title;

	private static final boolean _debug_progress = DebugProperties.getDebugState("ReplayErrorSelection.progress");

}
