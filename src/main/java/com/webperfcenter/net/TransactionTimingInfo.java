/*
 * Records wall-clock times for one transaction through callbacks made in order: requestStarted,
 * requestCompleted, responseStarted, responseCompleted. The getters turn the stored absolute times
 * into durations from _start. They return 0 while a time is still unset (-1) or earlier than the
 * start. The transaction link is transient, so a deserialized copy keeps its numbers but can no
 * longer read the response size.
 */
package com.webperfcenter.net;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

/**
 * The times of one transaction (milliseconds): when the request started, how long the connection
 * took to open, when the first response byte arrived and when the response was complete; and
 * the size of the response. The timing is the transaction's metrics: it is attached to the
 * transaction when created.
 */
public class TransactionTimingInfo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public TransactionTimingInfo() {
	}

	/** Times the given transaction; becomes its metrics. */
	public TransactionTimingInfo(HttpTransaction transaction) {
		_transaction = transaction;
		transaction.setMetrics(this);
	}

	public TransactionTimingInfo(long start, long connect_duration, long first_byte, long end, long response_size) {
		_start = start;
		_connect_duration = connect_duration;
		_first_byte = first_byte;
		_end = end;
		_response_size = response_size;
	}

	public void requestStarted() {
		_start = System.currentTimeMillis();
		// Resetting to -1 makes the duration and first-byte getters return 0 until the response
		// arrives, also when an instance is reused.
		_first_byte = _end = -1;
	}

	public void requestCompleted() {
		_request_sent = System.currentTimeMillis();
	}

	public void responseStarted() {
		_first_byte = System.currentTimeMillis();
	}

	public void responseCompleted() {
		_end = System.currentTimeMillis();
		// A response that completes without a responseStarted call gets its end time as first-byte
		// time, so the time to first byte then equals the duration.
		if (_first_byte < 0)
			_first_byte = _end;
		HttpResponse response = _transaction == null ? null : _transaction.getResponse();
		if (response != null)
			_response_size = response.getLength();
	}

	public void setConnectionDuration(long duration) {
		_connect_duration = duration;
	}

	public long getStartTime() {
		return _start;
	}

	/** Start to last response byte; 0 until the response is complete. */
	public long getDuration() {
		// Example: a start of 1000 and an end of 1450 give 450; an end still at -1 gives 0.
		return _end < _start ? 0 : _end - _start;
	}

	public long getConnectionDuration() {
		return _connect_duration;
	}

	/** Start to first response byte; 0 until the response has started. */
	public long getTimeToFirstByte() {
		return _first_byte < _start ? 0 : _first_byte - _start;
	}

	/** Time from the request being sent to its last byte; 0 when not known. */
	public long getRequestSendDuration() {
		return _request_sent < _start ? 0 : _request_sent - _start;
	}

	public long getResponseSize() {
		return _response_size;
	}

	public void setResponseSize(long size) {
		_response_size = size;
	}

	private transient HttpTransaction _transaction;
	private long _start;
	private long _request_sent;
	private long _connect_duration;
	private long _first_byte = -1;
	private long _end = -1;
	private long _response_size;
}
