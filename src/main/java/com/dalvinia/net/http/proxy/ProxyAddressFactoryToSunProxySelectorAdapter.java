/*
 * select reads the manager's default configuration on every call, so changes apply at once, and
 * asks selectFrom for a proxy. When selectFrom gives none and that configuration uses a proxy,
 * http and https URLs go direct. All other cases go to the fallback selector. connectFailed only
 * passes failures on to the fallback.
 */
package com.dalvinia.net.http.proxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.webperfcenter.browser.BrowserProxySettings;

/**
 * Lets Java's own networking use the default proxy configuration: http and https URLs go to the
 * configured proxy unless their host is an exception; other URLs, and all URLs while the
 * configuration uses no proxy, go to the selector that was there before (direct when none).
 */
public class ProxyAddressFactoryToSunProxySelectorAdapter extends ProxySelector {

	public ProxyAddressFactoryToSunProxySelectorAdapter(ProxySelector fallback) {
		_fallback = fallback;
	}

	@Override
	public List<Proxy> select(URI uri) {
		if (uri == null)
			throw new IllegalArgumentException("null URI");
		BrowserProxySettings settings = ProxyConfigurationManager.getInstance().getNetworkProxySettings();
		Proxy proxy = selectFrom(settings, uri);
		if (proxy != null)
			return Collections.singletonList(proxy);
		// Reached for an http or https URL whose host is an exception or whose scheme has no proxy
		// host; these stay direct rather than going to the fallback.
		if (settings != null && settings.useProxy() && isHttp(uri))
			return Collections.singletonList(Proxy.NO_PROXY);
		return _fallback != null ? _fallback.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
	}

	private static boolean isHttp(URI uri) {
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
		return scheme.equals("http") || scheme.equals("https");
	}

	/** The proxy the settings name for the URI, or null for none. */
	static Proxy selectFrom(BrowserProxySettings settings, URI uri) {
		if (settings == null || !settings.useProxy() || !isHttp(uri))
			return null;
		String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
		for (String exception : settings.getProxyExceptions()) {
			String pattern = exception.trim().toLowerCase(Locale.ROOT);
			if (pattern.isEmpty())
				continue;
			if (pattern.startsWith("*") ? host.endsWith(pattern.substring(1)) : host.equals(pattern))
				return null;
		}
		boolean secure = "https".equalsIgnoreCase(uri.getScheme());
		String proxy_host = secure ? settings.getHttpsProxyHost() : settings.getHttpProxyHost();
		int proxy_port = secure ? settings.getHttpsProxyPort() : settings.getHttpProxyPort();
		if (proxy_host == null || proxy_host.isEmpty())
			return null;
		// Unresolved, so the proxy host name is looked up when the connection is made, not here.
		return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxy_host, proxy_port));
	}

	@Override
	public void connectFailed(URI uri, SocketAddress address, IOException ioe) {
		if (_fallback != null)
			_fallback.connectFailed(uri, address, ioe);
	}

	private final ProxySelector _fallback;
}
