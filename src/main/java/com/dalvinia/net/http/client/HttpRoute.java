/*
 * Pairs a local address with a proxy configuration and holds the outcome of trying them; the
 * outcome fields are volatile because the checking thread writes them while other threads may read
 * them.
 */
package com.dalvinia.net.http.client;

import java.net.InetAddress;

import com.dalvinia.net.http.HttpResponse;
import com.webperfcenter.browser.BrowserProxySettings;

/**
 * One way to reach a URL: from a local address, through a proxy configuration (one without a
 * proxy connects directly), and how trying it went.
 */
public class HttpRoute {

	/**
	 * Package-private, so only classes of this package create routes.
	 */
	HttpRoute(InetAddress outgoing_address, BrowserProxySettings proxy) {
		_outgoing_address = outgoing_address;
		_proxy = proxy;
	}

	public final InetAddress _outgoing_address;
	public final BrowserProxySettings _proxy;
	/** True when the server answered with a status below 400. */
	public volatile boolean _successful;
	/** Why the route failed to connect or answer, or null. */
	public volatile Exception _exception;
	/** The answer, or null when there was none. */
	public volatile HttpResponse _response;
}
