package com.dalvinia.net.http.proxy;

import com.webperfcenter.browser.BrowserProxySettings;

/**
 * How a replay or load test picks the proxy configuration its virtual users connect through.
 */
public interface ProxySelectionStrategy extends java.io.Serializable {

	/**
	 * The configuration to use on this machine, or null to connect directly.
	 * @param local_engine true when the users run on the local engine, false on a remote one
	 */
	BrowserProxySettings selectConfiguration(ProxyConfigurationManager manager, boolean local_engine);

	/** The strategy as one line of text, read back by {@link ProxySelectionStrategies#parse}. */
	String toConfigurationString();
}
