package com.dalvinia.net.http.io;

/**
 * A connection to a server over SSL/TLS.
 */
public class ServerConnectionHandlerSSL extends ServerConnectionHandler {

	public ServerConnectionHandlerSSL(String hostport) {
		super(hostport);
	}
}
