/*
 * Holds an ordered list of named proxy settings and the name of the default, mirrored into a
 * settings store under numbered keys. It starts on an in-memory store and moves to a lasting one
 * in upgradeConfigurations. load rebuilds the list from the store, and save writes it back,
 * removing the keys of entries past the new count. Changing methods save under the instance lock,
 * then call the listeners outside it with the current default. The list always holds at least one
 * entry, so the default lookup can fall back to the first.
 */
package com.dalvinia.net.http.proxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.util.PropertiesStore;
import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.browser.BrowserProxySettings;
import com.webperfcenter.util.CredentialEncryptor;
import com.webperfcenter.util.Debug;

/**
 * The proxy configurations the user keeps (each a {@link BrowserProxySettings} with a name), and
 * which of them network access uses (the default). They are kept in a settings store: the
 * plug-in's preferences once {@link #upgradeConfigurations} has handed them in, memory before.
 */
public class ProxyConfigurationManager {

	/**
	 * Name of the direct entry created when the store holds none, and of unnamed settings that are
	 * made the default.
	 */
	public static final String DEFAULT_CONFIGURATION_NAME = "Default";

	/**
	 * Entry i's fields live under "proxy.config.i.", for example "proxy.config.0.http.host".
	 */
	private static final String PREFIX = "proxy.config.";
	private static final String KEY_COUNT = PREFIX + "count";
	private static final String KEY_DEFAULT = PREFIX + "default";
	private static final String KEY_DETECT_REMOTE = PREFIX + "detect_remote_override";
	private static final String[] PROTOCOLS = { "http", "https" };

	private static final ProxyConfigurationManager INSTANCE = new ProxyConfigurationManager();

	public static ProxyConfigurationManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The memory store starts empty, so load creates the single direct "Default" entry.
	 */
	ProxyConfigurationManager() {
		_store = new MemoryStore();
		load();
	}

	/**
	 * Moves the manager onto the given settings store and reads the configurations kept there.
	 * When the store holds none yet, the configurations held so far (a direct "Default" on a
	 * fresh start) are written into it.
	 */
	public synchronized void upgradeConfigurations(PropertiesStore store) {
		// A count key, even one of zero, marks a store that already holds configurations; -1 means
		// none were ever saved there.
		boolean stored = store.getIntProperty(KEY_COUNT, -1) >= 0;
		// Switched before load or save, since both work on _store.
		_store = store;
		if (stored)
			load();
		else
			save();
		// Listeners are always told, since load may have brought in a different default.
		fireChanged();
	}

	synchronized PropertiesStore getStore() {
		return _store;
	}

	private void load() {
		_configs.clear();
		int count = _store.getIntProperty(KEY_COUNT, 0);
		for (int i = 0; i < count; i++)
			_configs.add(read(PREFIX + i + "."));
		// Keeps the list non-empty, which getNetworkProxySettings relies on when the default name
		// matches no entry.
		if (_configs.isEmpty()) {
			BrowserProxySettings direct = new BrowserProxySettings();
			direct.setName(DEFAULT_CONFIGURATION_NAME);
			_configs.add(direct);
		}
		// Without a stored default name, the first entry becomes the default; a stored name is
		// taken as it is, even when no entry has it.
		_default_name = _store.getStringProperty(KEY_DEFAULT, _configs.get(0).getName());
	}

	private BrowserProxySettings read(String prefix) {
		BrowserProxySettings settings = new BrowserProxySettings();
		settings.setName(_store.getStringProperty(prefix + "name", ""));
		for (String protocol : PROTOCOLS) {
			String host = _store.getStringProperty(prefix + protocol + ".host", "");
			// An empty host leaves that protocol without a proxy; the port is 0 when its key is
			// missing.
			if (!host.isEmpty())
				settings.setProxy(protocol, host, _store.getIntProperty(prefix + protocol + ".port", 0));
		}
		String exceptions = _store.getStringProperty(prefix + "exceptions", "");
		List<String> list = new ArrayList<String>();
		// Exceptions are kept as one semicolon-joined string; empty pieces, as from "a;;b" or an
		// empty value, are dropped.
		for (String exception : exceptions.split(";"))
			if (!exception.isEmpty())
				list.add(exception);
		settings.setProxyExceptions(list);
		String credentials = _store.getStringProperty(prefix + "credentials", "");
		if (!credentials.isEmpty()) {
			try {
				// The decrypted parts are taken as username, then password. Any failure, including
				// too few parts, is logged, and the entry is kept without credentials.
				String[] parts = CredentialEncryptor.decryptCredentials(credentials);
				settings.setProxyCredentials(new FixedIdentity(parts[0], parts[1],
					_store.getStringProperty(prefix + "domain", ""), null));
			} catch (java.security.GeneralSecurityException | java.io.IOException | RuntimeException e) {
				Debug.log.out("ProxyConfigurationManager - unreadable proxy credentials in " + settings.getName(), e);
			}
		}
		return settings;
	}

