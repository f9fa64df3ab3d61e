package com.dalvinia.net.http.io;

import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.net.io.RawDataTransferAdapter;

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

	protected List<TransactionListener> getTransactionListeners() {
		return _listeners;
	}

	/** The connection's channel, or null while it isn't connected. */
	public SocketChannel getConnection() {
		return _channel;
	}

	protected void setConnection(SocketChannel channel) {
		_channel = channel;
	}

	public void setRawDataTransferListener(RawDataTransferAdapter listener) {
		_raw_listener = listener == null ? RawDataTransferAdapter.NO_OP_ADAPTER : listener;
	}

	/** Counts bytes read from the connection and tells the raw data listener. */
	protected void countRead(int count) {
		_bytes_read += count;
		_raw_listener.bytesRead(count);
	}

	/** Counts bytes written to the connection and tells the raw data listener. */
	protected void countWritten(int count) {
		_bytes_written += count;
		_raw_listener.bytesWritten(count);
	}

	public long getBytesRead() {
		return _bytes_read;
	}

	public long getBytesWritten() {
		return _bytes_written;
	}

	private final List<TransactionListener> _listeners = new CopyOnWriteArrayList<TransactionListener>();
	private volatile SocketChannel _channel;
	private volatile RawDataTransferAdapter _raw_listener = RawDataTransferAdapter.NO_OP_ADAPTER;
	private volatile long _bytes_read;
	private volatile long _bytes_written;
}
