package com.dalvinia.net.http.io;

import java.util.HashMap;
import java.util.Map;

import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.io.IOChannelRunner;

/**
 * The server connections of a client, one per "host:port" and scheme, run by one IO runner.
 */
public class ServerConnectionHandlerPool {

	/**
	 * @param listener told of the connections opened and closed; may be null
	 */
	public ServerConnectionHandlerPool(IOChannelRunner runner, NetworkContext context, ConnectionListener listener) {
		_runner = runner;
		_context = context;
		_connection_listener = listener;
	}

	/** The listener every connection of the pool tells of its transactions. */
	public synchronized void setTransactionListener(TransactionListener listener) {
		for (ServerConnectionHandler handler : _handlers.values()) {
			if (_transaction_listener != null)
				handler.removeTransactionListener(_transaction_listener);
			if (listener != null)
				handler.addTransactionListener(listener);
		}
		_transaction_listener = listener;
	}

	/**
	 * The connection for the explicit "host:port", made when there is none yet.
	 * @param url the URL the connection is wanted for (it names the server when proxies are used)
	 */
	public synchronized ServerConnectionHandler getHandler(String hostport, String url, boolean secure) {
		String key = (secure ? "https://" : "http://") + hostport;
		ServerConnectionHandler handler = _handlers.get(key);
		if (handler == null) {
			handler = secure ? new ServerConnectionHandlerSSL(hostport) : new ServerConnectionHandler(hostport);
			if (_transaction_listener != null)
				handler.addTransactionListener(_transaction_listener);
			// the handler tells the listener each time it opens (connectionInitiated) and closes
			handler.setConnectionListener(_connection_listener);
			handler.setNetworkContext(_context);
			_handlers.put(key, handler);
		}
		return handler;
	}

	/** Closes every connection of the pool. */
	public synchronized void closeAll() {
		for (ServerConnectionHandler handler : _handlers.values())
			handler.close();
	}

	private final IOChannelRunner _runner;
	private final NetworkContext _context;
	private final ConnectionListener _connection_listener;
	private TransactionListener _transaction_listener;
	private final Map<String, ServerConnectionHandler> _handlers = new HashMap<String, ServerConnectionHandler>();
}
