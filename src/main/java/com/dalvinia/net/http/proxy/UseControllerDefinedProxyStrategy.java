/*
 * Wraps the controller's strategy and always asks it as if on the local engine, whichever engine
 * it serves. A wrapped LocalEngineOverrideProxyStrategy therefore returns this machine's default
 * configuration. Its text is a prefixed form of the wrapped strategy's text.
 */
package com.dalvinia.net.http.proxy;

import java.util.Objects;

import com.webperfcenter.browser.BrowserProxySettings;

/**
 * Remote engines use the configuration the controller's strategy picks (for example a named
 * configuration of the controller), not one of their own.
 */
public class UseControllerDefinedProxyStrategy implements ProxySelectionStrategy {

	private static final long serialVersionUID = 1L;

	public UseControllerDefinedProxyStrategy(ProxySelectionStrategy controller_strategy) {
		_controller_strategy = controller_strategy;
	}

	public ProxySelectionStrategy getControllerStrategy() {
		return _controller_strategy;
	}

	@Override
	public BrowserProxySettings selectConfiguration(ProxyConfigurationManager manager, boolean local_engine) {
		// A null wrapped strategy means a direct connection.
		return _controller_strategy == null ? null : _controller_strategy.selectConfiguration(manager, true);
	}

	@Override
	public String toConfigurationString() {
		return ProxySelectionStrategies.controller(_controller_strategy);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof UseControllerDefinedProxyStrategy
			&& Objects.equals(((UseControllerDefinedProxyStrategy)obj)._controller_strategy, _controller_strategy);
	}

	@Override
	public int hashCode() {
		// The +1 sets its hash apart from the wrapped strategy's own and from the local-override
		// wrapper's +2.
		return Objects.hashCode(_controller_strategy) + 1;
	}

	private final ProxySelectionStrategy _controller_strategy;
}
