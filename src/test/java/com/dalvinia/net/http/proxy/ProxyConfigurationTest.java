/*
 * Checks proxy configurations as they are stored in, and read back from, a key-value preference
 * store. It also checks that selection strategies survive a trip through their configuration
 * string, and that a testcase's own strategy can be set and reset to the shared default. A manager
 * writes to the store, and a second manager reads the same store to prove what persisted. The last
 * test resolves proxies for URIs by scheme and by exception pattern.
 */
package com.dalvinia.net.http.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dalvinia.util.PropertiesStore;
import com.webperfcenter.browser.BrowserProxySettings;

class ProxyConfigurationTest {

	/** A settings store as the plug-in's preferences are. */
	static class MapStore implements PropertiesStore {
		/**
		 * Every value is held as a string and parsed on read; a name that is absent gives the
		 * caller's default.
		 */
		final Map<String, String> _values = new HashMap<String, String>();

		public int getIntProperty(String name, int default_value) {
			return _values.containsKey(name) ? Integer.parseInt(_values.get(name)) : default_value;
		}

		public void setIntProperty(String name, int value) {
			_values.put(name, Integer.toString(value));
		}

		public boolean getBooleanProperty(String name, boolean default_value) {
			return _values.containsKey(name) ? Boolean.parseBoolean(_values.get(name)) : default_value;
		}

		public void setBooleanProperty(String name, boolean value) {
			_values.put(name, Boolean.toString(value));
		}

		public String getStringProperty(String name, String default_value) {
			return _values.containsKey(name) ? _values.get(name) : default_value;
		}

		public void setStringProperty(String name, String value) {
			_values.put(name, value);
		}

		public void removeProperty(String name) {
			_values.remove(name);
		}
	}

	/**
	 * Settings with separate http and https proxies on different ports, plus two hosts that bypass
	 * the proxy.
	 */
	private static BrowserProxySettings office() {
		BrowserProxySettings settings = new BrowserProxySettings();
		settings.setName("Office");
		settings.setProxy("http", "proxy.corp", 3128);
		settings.setProxy("https", "proxy.corp", 3129);
		settings.setProxyExceptions(Arrays.asList("*.intranet", "localhost"));
		return settings;
	}

	@Test
	void configurationsAreStoredAndReadBack() throws Exception {
		MapStore store = new MapStore();
		ProxyConfigurationManager manager = new ProxyConfigurationManager();
		// On an empty store the manager ends up with a single configuration, and that one uses no
		// proxy.
		manager.upgradeConfigurations(store);
		assertEquals(1, manager.getNumberConfigs());
		assertFalse(manager.getNetworkProxySettings().useProxy());

		final BrowserProxySettings[] announced = new BrowserProxySettings[1];
		// The one-slot array lets the lambda record the settings that the manager announces on a
		// change.
		manager.addProxyConfigurationChangeListener(s -> announced[0] = s);
		assertTrue(manager.setDefaultConfiguration(office()));
		assertEquals("Office", announced[0].getName());
		manager.setDetectRemoteAndOverrideDefaultConfiguration(false);

		// A fresh manager over the same store sees the starting configuration plus the one just
		// set as default, and the detect flag as it was last written.
		ProxyConfigurationManager reread = new ProxyConfigurationManager();
		reread.upgradeConfigurations(store);
		assertEquals(2, reread.getNumberConfigs());
		BrowserProxySettings office = reread.getNetworkProxySettings();
		assertEquals("Office", office.getName());
		assertEquals("proxy.corp", office.getHttpsProxyHost());
		assertEquals(3129, office.getHttpsProxyPort());
		assertEquals(Arrays.asList("*.intranet", "localhost"), office.getProxyExceptions());
		assertFalse(reread.getDetectRemoteAndOverrideDefaultConfiguration());
		// A name that matches no stored configuration selects nothing.
		assertNull(new NamedProxySelectionStrategy("Home").selectConfiguration(reread, true));
	}

	@Test
	void strategiesAreWrittenAndReadBack() {
		ProxySelectionStrategy strategy = new LocalEngineOverrideProxyStrategy(
			new UseControllerDefinedProxyStrategy(new NamedProxySelectionStrategy("Office")));
		// A nested strategy written to a string and parsed back must equal the original.
		assertEquals(strategy, ProxySelectionStrategies.parse(strategy.toConfigurationString()));
		// Parsing the bare name gives back the shared constant itself, not an equal copy.
		assertSame(ProxySelectionStrategies.NO_PROXY, ProxySelectionStrategies.parse("NO_PROXY"));

		InheritableProxyStrategyConfiguration own = new InheritableProxyStrategyConfiguration();
		assertTrue(own.isUsingDefault());
		// After a strategy is set with true, the configuration is no longer the default and
		// reports that it proxifies the testcase, even with NO_PROXY.
		own.setStrategy(ProxySelectionStrategies.NO_PROXY, true);
		assertFalse(own.isUsingDefault());
		assertTrue(own.willProxifyTestcase());
		// Resetting brings back whatever strategy the shared default instance holds.
		own.resetDefault();
		assertEquals(DefaultProxyStrategyConfiguration.getInstance().getStrategy(), own.getStrategy());
	}

	@Test
	void javaNetworkingGoesThroughTheProxyButForExceptions() throws Exception {
		BrowserProxySettings settings = office();
		// An https URI takes the https proxy, so port 3129 and not 3128.
		Proxy proxy = ProxyAddressFactoryToSunProxySelectorAdapter.selectFrom(settings, new URI("https://www.example.com/"));
		assertEquals(3129, ((InetSocketAddress)proxy.address()).getPort());
		// A host that matches an exception pattern gets no proxy, and so does a scheme with no
		// proxy configured.
		assertNull(ProxyAddressFactoryToSunProxySelectorAdapter.selectFrom(settings, new URI("http://wiki.intranet/")));
		assertNull(ProxyAddressFactoryToSunProxySelectorAdapter.selectFrom(settings, new URI("ftp://files.example.com/")));
	}
}
