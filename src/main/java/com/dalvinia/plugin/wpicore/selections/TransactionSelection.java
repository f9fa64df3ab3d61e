package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The standard selection for a selected HTTP Transaction.  Used when a transaction
 * isn't displayed in any detailed view or some other context
 * that warrants it being regarded as another selection type.
 */

public class TransactionSelection extends AbstractTestcaseElementSelection implements iTransactionSelection, ITestcaseElementTreeSelection {
	
	public TransactionSelection(HttpTransaction transaction, WebPage webpage, HTTPTestCase testcase, Repository repo, String sourceid) {
		super(repo, testcase, sourceid);
		_transaction = transaction;
		_webpage = webpage;
	}
	
	public TransactionSelection(HttpTransaction transaction, WebPage webpage, HTTPTestCaseReplay replay, Repository repo, String sourceid) {
		super(repo, replay, sourceid);
		_transaction = transaction;
		_webpage = webpage;
	}

	/**
	 * Private: used by findTransaction, which resolves the root testcase and replay itself.
	 */
	private TransactionSelection(HttpTransaction transaction, WebPage webpage, HTTPTestCaseReplay replay, HTTPTestCase testcase, Repository repo, String sourceid) {
		super(repo, testcase, replay, sourceid);
		_transaction = transaction;
		_webpage = webpage;
	}

	public TransactionSelection(
			WebPageSelection parent,
			HttpTransaction txn) {
		super(parent);
		_webpage = parent.getWebPage();
		_transaction = txn;
	}

	/**
	 * Keeps the repository, testcase, replay and source of the copied selection.
	 */
	TransactionSelection(final AbstractTestcaseElementSelection copy, WebPage page, HttpTransaction txn) {
		super(copy);
		_webpage = page;
		_transaction = txn;
	}
	
	public TransactionSelection(final TestcaseSelection parent, WebPage page, HttpTransaction txn) {
		// The cast selects the package constructor. Without it, this call would resolve to this
		// same constructor.
		this((AbstractTestcaseElementSelection) parent, page, txn);
	}

	/**
	 * Create a TransactionSelection from an ErrorSelection,
	 * taking over its web page and transaction.
	 * @param errorselection the error selection to copy
	 */
	public TransactionSelection(final ErrorSelection errorselection) {
		// Only the context, page and transaction are taken; the error itself is not kept.
		super(errorselection);
		_webpage = errorselection.getWebPage();
		_transaction = errorselection.getTransaction();
	}

	/**
	 * Search a repository for a transaction in a testcase.
	 * @param txn the transaction to search for.
	 * @param testcase the testcase to search in.
	 * @param repo the repository to search through.
	 * @param source_id the ID of whatever invoked the search
	 * @return a new selection for the transaction.
	 * @throws IllegalArgumentException if the testcase is not in the repository.
	 */
	public static TransactionSelection findTransaction(HttpTransaction txn, HTTPTestCase testcase, Repository repo, String source_id) {
    	HTTPTestCaseReplay replay = null;
    	HTTPTestCase roottc = null;
    
    	// first try and get the replay
		for(HTTPTestCase tc : repo.getTestcaseList()) {
			// Testcases are matched by identity. A root match means the selection is not a replay.
			if(tc == testcase) {
				roottc = tc;
				// Cleared so a root match never carries a replay from the search.
				replay = null;
				break;
			} else {
				// Otherwise ask each root whether the testcase is one of its replays. The first
				// root that answers wins.
				replay = tc.getReplay(testcase);
				if(replay != null) {
					roottc = tc;
					break;
				}
			}
		}
		// Neither a root nor a replay of any root in this repository.
		if(roottc == null)
			throw new IllegalArgumentException("No testcase \"" + testcase.getName() + "\" in repository " + repo.getShortName());
		// The page is found by walking the testcase that was passed in, which may be a replay's
		// own testcase.
		TransactionIterator ti = new TransactionIterator(testcase);
		ti.seek(txn);
		return new TransactionSelection(txn, ti.getPage(), replay, roottc, repo, source_id);
	}

	@Override
	public WebPage getWebPage() { return _webpage; }
	
	@Override
	public String toString() {
		// Requires the transaction to have a request.
		return "url=" + _transaction.getRequest().getFullURL(_transaction.isSecure())
				+ ", page=" + getRootOrReplayTestcase().getTitle(_webpage)
				+ ",\n      testcase=" + getRootOrReplayTestcase().getName() + ", repository=" + getRepository().getFilePath() + ", source= " + getSource(); 
	}

	@Override
	public HttpTransaction getTransaction() {
		return _transaction;
	}

	@Override
	public HttpRequest getRequest() {
		return _transaction.getRequest();
	}

	@Override
	public HttpResponse getResponse() {
		return _transaction.getResponse();
	}

	@Override
	public String getTitle() {
		return getRootOrReplayTestcase().getTitle(_transaction);
	}


	@Override
	public Collection<CanTransactionSelection> getInherentSelections() {
		// A null intercepted list yields an empty set, never null.
		List<HttpTransaction> can_txns = _transaction.getInterceptedTransactions();
		if(can_txns == null)
			return Collections.emptySet();
		// One CanTransactionSelection per intercepted transaction, in list order.
		List<CanTransactionSelection> can_selections = new ArrayList<CanTransactionSelection>(can_txns.size());
		for(HttpTransaction cantxn : can_txns)
			can_selections.add(new CanTransactionSelection(this, cantxn));
		return can_selections;
	}

	@Override
	protected Object getElement() { return _transaction; }

	@Override
	public WebPageSelection getParentSelection() {
		// A new parent selection is built each call, sharing this selection's context and page.
		return new WebPageSelection(this, getWebPage());
	}

	public final HttpTransaction _transaction;
	public final WebPage _webpage;
	
}