	private void write(String prefix, BrowserProxySettings settings) {
		setOrRemove(prefix + "name", settings.getName());
		setOrRemove(prefix + "http.host", settings.getHttpProxyHost());
		setOrRemove(prefix + "https.host", settings.getHttpsProxyHost());
		// A port is written only with its host; read ignores a port whose host key is missing.
		if (settings.getHttpProxyHost() != null)
			_store.setIntProperty(prefix + "http.port", settings.getHttpProxyPort());
		if (settings.getHttpsProxyHost() != null)
			_store.setIntProperty(prefix + "https.port", settings.getHttpsProxyPort());
		_store.setStringProperty(prefix + "exceptions", String.join(";", settings.getProxyExceptions()));
		FixedIdentity credentials = settings.getProxyCredentials();
		// Missing or anonymous credentials clear both keys, so an identity stored earlier doesn't
		// stay.
		if (credentials != null && !credentials.isAnonymous()) {
			try {
				// A null password is stored as empty text.
				_store.setStringProperty(prefix + "credentials", CredentialEncryptor.encryptCredentials(credentials.getUsername(),
					credentials.getPassword() == null ? "" : credentials.getPassword()));
				setOrRemove(prefix + "domain", credentials.getDomain());
			} catch (java.security.GeneralSecurityException | java.io.IOException e) {
				Debug.log.out("ProxyConfigurationManager - can't store the proxy credentials of " + settings.getName(), e);
			}
		} else {
			_store.removeProperty(prefix + "credentials");
			_store.removeProperty(prefix + "domain");
		}
	}

	private void setOrRemove(String key, String value) {
		if (value == null)
			_store.removeProperty(key);
		else
			_store.setStringProperty(key, value);
	}

	private void save() {
		// Read before it is overwritten, so entries past the new size can be removed: shrinking
		// from 3 to 2 clears every key of index 2.
		int old_count = _store.getIntProperty(KEY_COUNT, 0);
		_store.setIntProperty(KEY_COUNT, _configs.size());
		for (int i = 0; i < _configs.size(); i++)
			write(PREFIX + i + ".", _configs.get(i));
		for (int i = _configs.size(); i < old_count; i++)
			for (String key : Arrays.asList("name", "http.host", "http.port", "https.host", "https.port", "exceptions", "credentials", "domain"))
				_store.removeProperty(PREFIX + i + "." + key);
		setOrRemove(KEY_DEFAULT, _default_name);
	}

	/** Writes the configurations, with any change made to them, to the store. */
	public void saveConfiguration() throws IOException {
		// Listeners run only after the lock is released, so their work doesn't hold the manager's
		// lock.
		synchronized (this) {
			save();
		}
		fireChanged();
	}

	/** The configurations, in their order; a copy. */
	public synchronized List<BrowserProxySettings> getConfigList() {
		// The list is new, but the settings in it are the manager's own, so changes to them reach
		// the store at the next save.
		return new ArrayList<BrowserProxySettings>(_configs);
	}

	public synchronized int getNumberConfigs() {
		return _configs.size();
	}

	/** The configuration of the name, or null. */
	public synchronized BrowserProxySettings getConfiguration(String name) {
		// The first match wins; a null name matches nothing.
		for (BrowserProxySettings settings : _configs)
			if (name != null && name.equals(settings.getName()))
				return settings;
		return null;
	}

	/** The configuration network access uses. */
	public synchronized BrowserProxySettings getNetworkProxySettings() {
		BrowserProxySettings settings = getConfiguration(_default_name);
		// Falls back to the first entry when no entry carries the default name.
		return settings != null ? settings : _configs.get(0);
	}

