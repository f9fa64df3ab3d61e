/*
 * Holds its own strategy and proxify flag once setStrategy is called. Until then, or after
 * resetDefault, both getters read through to the shared default configuration on every call, so
 * changes to the default show up here.
 */
package com.dalvinia.net.http.proxy;

/**
 * A strategy choice of its own (of a load test) that follows the default one until it is set.
 */
public class InheritableProxyStrategyConfiguration implements ProxyStrategyConfiguration, java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public boolean isUsingDefault() {
		return !_own;
	}

	@Override
	public ProxySelectionStrategy getStrategy() {
		return _own ? _strategy : DefaultProxyStrategyConfiguration.getInstance().getStrategy();
	}

	@Override
	public boolean willProxifyTestcase() {
		return _own ? _proxify : DefaultProxyStrategyConfiguration.getInstance().willProxifyTestcase();
	}

	@Override
	public void setStrategy(ProxySelectionStrategy strategy, boolean proxify_testcase) {
		// Set even for a null strategy, so an own choice of null is kept rather than following the
		// default.
		_own = true;
		_strategy = strategy;
		_proxify = proxify_testcase;
	}

	@Override
	public void resetDefault() {
		_own = false;
		_strategy = null;
		_proxify = false;
	}

	private boolean _own;
	private ProxySelectionStrategy _strategy;
	private boolean _proxify;
}
