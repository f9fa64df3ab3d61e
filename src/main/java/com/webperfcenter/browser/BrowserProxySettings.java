/*
 * Models one proxy configuration as host and port maps keyed by protocol, plus exception hosts,
 * HTTP version and refresh flags, and named alternate configurations of the same type. setProxy
 * always writes both maps together, so every protocol with a host also has a port. store flattens
 * the object, and its alternates recursively, into properties under a prefix, and load rebuilds it
 * from the same keys. equivilentSettings compares only the parts that decide where requests go.
 */
package com.webperfcenter.browser;

import com.dalvinia.net.http.auth.FixedIdentity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * The proxy configuration of a browser (or of the system): a proxy host and port for each
 * protocol, the hosts reached without the proxy, and the configurations of the browser's other
 * connections (e.g. dial-up entries), by name.
 */
public class BrowserProxySettings {

	private static final String HTTP = "http", HTTPS = "https";

	private String _name;
	/**
	 * TreeMaps keep the protocols sorted, so the stored key order and map equality don't depend on
	 * the order in which setProxy was called.
	 */
	private final Map<String, String> _hosts = new TreeMap<String, String>();
	private final Map<String, Integer> _ports = new TreeMap<String, Integer>();
	private List<String> _exceptions = new ArrayList<String>();
	private boolean _user_configuration_scope;
	private boolean _http_version_11;
	private boolean _proxy_http_version_11;
	private boolean _page_refresh;
	private Map<String, BrowserProxySettings> _alternates = new LinkedHashMap<String, BrowserProxySettings>();
	private Map<String, String> _browser_user_preferences = new LinkedHashMap<String, String>();
	private FixedIdentity _proxy_credentials;

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	/** Sends the protocol's requests to the proxy at host:port. */
	public void setProxy(String protocol, String host, int port) {
		_hosts.put(protocol, host);
		_ports.put(protocol, Integer.valueOf(port));
	}

	public boolean useProxy() {
		return !_hosts.isEmpty();
	}

	public Set<String> getProxyProtocols() {
		return _hosts.keySet();
	}

	public String getHttpProxyHost() {
		return _hosts.get(HTTP);
	}

	public int getHttpProxyPort() {
		Integer port = _ports.get(HTTP);
		// 0 stands for no HTTP proxy configured.
		return port == null ? 0 : port.intValue();
	}

	public String getHttpsProxyHost() {
		return _hosts.get(HTTPS);
	}

	public int getHttpsProxyPort() {
		Integer port = _ports.get(HTTPS);
		return port == null ? 0 : port.intValue();
	}

	public List<String> getProxyExceptions() {
		// The live list is returned, so changes made by the caller alter these settings; the
		// setter, by contrast, copies its argument.
		return _exceptions;
	}

	public void setProxyExceptions(List<String> exceptions) {
		_exceptions = new ArrayList<String>(exceptions);
	}

	public void setUserConfigurationScope(boolean user_scope) {
		_user_configuration_scope = user_scope;
	}

	public void setHttpVersion11(boolean http_11) {
		_http_version_11 = http_11;
	}

	public void setProxyHttpVersion11(boolean http_11) {
		_proxy_http_version_11 = http_11;
	}

	/** Whether HTTP/1.1 is used through the proxy. */
	public boolean willUseHttpVersion11() {
		return _proxy_http_version_11;
	}

	public void setPageRefresh(boolean refresh) {
		_page_refresh = refresh;
	}

	public void copyPageRefresh(BrowserProxySettings other) {
		_page_refresh = other._page_refresh;
	}

	public Map<String, BrowserProxySettings> getAlternateConnections() {
		// The live map is returned; the setter copies.
		return _alternates;
	}

	public void setAlternateConnectionSettings(Map<String, BrowserProxySettings> alternates) {
		_alternates = new LinkedHashMap<String, BrowserProxySettings>(alternates);
	}

	public void setBrowserUserPreferences(Map<String, String> preferences) {
		_browser_user_preferences = new LinkedHashMap<String, String>(preferences);
	}

	public FixedIdentity getProxyCredentials() {
		return _proxy_credentials;
	}

	public void setProxyCredentials(FixedIdentity credentials) {
		_proxy_credentials = credentials;
	}

