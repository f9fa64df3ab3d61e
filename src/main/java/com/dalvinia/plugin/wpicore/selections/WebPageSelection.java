/*
 * Represents a selected web page within a recorded testcase or a replay, carrying the repository
 * and source string held by the base class. Request, response and transaction queries all resolve
 * to the page's own page transaction. getInherentSelections fans the page out into one
 * TransactionSelection per transaction, and getParentSelection climbs back to the enclosing
 * testcase.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.List;

public class WebPageSelection extends AbstractTestcaseElementSelection
		implements iTransactionSelection, ITestcaseElementTreeSelection
{
	public WebPageSelection(WebPage page, HTTPTestCase parent_testcase, Repository repo, String source)
	{
		super(repo, parent_testcase, source);
		_webpage = page;
	}

	public WebPageSelection(WebPage page, HTTPTestCaseReplay replay, Repository repo, String source)
	{
		super(repo, replay, source);
		_webpage = page;
	}

	/**
	 * Takes the repository, testcases, replay and page from an existing transaction selection, so
	 * a transaction can be widened to its page.
	 */
	public WebPageSelection(iTransactionSelection txn_select, String source)
	{
		super(txn_select.getRepository(),
				txn_select.getRootOrReplayTestcase(),
				txn_select.getReplay(),
				source);
		_webpage = txn_select.getWebPage();
	}

	public WebPageSelection(TestcaseSelection testcase_select, WebPage page) 
	{
		// The cast picks the package-private copy constructor; without it, this call would resolve
		// to this same constructor.
		this((AbstractTestcaseElementSelection)testcase_select, page);
	}

	WebPageSelection(
			AbstractTestcaseElementSelection copy_of, WebPage page)
	{
		super(copy_of);
		_webpage = page;
	}
	
	/**
	 * @return WebPage of this selection 
	 */
	@Override
	public WebPage getWebPage()
	{
		return _webpage;
	}

	@Override
	protected Object getElement()
	{
		return getWebPage();
	}

	@Override
	public String getTitle()
	{
		// The testcase is asked for this page's title rather than the page itself.
		return getRootOrReplayTestcase().getTitle(_webpage);
	}

	@Override
	public String toString()
	{
		return
				"page=" + getTitle() + ", testcase=" + getRootOrReplayTestcase().getName() + 
				", repository=" + getRepository().getFilePath() + 
				",\n      source= " + getSource() + 
                                (!isReplay() ? ", no parent testcase " : 
                                        ", parent Testcase= " + getRootTestcase().getName());
	}

	public HttpTransaction getPageTransaction()
	{
		return _webpage.getPageTransaction();
	}
	
	@Override
	public HttpTransaction getTransaction()
	{
		return getPageTransaction();
	}

	@Override
	public HttpRequest getRequest()
	{
		return getPageTransaction().getRequest();
	}

	@Override
	public HttpResponse getResponse()
	{
		return getPageTransaction().getResponse();
	}

	/**
	 * @return All the transactions for this page selection.
	 */
	@Override
	public List<TransactionSelection> getInherentSelections()
	{
		// A new list is built on each call, with one selection per transaction in the page's
		// order; a page with no transactions gives an empty list.
		final List<HttpTransaction> txns = _webpage.getTransactions();
		final List<TransactionSelection> txnselections = new ArrayList<TransactionSelection>(txns.size());
		for(HttpTransaction txn : txns) {
			txnselections.add(new TransactionSelection(this, txn));
		}
		return txnselections;
	}

	@Override
	public TestcaseSelection getParentSelection()
	{
		// A new TestcaseSelection is built from this selection on every call.
		return new TestcaseSelection(this);
	}

	public final WebPage _webpage;
}
