/*
 * Extends IOException, so the handlers' IOException paths also catch it.
 */
package com.dalvinia.net.http.io;

/** The server (or a firewall before it) refused the connection of a load test engine. */
public class ServerAccessDeniedException extends java.io.IOException {

	private static final long serialVersionUID = 1L;

	public ServerAccessDeniedException(String message) {
		super(message);
	}
}
