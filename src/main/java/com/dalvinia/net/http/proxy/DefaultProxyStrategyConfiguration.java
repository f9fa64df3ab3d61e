/*
 * Keeps the default strategy and the proxify flag as two keys in the proxy manager's settings
 * store. It reads the store afresh on each call, so a store the manager swaps in takes effect at
 * once. Missing or unreadable strategy text falls back to AUTO_SELECT, and a missing proxify key
 * means false.
 */
package com.dalvinia.net.http.proxy;

import java.io.IOException;

import com.dalvinia.util.PropertiesStore;

/**
 * The strategy replays and load tests use unless they choose their own; kept in the proxy
 * settings.
 */
public class DefaultProxyStrategyConfiguration implements ProxyStrategyConfiguration {

	/** What a fresh installation uses: each machine's default configuration. */
	public static final ProxySelectionStrategy DEFAULT_STRATEGY = ProxySelectionStrategies.AUTO_SELECT;

	private static final String KEY_STRATEGY = "proxy.strategy";
	private static final String KEY_PROXIFY = "proxy.strategy.proxify";

	private static final DefaultProxyStrategyConfiguration INSTANCE = new DefaultProxyStrategyConfiguration();

	public static DefaultProxyStrategyConfiguration getInstance() {
		return INSTANCE;
	}

	@Override
	public ProxySelectionStrategy getStrategy() {
		// An empty value makes parse return null, turned into DEFAULT_STRATEGY below; text naming
		// no constant makes valueOf throw, which is caught below.
		String text = store().getStringProperty(KEY_STRATEGY, "");
		try {
			ProxySelectionStrategy strategy = ProxySelectionStrategies.parse(text);
			return strategy == null ? DEFAULT_STRATEGY : strategy;
		} catch (IllegalArgumentException e) {
			return DEFAULT_STRATEGY;
		}
	}

	@Override
	public boolean willProxifyTestcase() {
		return store().getBooleanProperty(KEY_PROXIFY, false);
	}

	@Override
	public void setStrategy(ProxySelectionStrategy strategy, boolean proxify_testcase) throws IOException {
		// Removing the key makes the next getStrategy return DEFAULT_STRATEGY.
		if (strategy == null)
			store().removeProperty(KEY_STRATEGY);
		else
			store().setStringProperty(KEY_STRATEGY, strategy.toConfigurationString());
		store().setBooleanProperty(KEY_PROXIFY, proxify_testcase);
	}

	@Override
	public void resetDefault() {
		store().removeProperty(KEY_STRATEGY);
		store().removeProperty(KEY_PROXIFY);
	}

	private static PropertiesStore store() {
		return ProxyConfigurationManager.getInstance().getStore();
	}
}
