/*
 * Callbacks a connection handler makes as each transaction moves through sending its request,
 * receiving its response, restarting or failing. Every call passes the transaction and the handler
 * it runs on, so one listener can serve every handler of a pool.
 */
package com.dalvinia.net.http.io;

import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.util.Error;

/** Told how each transaction on a connection progresses. */
public interface TransactionListener {

	void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler);

	void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler);

	void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler);

	void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler);

	/** The transaction is sent again on a new connection after its connection was closed. */
	void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler);

	void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, Error error);
}
