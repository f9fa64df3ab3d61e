/*
 * Wraps another strategy: on the local engine it returns the manager's default configuration, and
 * on a remote engine it asks the wrapped strategy with local_engine false. Its text is a prefixed
 * form of the wrapped strategy's text, and equality depends only on the wrapped strategy.
 */
package com.dalvinia.net.http.proxy;

import java.util.Objects;

import com.webperfcenter.browser.BrowserProxySettings;

/**
 * Remote engines follow the wrapped strategy; the local engine uses this machine's default
 * configuration instead.
 */
public class LocalEngineOverrideProxyStrategy implements ProxySelectionStrategy {

	private static final long serialVersionUID = 1L;

	public LocalEngineOverrideProxyStrategy(ProxySelectionStrategy remote_strategy) {
		_remote_strategy = remote_strategy;
	}

	public ProxySelectionStrategy getRemoteStrategy() {
		return _remote_strategy;
	}

	@Override
	public BrowserProxySettings selectConfiguration(ProxyConfigurationManager manager, boolean local_engine) {
		if (local_engine)
			return manager.getNetworkProxySettings();
		// A null wrapped strategy means a direct connection on remote engines.
		return _remote_strategy == null ? null : _remote_strategy.selectConfiguration(manager, false);
	}

	@Override
	public String toConfigurationString() {
		return ProxySelectionStrategies.localOverride(_remote_strategy);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LocalEngineOverrideProxyStrategy
			&& Objects.equals(((LocalEngineOverrideProxyStrategy)obj)._remote_strategy, _remote_strategy);
	}

	@Override
	public int hashCode() {
		// The +2 sets its hash apart from that of a UseControllerDefinedProxyStrategy (+1)
		// wrapping the same strategy.
		return Objects.hashCode(_remote_strategy) + 2;
	}

	private final ProxySelectionStrategy _remote_strategy;
}
