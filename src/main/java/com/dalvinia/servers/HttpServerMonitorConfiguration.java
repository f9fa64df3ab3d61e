/*
 * Holds the URL of a server's metrics page, stored to and read from Properties under the prefix's
 * "url" key. startMonitor builds an HttpServerMonitor and starts it. A start that cannot validate
 * the monitor throws MonitorValidationException to the caller.
 */
package com.dalvinia.servers;

import java.net.URI;
import java.util.Properties;

import com.dalvinia.net.http.HttpUrl;

/**
 * A server whose status page is read over HTTP.
 */
public class HttpServerMonitorConfiguration extends ServerMonitorConfiguration {

	public HttpServerMonitorConfiguration(HttpUrl url) {
		_url = url;
	}

	static HttpServerMonitorConfiguration read(Properties props, String prefix) {
		// The stored text is handed to HttpUrl as it is.
		return new HttpServerMonitorConfiguration(new HttpUrl(props.getProperty(prefix + "url")));
	}

	@Override
	void store(Properties props, String prefix) {
		props.setProperty(prefix + "url", _url.toString());
	}

	@Override
	ServerMonitor startMonitor() throws MonitorValidationException {
		ServerMonitor monitor = new HttpServerMonitor(this);
		monitor.start();
		return monitor;
	}

	public HttpUrl getUrl() {
		return _url;
	}

	@Override
	public String getHost() {
		try {
			String host = URI.create(_url.toString()).getHost();
			return host == null ? _url.toString() : host;
		} catch (IllegalArgumentException e) {
			return _url.toString();
		}
	}

	@Override
	public ServerMonitorType getServerMonitorType() {
		return ServerMonitorType.HTTP;
	}

	@Override
	String getIdentity() {
		return _url.toString();
	}

	private final HttpUrl _url;
}
