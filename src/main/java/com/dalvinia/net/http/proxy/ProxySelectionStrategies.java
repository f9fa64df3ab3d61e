/*
 * Enum of the strategies that take no parameters; it also reads and writes the text form of every
 * strategy. A constant writes its name. The other strategies write a prefix followed by a name or
 * by the wrapped strategy's own text. parse strips prefixes recursively, so
 * "controller:named:Proxy A" becomes a controller strategy wrapping a named one.
 */
package com.dalvinia.net.http.proxy;

import com.webperfcenter.browser.BrowserProxySettings;

/**
 * The strategies that need no further setting.
 */
public enum ProxySelectionStrategies implements ProxySelectionStrategy {

	/** Each engine finds its own proxy configuration. */
	DETERMINE_FROM_ENGINES,
	/** The default configuration of the machine the users run on. */
	AUTO_SELECT,
	/** The default configuration of the controller (this machine). */
	USE_CONTROLLER_DEFAULT,
	/** No proxy. */
	NO_PROXY;

	@Override
	public BrowserProxySettings selectConfiguration(ProxyConfigurationManager manager, boolean local_engine) {
		// Only NO_PROXY connects directly; the other three all give this machine's default
		// configuration.
		if (this == NO_PROXY)
			return null;
		// on this machine, the engine's own default and the controller's default are the same
		return manager.getNetworkProxySettings();
	}

	@Override
	public String toConfigurationString() {
		return name();
	}

	private static final String NAMED = "named:";
	private static final String CONTROLLER = "controller:";
	private static final String LOCAL_OVERRIDE = "local-override:";

	/** Reads a strategy written by {@link ProxySelectionStrategy#toConfigurationString}; null for null. */
	public static ProxySelectionStrategy parse(String text) {
		if (text == null || text.isEmpty())
			return null;
		if (text.startsWith(NAMED))
			return new NamedProxySelectionStrategy(text.substring(NAMED.length()));
		if (text.startsWith(CONTROLLER))
			return new UseControllerDefinedProxyStrategy(parse(text.substring(CONTROLLER.length())));
		if (text.startsWith(LOCAL_OVERRIDE))
			return new LocalEngineOverrideProxyStrategy(parse(text.substring(LOCAL_OVERRIDE.length())));
		// Text without a known prefix must be an exact constant name, or valueOf throws
		// IllegalArgumentException. An empty remainder after a wrapper prefix parses to a null
		// wrapped strategy.
		return valueOf(text);
	}

	static String named(String name) {
		return NAMED + name;
	}

	static String controller(ProxySelectionStrategy inner) {
		return CONTROLLER + (inner == null ? "" : inner.toConfigurationString());
	}

	static String localOverride(ProxySelectionStrategy inner) {
		return LOCAL_OVERRIDE + (inner == null ? "" : inner.toConfigurationString());
	}
}
