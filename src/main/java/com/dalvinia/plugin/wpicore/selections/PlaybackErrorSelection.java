/*
 * Turns a playback error from load test results into an error selection. The constructor finds the
 * testcase and transaction from the error's metric set id. Request, response, title and element
 * all come from the error itself. getErrorTransaction builds a transaction from the error's
 * request, response and transaction chain on first use and caches it in _error_txn. A debug
 * property chooses between a short and a detailed toString format.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.fields.parsers.ParserPreferences;

/**
 * Special selection for playback errors. This selection differs from most error selections
 * in that an error does not have its own transaction.
 * 
 */
public class PlaybackErrorSelection extends ErrorSelection implements iTransactionSelection {

	public PlaybackErrorSelection(Repository repo, LoadtestResult results, String source_id, PlaybackError perror) {
		// The third argument fills the replay slot, so it is null here: the selection always
		// points at the testcase found for the metric set, never at a replay.
		super(repo, results.getTestcase(perror.getMetricSetId()), 
				null, results.findTransaction(perror.getMetricSetId()), source_id);
		_error = perror;
	}

	@Override
	public String toString() {
		HTTPTestCase testcase = getRootOrReplayTestcase();
		// With the debug flag set, the transaction's request is printed on its own line after the
		// transaction.
		if(_debug_transaction)
			return "testcase=" + (testcase == null ? null : testcase.getName()) + ", repository=" + getRepository().getFilePath() + ",\n"
					+ "      source= " + getSource() + ",\n"
					+ "      transaction= " + (_transaction == null ? "null" : _transaction.toString() + (_transaction.getRequest() == null ? "": 
						"\n         " + _transaction.getRequest().toString())) +  
					"      error= " + _error; 
		else
			return "testcase=" + (testcase == null ? null : testcase.getName()) + ", repository=" + getRepository().getFilePath() + ",\n"
					+ "      source= " + getSource() + ",\n"
					+ "      transaction= " + (_transaction == null ? null : _transaction) + ",\n" 
					+ "      error= " + _error; 
	}

	@Override
	public HttpRequest getRequest() {
		return _error.getRequest();
	}

	@Override
	public HttpResponse getResponse() {
		return _error.getResponse();
	}

	public HttpTransaction getErrorTransaction() {
		// The transaction is built only once. If the error has no request, null is returned and
		// the build is tried again on the next call.
		if(_error_txn == null && getRequest() != null) {
			_error_txn = new HttpTransaction();
			_error_txn.setRequest(getRequest());
			_error_txn.setResponse(getResponse());
			// The error's transaction chain becomes the intercepted transactions of the built
			// transaction.
			_error_txn.setInterceptedTransactions(_error.getTransactionChain());
			// The parser preferences are copied from the transaction found for the metric set, if any.
			if(_transaction != null)
				_error_txn.setParserPreferences(new ParserPreferences(_transaction.getParserPreferences()));
		}
		return _error_txn;
	}

	@Override
	protected Object getElement() {
		return _error;
	}

	/**
	 * Filled lazily by getErrorTransaction and reused after that.
	 */
	private HttpTransaction _error_txn = null;

	public final PlaybackError _error;
	@Override
	public String getTitle() { return _error.getDescription(); }
	/**
	 * Read once when the class loads; since it is public and not final, other code can change it
	 * at runtime.
	 */
	public static boolean _debug_transaction = DebugProperties.getDebugState("PlaybackErrorSelection.transaction");

}
