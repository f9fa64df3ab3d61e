/*
 * Holds one request/response pair together with the replay settings attached to it. Ids come from
 * a process-wide atomic counter, and setTransactionId pushes the counter past any id it is given,
 * so fresh transactions never reuse it. The actor lists are created once and changed in place.
 * Title and data source fall back to ones derived from the request when unset, and metrics and
 * parser preferences are never null.
 */
package com.dalvinia.net.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.filter.RequestFilterList;
import com.dalvinia.net.http.naming.RequestTitleGenerator;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.fields.parsers.ParserPreferences;
import com.webperfcenter.net.TransactionTimingInfo;
import com.webperfcenter.util.Error;

/**
 * One request and its response, as recorded or replayed, with what a replay does around it: the
 * data source the request is sent from, its extractors, validators, processors and request
 * filters, and its performance goals.
 */
public class HttpTransaction implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Static, so it isn't serialized: a deserialized transaction keeps its stored id without
	 * moving the counter.
	 */
	private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

	public HttpTransaction() {
		// Every construction takes an id, even when setTransactionId replaces it right after.
		_transaction_id = NEXT_ID.getAndIncrement();
	}

	public HttpTransaction(HttpRequest request, HttpResponse response, boolean secure) {
		this();
		_request = request;
		_response = response;
		_secure = secure;
	}

	/** Identifies the transaction within its testcase; a replayed copy keeps the recorded id. */
	public int getTransactionId() {
		return _transaction_id;
	}

	public void setTransactionId(int id) {
		_transaction_id = id;
		// ids given by a testcase must not be handed out again
		NEXT_ID.accumulateAndGet(id + 1, Math::max);
	}

	public HttpRequest getRequest() {
		return _request;
	}

	public void setRequest(HttpRequest request) {
		_request = request;
	}

	public HttpResponse getResponse() {
		return _response;
	}

	public void setResponse(HttpResponse response) {
		_response = response;
	}

	public boolean isSecure() {
		return _secure;
	}

	public void setSecure(boolean secure) {
		_secure = secure;
	}

	/** The title the user gave, else one made from the request URL. */
	public String getTitle() {
		if (_title != null)
			return _title;
		if (_request == null)
			return "";
		// Generated on every call, not cached, so it follows later changes to the request or
		// response.
		return RequestTitleGenerator.getTitle(_request.getRequestLine().getUrl(), _response, _secure);
	}

	/** Sets the user's title; null or empty goes back to the generated one. */
	public void setTitle(String title) {
		_title = title == null || title.isEmpty() ? null : title;
	}

	public TransactionTimingInfo getMetrics() {
		return _metrics;
	}

	public void setMetrics(TransactionTimingInfo metrics) {
		// Null is replaced with empty timing so estimateDuration and other readers always find an
		// object.
		_metrics = metrics == null ? new TransactionTimingInfo() : metrics;
	}

	/** The error the transaction ended with in a replay, or null. */
	public Error getError() {
		return _error;
	}

	public void setError(Error error) {
		_error = error;
	}

	/** The source the request is sent from: the configured one, else the request as recorded. */
	public RequestDataSource getRequestDataSource() {
		// With no configured source, this builds one from the current request on each call and
		// doesn't store it in _request_source. With neither a source nor a request it returns
		// null.
		if (_request_source != null || _request == null)
			return _request_source;
		return RequestDataSource.createRecorded(_request);
	}

	public void setRequestDataSource(RequestDataSource source) {
		_request_source = source;
	}

	/** Goes back to sending the request as recorded. */
	public void clearRequestDataSource() {
		_request_source = null;
	}

	public FailureRateGoal getFailureRateGoal() {
		return _failure_rate_goal;
	}

	public void setFailureRateGoal(FailureRateGoal goal) {
		_failure_rate_goal = goal;
	}

	/** The transaction's own duration goal, or null when the testcase default applies. */
	public TransactionDurationGoal getDurationGoal() {
		return _duration_goal;
	}

	public void setDurationGoal(TransactionDurationGoal goal) {
		_duration_goal = goal;
	}

	public HttpExtractorList getExtractors() {
		return _extractors;
	}

	public ActorList<HttpValidator> getValidators() {
		return _validators;
	}

	public ActorList<TransactionProcessor> getProcessors() {
		return _processors;
	}

	public RequestFilterList getFilters() {
		return _filters;
	}

	public ParserPreferences getParserPreferences() {
		return _parser_preferences;
	}

	public void setParserPreferences(ParserPreferences preferences) {
		// Null becomes default preferences, so the getter never returns null.
		_parser_preferences = preferences == null ? new ParserPreferences() : preferences;
	}

	/**
	 * The transactions sent in place of this one in a replay (redirects, authentication
	 * challenges); empty when there were none.
	 */
	public List<HttpTransaction> getInterceptedTransactions() {
		// Returns a read-only view over the stored list. The setter stores a copy, so edits the
		// caller makes to its own list after the call don't show here.
		return _intercepted == null ? Collections.<HttpTransaction>emptyList() : Collections.unmodifiableList(_intercepted);
	}

	public void setInterceptedTransactions(List<HttpTransaction> transactions) {
		_intercepted = transactions == null ? null : new ArrayList<HttpTransaction>(transactions);
	}

	/** True when the transaction is hidden because its host name is filtered out. */
	public boolean getFilteredByHostname() {
		return _filtered_by_hostname;
	}

	public void setFilteredByHostname(boolean filtered) {
		_filtered_by_hostname = filtered;
	}

	/**
	 * Estimates the duration (ms) at another download speed: the recorded duration less the time
	 * the response took at the recorded bandwidth, plus its time at the new speed.
	 * @param download_bps the speed to estimate for, bits per second
	 * @param recorded_bps the bandwidth the transaction was recorded at, bits per second (0 when
	 *        not known: then the whole duration counts as waiting)
	 */
	public long estimateDuration(double download_bps, double recorded_bps) {
		// Example: a duration of 1000 ms and 12500 response bytes make 100000 bits. At a recorded
		// 1000000 bps the transfer took 100 ms, leaving 900 ms of waiting; at 500000 bps the
		// transfer takes 200 ms, so the estimate is 1100. The max keeps waiting at zero when the
		// computed transfer time exceeds the whole duration, and a download speed of 0 adds no
		// transfer time.
		long duration = _metrics.getDuration();
		double bits = 8.0 * _metrics.getResponseSize();
		double recorded_transfer_ms = recorded_bps > 0 ? 1000.0 * bits / recorded_bps : 0;
		double waiting_ms = Math.max(0, duration - recorded_transfer_ms);
		double transfer_ms = download_bps > 0 ? 1000.0 * bits / download_bps : 0;
		return Math.round(waiting_ms + transfer_ms);
	}

	@Override
	public String toString() {
		return _request == null ? "(no request)" : _request.getFullURL(_secure);
	}

	private int _transaction_id;
	private HttpRequest _request;
	private HttpResponse _response;
	private boolean _secure;
	private String _title;
	private TransactionTimingInfo _metrics = new TransactionTimingInfo();
	private Error _error;
	private RequestDataSource _request_source;
	private FailureRateGoal _failure_rate_goal;
	private TransactionDurationGoal _duration_goal;
	/**
	 * These fields are final with no setters, so callers change the lists in place.
	 */
	private final HttpExtractorList _extractors = new HttpExtractorList();
	private final ActorList<HttpValidator> _validators = new ActorList<HttpValidator>();
	private final ActorList<TransactionProcessor> _processors = new ActorList<TransactionProcessor>();
	private final RequestFilterList _filters = new RequestFilterList();
	private ParserPreferences _parser_preferences = new ParserPreferences();
	private ArrayList<HttpTransaction> _intercepted;
	private boolean _filtered_by_hostname;
}
