package com.dalvinia.net.http.io;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HttpAssembler;

/**
 * A connection to a server ("host:port") that sends requests and receives their responses.
 * Sending belongs to the HTTP client of the replay engine, which is not part of this program yet.
 */
public class ServerConnectionHandler extends ChannelConnectionHandler {

	public ServerConnectionHandler(String hostport) {
		_hostport = hostport;
	}

	/** "host:port" of the server. */
	public String getHostPort() {
		return _hostport;
	}

	/** The handler of the plain connection under this one: itself for a plain connection. */
	public ChannelConnectionHandler getUnderlyingChannelHandler() {
		return this;
	}

	/** The assembler of the request being sent, or null when none is. */
	public HttpAssembler<?> getAssembler() {
		return _assembler;
	}

	/** The response received so far for the transaction in flight, or null. */
	public HttpResponse peekResponse() {
		return _response;
	}

	public void sendRequest(HttpTransaction txn) {
		throw new UnsupportedOperationException("sending " + txn + " needs the HTTP client of the replay engine (virtual users), a later issue");
	}

	@Override
	public String toString() {
		return _hostport;
	}

	private final String _hostport;
	private volatile HttpAssembler<?> _assembler;
	private volatile HttpResponse _response;
}
