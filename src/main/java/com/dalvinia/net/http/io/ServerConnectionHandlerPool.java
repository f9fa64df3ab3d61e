/*
 * Keeps one connection handler per scheme and "host:port", created on first request and reused
 * after that. Each new handler gets the pool's current transaction listener, connection listener,
 * network context and connection settings. Changing the listener or the settings later records the
 * new value for future handlers and also pushes it to every existing one. Every public method
 * synchronizes on the pool, so handlers are created, configured and iterated under one lock.
 */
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
		// Each handler drops the old listener before it gets the new one, so no handler reports to
		// both. The field is reassigned only after the loop because the loop still needs the old
		// value.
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
			handler.setConnectionSettings(_receive_buffer_size, _use_sni, _ssl_protocol);
			_handlers.put(key, handler);
		}
		return handler;
	}

	/**
	 * The settings connections opened from now on are made with (a testcase's advanced
	 * networking settings).
	 * @param receive_buffer_size the socket receive buffer, bytes; 0 for the system's
	 * @param ssl_protocol the SSLContext protocol asked for, e.g. "TLS" or "TLSv1.2"
	 */
	public synchronized void setConnectionSettings(int receive_buffer_size, boolean use_sni, String ssl_protocol) {
		// Stored for handlers that getHandler makes later, then applied to the ones already made.
		_receive_buffer_size = receive_buffer_size;
		_use_sni = use_sni;
		_ssl_protocol = ssl_protocol;
		for (ServerConnectionHandler handler : _handlers.values())
			handler.setConnectionSettings(receive_buffer_size, use_sni, ssl_protocol);
	}

	/** Closes every connection of the pool. */
	public synchronized void closeAll() {
		// The handlers stay in the map, so later calls to getHandler return these same objects.
		for (ServerConnectionHandler handler : _handlers.values())
			handler.close();
	}

	private final IOChannelRunner _runner;
	private final NetworkContext _context;
	private final ConnectionListener _connection_listener;
	private TransactionListener _transaction_listener;
	private int _receive_buffer_size;
	/**
	 * Until setConnectionSettings is called, connections use SNI, the "TLS" protocol and a receive
	 * buffer of 0, which means the system's.
	 */
	private boolean _use_sni = true;
	private String _ssl_protocol = "TLS";
	private final Map<String, ServerConnectionHandler> _handlers = new HashMap<String, ServerConnectionHandler>();
}
