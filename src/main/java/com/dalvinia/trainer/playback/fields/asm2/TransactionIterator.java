/*
 * Moves a cursor, made of a page index and a transaction index, through a test case. Each page's
 * transaction list is read afresh on every call, so the walk follows changes to the pages. next()
 * must return true before getPage() or getTransaction() is used. remove() deletes through the page
 * and moves the cursor back one step so the walk goes on, and the seek methods restart from the
 * beginning and stop on the first hit.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

import java.util.List;

/**
 * Walks the transactions of a test case page by page: next() moves to the following transaction
 * and says whether there is one.
 */
public class TransactionIterator {
	public TransactionIterator(HTTPTestCase testcase) {
		_testcase = testcase;
		seekToBeginningOfTestcase();
	}

	public HTTPTestCase getTestcase() {
		return _testcase;
	}

	/**
	 * Back before the first transaction.
	 */
	public void seekToBeginningOfTestcase() {
		_page_index = 0;
		// -1 so that the first next() lands on index 0 of page 0.
		_txn_index = -1;
	}

	public boolean next() {
		_txn_index++;
		// Pages with no transactions are skipped: with pages holding 2, 0 and 1 transactions, the
		// third call moves from page 0 index 2, past page 1, to page 2 index 0.
		while (_page_index < _testcase.getNumberPages()) {
			if (_txn_index < transactions().size())
				return true;
			_page_index++;
			_txn_index = 0;
		}
		// At the end _page_index equals the page count, so getPage() and getTransaction() must not
		// be called after a false.
		return false;
	}

	public WebPage getPage() {
		return _testcase.getPage(_page_index);
	}

	public HttpTransaction getTransaction() {
		return transactions().get(_txn_index);
	}

	/**
	 * Removes the current transaction from its page; next() goes on with the one after it.
	 */
	public void remove() {
		getPage().remove(getTransaction());
		// The following transaction has moved into the freed slot; stepping back makes the next
		// call to next() land on it.
		_txn_index--;
	}

	/**
	 * Moves to the given transaction; false, and at the end, when the test case does not hold it.
	 */
	public boolean seek(HttpTransaction txn) {
		seekToBeginningOfTestcase();
		while (next()) {
			// Matched by reference, not by equals.
			if (getTransaction() == txn)
				return true;
		}
		return false;
	}

	/**
	 * Moves to the transaction with the given id; false, and at the end, when there is none.
	 */
	public boolean seekByTestId(int id) {
		seekToBeginningOfTestcase();
		while (next()) {
			if (getTransaction().getTransactionId() == id)
				return true;
		}
		return false;
	}

	private List<HttpTransaction> transactions() {
		return _testcase.getPage(_page_index).getTransactions(false);
	}

	private final HTTPTestCase _testcase;
	private int _page_index;
	private int _txn_index;
}
