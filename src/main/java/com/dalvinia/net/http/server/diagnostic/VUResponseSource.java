/*
 * Keeps each transaction, keyed by its path and query, from the start of its request until its
 * response completes or it fails, and clears everything on stop. getResponseFor looks the incoming
 * request up in that map. All other replay events are ignored. The map is used only under the
 * instance lock, so replay events and the server's thread can use it together.
 */
package com.dalvinia.net.http.server.diagnostic;

import java.util.LinkedHashMap;
import java.util.Map;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.trainer.playback.VUEventListener;
import com.webperfcenter.util.Error;

/**
 * Follows a virtual user's replay and gives, for a request it sends, the response its
 * transaction was recorded with, so that a diagnostic server can answer as the recorded server
 * did.
 */
public class VUResponseSource implements VUEventListener {

	/** The recorded response of the transaction in flight that sends this path, or null. */
	public synchronized HttpResponse getResponseFor(HttpRequest request) {
		// Only path and query are compared, so the request's scheme, host and port don't matter.
		HttpTransaction txn = _in_flight.get(request.getRequestLine().getUrl().getPathQuery());
		// A null response here becomes a 404 in the server.
		return txn == null ? null : txn.getResponse();
	}

	@Override
	public synchronized void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
		if (txn.getRequest() != null)
			_in_flight.put(txn.getRequest().getRequestLine().getUrl().getPathQuery(), txn);
	}

	@Override
	public synchronized void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
		// Removes by value; a transaction already replaced by a newer one under its key simply
		// isn't found.
		_in_flight.values().remove(txn);
	}

	@Override
	public synchronized void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, Error error) {
		_in_flight.values().remove(txn);
	}

	@Override
	public synchronized void stop() {
		_in_flight.clear();
	}

	@Override
	public void started() {
	}

	@Override
	public void paused() {
	}

	@Override
	public void thinking(boolean thinking) {
	}

	@Override
	public void bcStarted() {
	}

	@Override
	public void bcEnded(boolean complete) {
	}

	@Override
	public void loopStarted() {
	}

	@Override
	public void loopEnded(boolean complete) {
	}

	@Override
	public void pageStarted(Object id) {
	}

	@Override
	public void pageEnded(Object id, boolean complete) {
	}

	@Override
	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
	}

	@Override
	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
	}

	@Override
	public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) {
	}

	@Override
	public void connectionInitiated(ChannelConnectionHandler handler) {
	}

	@Override
	public void connectionOpened(ChannelConnectionHandler handler) {
	}

	@Override
	public void connectionClosed(ChannelConnectionHandler handler, Error error) {
	}

	@Override
	public void errorRecorded(Error error) {
	}

	/**
	 * Keeps insertion order, so removal by value checks the oldest entries first.
	 */
	private final Map<String, HttpTransaction> _in_flight = new LinkedHashMap<String, HttpTransaction>();
}
