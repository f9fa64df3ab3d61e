package com.dalvinia.net.http.io;

import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.net.io.RawDataTransferAdapter;

/**
 * One connection that carries HTTP transactions, with the listeners told of their progress and
 * the count of the raw bytes moved. Opening, reading and writing connections belong to the HTTP
 * client of the replay engine and to the recording proxy, later issues: until then no connection
 * is open here (no channel, no bytes counted).
 */
public abstract class ChannelConnectionHandler {

	public void addTransactionListener(TransactionListener listener) {
		_listeners.add(listener);
	}

	public void removeTransactionListener(TransactionListener listener) {
		_listeners.remove(listener);
	}

	/** The connection's channel, or null while it isn't connected. */
	public SocketChannel getConnection() {
		return _channel;
	}

	public void setRawDataTransferListener(RawDataTransferAdapter listener) {
		_raw_listener = listener == null ? RawDataTransferAdapter.NO_OP_ADAPTER : listener;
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
