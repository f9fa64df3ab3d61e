/*
 * Builds a proxy selector over the default proxy configuration with no fallback, so anything it
 * doesn't proxy connects directly.
 */
package com.dalvinia.net.http.proxy;

import java.net.ProxySelector;

/** Makes the objects that give the proxy to use for an address. */
public class ProxyAddressFactoryFactory {

	/** Proxies from the default proxy configuration, direct for what it doesn't cover. */
	public static ProxySelector createDefault() {
		return new ProxyAddressFactoryToSunProxySelectorAdapter(null);
	}
}