	/**
	 * Makes the settings the default configuration, in place of the configuration of the same name
	 * (added when there is none; an unnamed one is named "Default"). Saved and announced.
	 * @return true when the default changed
	 */
	public boolean setDefaultConfiguration(BrowserProxySettings settings) {
		synchronized (this) {
			BrowserProxySettings old = getNetworkProxySettings();
			// Names the caller's own object.
			if (settings.getName() == null)
				settings.setName(DEFAULT_CONFIGURATION_NAME);
			BrowserProxySettings same = getConfiguration(settings.getName());
			// Replaced by position, so the configuration keeps its place in the list.
			if (same != null)
				_configs.set(_configs.indexOf(same), settings);
			else
				_configs.add(settings);
			_default_name = settings.getName();
			// Saved before the comparison, so a call with the same values still rewrites the store
			// but tells no listener.
			save();
			// The default counts as unchanged when it is the same object, or when old and new are
			// equivalent and share a name.
			if (old == settings || (BrowserProxySettings.equivilentSettings(old, settings) && settings.getName().equals(old.getName())))
				return false;
		}
		fireChanged();
		return true;
	}

	/** Takes the default browser's present proxy settings as the ones to restore after a recording. */
	public void initDefaultBrowserProxySettings() {
		Browser browser = BrowserConfigurationManager.getInstance().getDefaultBrowser();
		if (browser != null)
			browser.reinitializeOriginalProxySettings();
	}

	/** True when a VPN or other remote connection that is found replaces the default configuration. */
	public synchronized boolean getDetectRemoteAndOverrideDefaultConfiguration() {
		// True when the key has never been set.
		return _store.getBooleanProperty(KEY_DETECT_REMOTE, true);
	}

	public synchronized void setDetectRemoteAndOverrideDefaultConfiguration(boolean detect) {
		_store.setBooleanProperty(KEY_DETECT_REMOTE, detect);
	}

	public void addProxyConfigurationChangeListener(ProxyConfigurationChangeListener listener) {
		_listeners.add(listener);
	}

	public void removeProxyConfigurationChangeListener(ProxyConfigurationChangeListener listener) {
		_listeners.remove(listener);
	}

	private void fireChanged() {
		// The default is read under the lock once, and every listener gets that same object.
		BrowserProxySettings settings = getNetworkProxySettings();
		for (ProxyConfigurationChangeListener listener : _listeners) {
			try {
				listener.proxyConfigurationChanged(settings);
			} catch (InvalidProxyConfigurationException | RuntimeException e) {
				Debug.log.out("ProxyConfigurationManager - listener rejected the proxy configuration " + settings, e);
			}
		}
	}

	/** The settings store used until the plug-in's preferences are handed in. */
	private static class MemoryStore implements PropertiesStore {
		@Override
		public int getIntProperty(String name, int default_value) {
			String value = _properties.getProperty(name);
			try {
				// A missing or non-numeric value gives the default, so a garbled count reads as no
				// entries.
				return value == null ? default_value : Integer.parseInt(value);
			} catch (NumberFormatException e) {
				return default_value;
			}
		}

		@Override
		public void setIntProperty(String name, int value) {
			_properties.setProperty(name, Integer.toString(value));
		}

		@Override
		public boolean getBooleanProperty(String name, boolean default_value) {
			String value = _properties.getProperty(name);
			return value == null ? default_value : Boolean.parseBoolean(value);
		}

		@Override
		public void setBooleanProperty(String name, boolean value) {
			_properties.setProperty(name, Boolean.toString(value));
		}

		@Override
		public String getStringProperty(String name, String default_value) {
			return _properties.getProperty(name, default_value);
		}

		@Override
		public void setStringProperty(String name, String value) {
			_properties.setProperty(name, value);
		}

		@Override
		public void removeProperty(String name) {
			_properties.remove(name);
		}

		private final Properties _properties = new Properties();
	}

	private PropertiesStore _store;
	/**
	 * Never empty after construction; the order is the stored index order.
	 */
	private final List<BrowserProxySettings> _configs = new ArrayList<BrowserProxySettings>();
	private String _default_name;
	/**
	 * Copy-on-write, so listeners can be added or removed while fireChanged goes through them
	 * without the lock.
	 */
	private final List<ProxyConfigurationChangeListener> _listeners = new CopyOnWriteArrayList<ProxyConfigurationChangeListener>();
}
