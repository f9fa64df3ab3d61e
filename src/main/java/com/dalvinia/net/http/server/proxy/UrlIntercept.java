/*
 * Serves a fixed response for one exact URL a limited number of times. use compares the URL, then
 * claims a use from an atomic counter, so requests handled on several threads together never get
 * more than the maximum.
 */
package com.dalvinia.net.http.server.proxy;

import java.util.concurrent.atomic.AtomicInteger;

import com.dalvinia.net.http.HttpResponse;

/**
 * A URL the recording proxy answers itself with a fixed response, up to a number of times,
 * instead of forwarding the request. The proxy counts the uses.
 */
public class UrlIntercept {

	public UrlIntercept(String url, HttpResponse response, int max_uses) {
		_url = url;
		_response = response;
		_max_uses = max_uses;
	}

	public String getUrl() {
		return _url;
	}

	public int getUsageCount() {
		return _usage.get();
	}

	public void resetUsageCount() {
		_usage.set(0);
	}

	/**
	 * Takes one use for a request of the URL.
	 * @return the response to send, or null when the URL is another or the uses are spent
	 */
	public HttpResponse use(String url) {
		if (!_url.equals(url))
			return null;
		// Increments first and undoes it when over the limit: with a maximum of 2, the third call
		// sees 3, sets it back to 2 and returns null; a maximum of 0 or less never answers.
		if (_usage.incrementAndGet() > _max_uses) {
			_usage.decrementAndGet();
			return null;
		}
		return _response;
	}

	private final String _url;
	private final HttpResponse _response;
	private final int _max_uses;
	private final AtomicInteger _usage = new AtomicInteger();
}
