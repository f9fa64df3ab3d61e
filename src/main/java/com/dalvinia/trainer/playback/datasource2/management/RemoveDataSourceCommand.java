/*
 * Runs a replacement pass over every transaction of the given test cases, mapping each selected
 * source to null so that its container drops it. Each changed transaction is stored with its
 * previous request source, and undo restores those requests. execute clears the undo map first, so
 * only the last execute can be undone.
 */
package com.dalvinia.trainer.playback.datasource2.management;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;
import com.webperfcenter.trainer.model.HTTPTestCase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Removes the selected sources from the requests of test cases: where a field used one, the field
 * goes back to its recorded value. Undo puts the requests back as they were.
 */
public class RemoveDataSourceCommand {
	public RemoveDataSourceCommand(Collection<HTTPTestCase> testcases, DataSourceSelector<DataSource> selector) {
		// Copies the collection, so later changes to the caller's collection don't change which
		// test cases are processed.
		_testcases = new ArrayList<HTTPTestCase>(testcases);
		_selector = selector;
	}

	@SuppressWarnings("unchecked")
	public void execute() {
		_undo.clear();
		for (HTTPTestCase testcase : _testcases) {
			TransactionIterator it = new TransactionIterator(testcase);
			while (it.next()) {
				HttpTransaction txn = it.getTransaction();
				RequestDataSource request = txn.getRequestDataSource();
				if (request == null)
					continue;
				DataSourceReplacementContext context = new DataSourceReplacementContext(new DataSourceReplacementContext.ReplacementFilter() {
					@Override
					public DataSource map(DataSource orig, DataSourceReplacementContext ctx) {
						// Null means removed. In RequestDataSource a removed part becomes empty,
						// and a TransformedDataSource around a removed source removes itself too.
						return _selector.select(orig) ? null : orig;
					}
				}, DataSourceReplacementConflictHandler.REPLACE_ALL, null);
				DataSource replaced = request.replaceReferences(context);
				// An identity check: only a request that came back as a new object is recorded for
				// undo and stored on the transaction.
				if (replaced != request) {
					_undo.put(txn, request);
					txn.setRequestDataSource((RequestDataSource)replaced);
				}
			}
		}
	}

	public void undo() {
		doUndo();
	}

	public void doUndo() {
		for (Map.Entry<HttpTransaction, RequestDataSource> me : _undo.entrySet())
			me.getKey().setRequestDataSource(me.getValue());
		// Clearing makes a second undo do nothing.
		_undo.clear();
	}

	private final Collection<HTTPTestCase> _testcases;
	private final DataSourceSelector<DataSource> _selector;
	/**
	 * Keeps insertion order, so restoring follows the order in which transactions were changed.
	 */
	private final Map<HttpTransaction, RequestDataSource> _undo = new LinkedHashMap<HttpTransaction, RequestDataSource>();
}
