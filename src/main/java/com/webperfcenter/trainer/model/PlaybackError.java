/*
 * Extends the program's Error with the HTTP details of a failed transaction. The request and
 * response are fixed at construction. The metric set id, the substitutions and the transaction
 * chain are filled in afterwards through setters; until then they stay -1 or null.
 */
package com.webperfcenter.trainer.model;

import java.util.List;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.util.Error;

/**
 * An error of a transaction met while replaying or load testing: the request sent, the response
 * received, the dataset values substituted into the request, the transactions that led to it
 * and the metric set (testcase of the load profile) it belongs to.
 */
public class PlaybackError extends Error {

	private static final long serialVersionUID = 1L;

	/** For kinds that describe themselves. */
	protected PlaybackError() {
		// The request and response stay null, so hasDetailedPageInformation is false for these
		// kinds.
		super(null);
	}

	public PlaybackError(String description, String long_description, Throwable cause, HttpRequest request, HttpResponse response) {
		super(description, long_description, cause);
		_request = request;
		_response = response;
	}

	public HttpRequest getRequest() {
		return _request;
	}

	public HttpResponse getResponse() {
		return _response;
	}

	/** True when the request and response of the failed transaction were kept. */
	public boolean hasDetailedPageInformation() {
		// Both must be present; a request without a response gives false.
		return _request != null && _response != null;
	}

	public int getMetricSetId() {
		return _metric_set_id;
	}

	public void setMetricSetId(int id) {
		_metric_set_id = id;
	}

	/** The values put into the request, or null when none were recorded. */
	public ParameterSubstitutionList getSubstitutions() {
		return _substitutions;
	}

	public void setSubstitutions(ParameterSubstitutionList substitutions) {
		_substitutions = substitutions;
	}

	/** The transactions (redirects, intercepts) that led to the failed one, or null. */
	public List<HttpTransaction> getTransactionChain() {
		return _transaction_chain;
	}

	public void setTransactionChain(List<HttpTransaction> chain) {
		_transaction_chain = chain;
	}

	private HttpRequest _request;
	private HttpResponse _response;
	/**
	 * Holds -1 until setMetricSetId is called, meaning no metric set has been assigned yet.
	 */
	private int _metric_set_id = -1;
	private ParameterSubstitutionList _substitutions;
	private List<HttpTransaction> _transaction_chain;
}
