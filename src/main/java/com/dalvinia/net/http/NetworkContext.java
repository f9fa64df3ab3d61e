package com.dalvinia.net.http;

/**
 * How a virtual user's connections are made: where requests for any host are sent instead
 * (a diagnostic server).
 */
public class NetworkContext {

	/** Decides whether a response's content is kept. */
	public interface ContentSaveDelegate {

		boolean checkSaveContentFor(HttpTransaction txn, HttpResponse parsed_response);
	}

	/** Sends every request to the host, to the port (plain) or the SSL port (secure). */
	public synchronized void setHostRedirect(String host, int port, int ssl_port) {
		_redirect_host = host;
		_redirect_port = port;
		_redirect_ssl_port = ssl_port;
	}

	/** "host:port" requests are sent to instead of their own server, or null when not redirected. */
	public synchronized String getHostRedirect(boolean secure) {
		return _redirect_host == null ? null : _redirect_host + ":" + (secure ? _redirect_ssl_port : _redirect_port);
	}

	private String _redirect_host;
	private int _redirect_port;
	private int _redirect_ssl_port;
}