	/** Whether the two send the same requests to the same proxies (null only equals null). */
	public static boolean equivilentSettings(BrowserProxySettings a, BrowserProxySettings b) {
		// Name, scope, HTTP version and refresh flags, user preferences and credentials are
		// ignored. Exceptions compare as ordered lists, so [a, b] and [b, a] differ. Alternates
		// must have the same names and be equivalent pair by pair, which is checked recursively.
		if (a == null || b == null)
			return a == b;
		if (!a._hosts.equals(b._hosts) || !a._ports.equals(b._ports) || !a._exceptions.equals(b._exceptions))
			return false;
		if (!a._alternates.keySet().equals(b._alternates.keySet()))
			return false;
		for (Map.Entry<String, BrowserProxySettings> alternate : a._alternates.entrySet())
			if (!equivilentSettings(alternate.getValue(), b._alternates.get(alternate.getKey())))
				return false;
		return true;
	}

	/** Writes the settings into the properties, each key after the prefix. */
	void store(Properties properties, String prefix) {
		if (_name != null)
			properties.setProperty(prefix + "name", _name);
		for (String protocol : _hosts.keySet()) {
			// Keys look like <prefix>proxy.http.host and <prefix>proxy.http.port; the port lookup
			// can't be null because setProxy fills both maps.
			properties.setProperty(prefix + "proxy." + protocol + ".host", _hosts.get(protocol));
			properties.setProperty(prefix + "proxy." + protocol + ".port", _ports.get(protocol).toString());
		}
		properties.setProperty(prefix + "exceptions", String.join(";", _exceptions));
		properties.setProperty(prefix + "user_scope", Boolean.toString(_user_configuration_scope));
		properties.setProperty(prefix + "http11", Boolean.toString(_http_version_11));
		properties.setProperty(prefix + "proxy_http11", Boolean.toString(_proxy_http_version_11));
		properties.setProperty(prefix + "page_refresh", Boolean.toString(_page_refresh));
		// Alternates are stored by position: names dsl and vpn give alternates=dsl;vpn, with dsl's
		// settings under <prefix>alternate.0. and vpn's under <prefix>alternate.1.; load pairs the
		// names with the indexes in the same order. Credentials and browser user preferences
		// aren't written, so load leaves them at their defaults.
		properties.setProperty(prefix + "alternates", String.join(";", _alternates.keySet()));
		int index = 0;
		for (BrowserProxySettings alternate : _alternates.values())
			alternate.store(properties, prefix + "alternate." + index++ + ".");
	}

	/** Reads the settings written by {@link #store} with the prefix. */
	static BrowserProxySettings load(Properties properties, String prefix) {
		BrowserProxySettings settings = new BrowserProxySettings();
		settings._name = properties.getProperty(prefix + "name");
		for (String key : properties.stringPropertyNames()) {
			// Only keys directly under the prefix match; alternate keys such as
			// <prefix>alternate.0.proxy.http.host are read by the recursive call instead.
			if (!key.startsWith(prefix + "proxy.") || !key.endsWith(".host"))
				continue;
			// With the prefix p., the key p.proxy.https.host gives the protocol https; a missing
			// port reads as 0.
			String protocol = key.substring((prefix + "proxy.").length(), key.length() - ".host".length());
			settings.setProxy(protocol, properties.getProperty(key), Integer.parseInt(properties.getProperty(prefix + "proxy." + protocol + ".port", "0")));
		}
		// split drops empty parts, so an absent or empty value yields an empty list rather than a
		// list with one empty entry.
		settings._exceptions = split(properties.getProperty(prefix + "exceptions", ""));
		settings._user_configuration_scope = Boolean.parseBoolean(properties.getProperty(prefix + "user_scope"));
		settings._http_version_11 = Boolean.parseBoolean(properties.getProperty(prefix + "http11"));
		settings._proxy_http_version_11 = Boolean.parseBoolean(properties.getProperty(prefix + "proxy_http11"));
		settings._page_refresh = Boolean.parseBoolean(properties.getProperty(prefix + "page_refresh"));
		int index = 0;
		for (String name : split(properties.getProperty(prefix + "alternates", "")))
			settings._alternates.put(name, load(properties, prefix + "alternate." + index++ + "."));
		return settings;
	}

	private static List<String> split(String joined) {
		List<String> parts = new ArrayList<String>();
		for (String part : joined.split(";"))
			if (!part.isEmpty())
				parts.add(part);
		return parts;
	}

	@Override
	public String toString() {
		// For display only: the name, or an empty string when there is none, followed by the host
		// and port maps.
		return Objects.toString(_name, "") + _hosts + _ports;
	}
}
