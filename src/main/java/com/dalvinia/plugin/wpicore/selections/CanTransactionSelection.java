/*
 * Selects one transaction nested under a parent transaction on a web page. It inherits the parent
 * selection's repository, testcase, replay and source through the copy constructor. Its element
 * for equality and for the structured-selection view is the nested transaction, and
 * getParentSelection rebuilds a TransactionSelection for the page and parent transaction from this
 * selection's testcase context.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.net.WebPage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

import java.util.Collection;
import java.util.Collections;

public class CanTransactionSelection extends AbstractTestcaseElementSelection implements iTransactionSelection, ITestcaseElementTreeSelection {
	
	final public HttpTransaction _transaction;
	final public WebPage _webpage;
	
	private final HttpTransaction _parent_transaction;
	
	public CanTransactionSelection(TransactionSelection parent, HttpTransaction txn) {
		// Copying from the parent selection gives this selection the same testcase and replay
		// context; the page and parent transaction are read from the parent once.
		super(parent);
		_webpage = parent.getWebPage();
		_transaction = txn;
		_parent_transaction = parent.getTransaction();
	}

	@Override
	public WebPage getWebPage() {
		return _webpage;
	}

	@Override
	public String toString() {
		return 
			"CAN url="+_transaction.getRequest().getFullURL(_transaction.isSecure())+", "+
			"page="+getRootOrReplayTestcase().getTitle(_webpage)+",\n      "+
			"testcase="+getRootOrReplayTestcase().getName()+", "+
			"repository="+getRepository().getFilePath()+", "+
			"source= "+getSource();
	}

	public HttpTransaction getParentTransaction() {
		return _parent_transaction;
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
	public Collection<? extends ISingleTestcaseElementSelection> getInherentSelections() {
		// Has no inherent sub-selections, so the returned set is empty.
		return Collections.emptySet();
	}

	@Override
	protected Object getElement() {
		return _transaction;
	}

	@Override
	public String getTitle() {
		return getRootOrReplayTestcase().getTitle(_transaction);
	}

	@Override
	public TransactionSelection getParentSelection() {
		return new TransactionSelection(this, getWebPage(), getParentTransaction());
	}
	
}
