/*
 * Holds the HTTP and HTTPS port numbers fixed at construction; it opens no sockets itself.
 */
package com.dalvinia.net.http;

/**
 * The recording proxy's listening ports: one for plain HTTP, one for HTTPS (the proxy is the
 * {@code Recorder}'s).
 */
public class MultiProtocolServer {

	public MultiProtocolServer(int http_port, int https_port) {
		_http_port = http_port;
		_https_port = https_port;
	}

	public int getHttpPort() {
		return _http_port;
	}

	public int getHttpsPort() {
		return _https_port;
	}

	private final int _http_port;
	private final int _https_port;
}
