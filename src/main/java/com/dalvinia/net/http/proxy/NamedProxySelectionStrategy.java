/*
 * Looks one configuration up by name in the manager, the same on any engine. Its text form is the
 * name behind a prefix, and two of them are equal when their names are.
 */
package com.dalvinia.net.http.proxy;

import com.webperfcenter.browser.BrowserProxySettings;

/** Uses the proxy configuration of the given name. */
public class NamedProxySelectionStrategy implements ProxySelectionStrategy {

	private static final long serialVersionUID = 1L;

	public NamedProxySelectionStrategy(String config_name) {
		_config_name = config_name;
	}

	public String getConfigName() {
		return _config_name;
	}

	/** The named configuration; none of the name connects directly. */
	@Override
	public BrowserProxySettings selectConfiguration(ProxyConfigurationManager manager, boolean local_engine) {
		// getConfiguration returns null for an unknown name, and callers take null as a direct
		// connection.
		return manager.getConfiguration(_config_name);
	}

	@Override
	public String toConfigurationString() {
		return ProxySelectionStrategies.named(_config_name);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof NamedProxySelectionStrategy && ((NamedProxySelectionStrategy)obj)._config_name.equals(_config_name);
	}

	@Override
	public int hashCode() {
		return _config_name.hashCode();
	}

	private final String _config_name;
}
