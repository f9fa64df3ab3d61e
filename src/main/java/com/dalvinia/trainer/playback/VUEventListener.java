/*
 * These are the callbacks a virtual user makes as it runs. VirtualUser fires them on its own
 * thread and catches and logs any RuntimeException, so one failing listener stops neither the
 * others nor the replay.
 */
package com.dalvinia.trainer.playback;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.webperfcenter.util.Error;

/**
 * Told what a virtual user does while it replays a test case.
 */
public interface VUEventListener {
	void started();

	void paused();

	/**
	 * Fired once, last, after the connections are closed.
	 */
	void stop();

	void thinking(boolean thinking);

	/** A business case (one pass through the test case) starts. */
	void bcStarted();

	void bcEnded(boolean complete);

	void loopStarted();

	void loopEnded(boolean complete);

	/**
	 * For HTTP test cases, id is the page's index as an Integer.
	 */
	void pageStarted(Object id);

	void pageEnded(Object id, boolean complete);

	void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler);

	void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler);

	void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler);

	void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler);

	/** The transaction is sent again on a new connection after its connection was closed. */
	void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler);

	void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, Error error);

	void connectionInitiated(ChannelConnectionHandler handler);

	void connectionOpened(ChannelConnectionHandler handler);

	void connectionClosed(ChannelConnectionHandler handler, Error error);

	/**
	 * Called after the error has been added to the user's list and the current pass's list.
	 */
	void errorRecorded(Error error);
}
