/*
 * The base of the HTTP connection handlers. It keeps the transaction listeners, the socket channel
 * once a subclass sets it, and running counts of bytes read and written, which are also passed to
 * a raw-transfer listener. Subclasses call countRead and countWritten as they move bytes, and the
 * fire methods at each stage of a transaction; each fire method tells the listeners in the order
 * they were added.
 */
package com.dalvinia.net.http.io;

import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.io.RawDataTransferAdapter;
import com.webperfcenter.util.Error;

/**
 * One connection that carries HTTP transactions, with the listeners told of their progress and
 * the count of the raw bytes moved.
 */
public abstract class ChannelConnectionHandler {

	public void addTransactionListener(TransactionListener listener) {
		_listeners.add(listener);
	}

	public void removeTransactionListener(TransactionListener listener) {
		_listeners.remove(listener);
	}

	/** The connection's channel, or null before it is first opened. */
	public SocketChannel getConnection() {
		return _channel;
	}

	protected void setConnection(SocketChannel channel) {
		_channel = channel;
	}

	public void setRawDataTransferListener(RawDataTransferAdapter listener) {
		// Null resets to the no-op adapter, so the counting methods never need a null check.
		_raw_listener = listener == null ? RawDataTransferAdapter.NO_OP_ADAPTER : listener;
	}

	public long getBytesRead() {
		return _bytes_read;
	}

	public long getBytesWritten() {
		return _bytes_written;
	}

	protected void countRead(int count) {
		// The totals are never reset in this code, so they run across every reconnection of the
		// handler.
		_bytes_read += count;
		_raw_listener.bytesRead(count);
	}

	protected void countWritten(int count) {
		_bytes_written += count;
		_raw_listener.bytesWritten(count);
	}

	protected void fireRequestStarted(HttpTransaction txn) {
		for (TransactionListener listener : _listeners)
			listener.requestStarted(txn, this);
	}

	protected void fireRequestCompleted(HttpTransaction txn) {
		for (TransactionListener listener : _listeners)
			listener.requestCompleted(txn, this);
	}

	protected void fireResponseStarted(HttpTransaction txn) {
		for (TransactionListener listener : _listeners)
			listener.responseStarted(txn, this);
	}

	protected void fireResponseCompleted(HttpTransaction txn) {
		for (TransactionListener listener : _listeners)
			listener.responseCompleted(txn, this);
	}

	protected void fireTransactionRestarted(HttpTransaction txn) {
		for (TransactionListener listener : _listeners)
			listener.transactionRestartedForCAN(txn, this);
	}

	protected void fireTransactionFailure(HttpTransaction txn, Error error) {
		for (TransactionListener listener : _listeners)
			listener.transactionFailure(txn, this, error);
	}

	/**
	 * Copy-on-write lets listeners be added or removed while a fire loop runs; each loop sees the
	 * list as it was when it began.
	 */
	private final List<TransactionListener> _listeners = new CopyOnWriteArrayList<TransactionListener>();
	private volatile SocketChannel _channel;
	private volatile RawDataTransferAdapter _raw_listener = RawDataTransferAdapter.NO_OP_ADAPTER;
	private volatile long _bytes_read;
	private volatile long _bytes_written;
}
