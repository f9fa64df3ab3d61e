/*
 * Keeps the list of configured servers, loads it lazily and saves it as a properties file. Every
 * access runs ensureLoaded under the list's lock; that reads the file once, rebuilds each entry
 * through the type-named read methods and re-enables those stored enabled. Additions, removals and
 * state changes go to listeners held in a copy-on-write list, outside the lock. The manager owns
 * the single ServerMonitorManager that runs the monitors.
 */
package com.dalvinia.servers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.util.ListenerManager;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

/**
 * The configured server monitors. They are stored in a file in the preferences folder, read on first
 * use and written by {@link #saveConfiguration()}; listeners hear of additions, removals and state
 * changes.
 */
public class ServerMonitorConfigurationManager implements ListenerManager<ServerMonitorConfigurationListener> {

	/**
	 * The shared instance, built with a null file, uses the preferences folder's file.
	 */
	public static final ServerMonitorConfigurationManager INSTANCE = new ServerMonitorConfigurationManager(null);

	/**
	 * @param file the file the configurations are kept in, or null for the file in the preferences
	 *        folder.
	 */
	ServerMonitorConfigurationManager(File file) {
		_file = file;
	}

	public List<ServerMonitorConfiguration> getConfigurations() {
		// A copy is returned so callers can iterate without holding the lock.
		synchronized (_configurations) {
			ensureLoaded();
			return new ArrayList<ServerMonitorConfiguration>(_configurations);
		}
	}

	public int getNumberEnabledConfigurations() {
		int count = 0;
		for (ServerMonitorConfiguration config : getConfigurations())
			if (config.isEnabled())
				count++;
		return count;
	}

	/**
	 * Adds a configuration.
	 * @return false when this very configuration is already held
	 * @throws IllegalArgumentException when another configuration of the same server is held
	 */
	public boolean addConfiguration(ServerMonitorConfiguration config) {
		synchronized (_configurations) {
			ensureLoaded();
			for (ServerMonitorConfiguration held : _configurations) {
				// The same object is reported with false. An equal but different object, meaning
				// the same class and identity, is refused with an exception.
				if (held == config)
					return false;
				if (held.equals(config))
					throw new IllegalArgumentException("Already monitored: " + config);
			}
			_configurations.add(config);
		}
		// Listeners are called outside the lock, so they may call back into the manager.
		for (ServerMonitorConfigurationListener listener : _listeners)
			listener.configurationAdded(config);
		return true;
	}

	/** Disables and removes a configuration; nothing happens when it is not held. */
	public void removeConfiguration(ServerMonitorConfiguration config) {
		if (config == null)
			return;
		boolean removed;
		synchronized (_configurations) {
			ensureLoaded();
			// List.remove matches by equals, so an equal configuration removes the held entry.
			removed = _configurations.remove(config);
		}
		if (!removed)
			return;
		// Disabling stops the monitor before listeners hear of the removal.
		config.disable();
		for (ServerMonitorConfigurationListener listener : _listeners)
			listener.configurationRemoved(config);
	}

	@Override
	public void addListener(ServerMonitorConfigurationListener listener) {
		// addIfAbsent keeps a listener from being told twice; the copy-on-write list lets
		// listeners come and go while events are fired.
		_listeners.addIfAbsent(listener);
	}

	@Override
	public void removeListener(ServerMonitorConfigurationListener listener) {
		_listeners.remove(listener);
	}

	/** Tells the listeners that the configuration (null: several of them) was enabled, disabled or changed. */
	public void fireConfigurationStateChanged(ServerMonitorConfiguration config) {
		for (ServerMonitorConfigurationListener listener : _listeners)
			listener.configurationStateChanged(config);
	}

	public ServerMonitorManager getMonitorManager() {
		return _monitor_manager;
	}

	/** Registers a requester (a view, the workbench) that wants the monitors kept running between tests. */
	public void requestBackgroundOperation(Object requester) {
		synchronized (_background_requesters) {
			_background_requesters.add(requester);
		}
	}

	public void releaseBackgroundOperation(Object requester) {
		synchronized (_background_requesters) {
			_background_requesters.remove(requester);
		}
	}

	/** Writes the configurations, with their enabled and advanced states, to the settings file. */
	public void saveConfiguration() {
		Properties props = new Properties();
		List<ServerMonitorConfiguration> configs = getConfigurations();
		// The count tells ensureLoaded which indices 0 to count-1 to read.
		props.setProperty(COUNT_KEY, Integer.toString(configs.size()));
		for (int i = 0; i < configs.size(); i++) {
			ServerMonitorConfiguration config = configs.get(i);
			String prefix = PREFIX + i + ".";
			// The simple class name is what read matches to choose the loader.
			props.setProperty(prefix + TYPE_KEY, config.getClass().getSimpleName());
			props.setProperty(prefix + ENABLED_KEY, Boolean.toString(config.isEnabled()));
			props.setProperty(prefix + ADVANCED_KEY, Boolean.toString(config.isAdvancedMode()));
			config.store(props, prefix);
		}
		File file = getFile();
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		} catch (IOException e) {
			Debug.log.out("ServerMonitorConfigurationManager.saveConfiguration() - unable to write " + file, e);
		}
	}

	/** Reads the stored configurations once; those stored enabled are enabled again, as the licence allows. */
	private void ensureLoaded() {
		if (_loaded)
			return;
		// Set before reading. Enabling fires listeners that may call getConfigurations on this
		// thread; the lock is reentrant, so without the flag loading would run again.
		_loaded = true;
		File file = getFile();
		if (!file.exists())
			return;
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException e) {
			Debug.log.out("ServerMonitorConfigurationManager - unable to read " + file, e);
			// A failed read clears the flag so the next access tries again.
			_loaded = false;
			return;
		}
		// A file without the count key loads no configurations.
		int count = Integer.parseInt(props.getProperty(COUNT_KEY, "0"));
		List<ServerMonitorConfiguration> to_enable = new ArrayList<ServerMonitorConfiguration>();
		for (int i = 0; i < count; i++) {
			String prefix = PREFIX + i + ".";
			try {
				ServerMonitorConfiguration config = read(props, prefix);
				if (config == null)
					continue;
				// The mode is set while the configuration is still disabled, so it skips the
				// licence check and the monitor starts in the stored mode.
				config.setAdvancedMode(Boolean.parseBoolean(props.getProperty(prefix + ADVANCED_KEY)));
				_configurations.add(config);
				if (Boolean.parseBoolean(props.getProperty(prefix + ENABLED_KEY)))
					to_enable.add(config);
			} catch (Exception e) {
				Debug.log.out("ServerMonitorConfigurationManager - skipping the unreadable entry " + prefix, e);
			}
		}
		// Enabling waits until all entries are in the list. Each enable still runs the licence
		// check and may fail alone, leaving that configuration disabled.
		for (ServerMonitorConfiguration config : to_enable) {
			try {
				config.enable();
			} catch (Exception e) {
				Debug.log.out("ServerMonitorConfigurationManager - unable to enable " + config, e);
			}
		}
	}

	private static ServerMonitorConfiguration read(Properties props, String prefix) throws Exception {
		String type = props.getProperty(prefix + TYPE_KEY);
		if (CloudWatchServerMonitorConfiguration.class.getSimpleName().equals(type))
			return CloudWatchServerMonitorConfiguration.read(props, prefix);
		if (RDSServerMonitorConfiguration.class.getSimpleName().equals(type))
			return RDSServerMonitorConfiguration.read(props, prefix);
		if (CloudWatchTagRuleServerMonitorConfiguration.class.getSimpleName().equals(type))
			return CloudWatchTagRuleServerMonitorConfiguration.read(props, prefix);
		if (HttpServerMonitorConfiguration.class.getSimpleName().equals(type))
			return HttpServerMonitorConfiguration.read(props, prefix);
		if (WindowsServerMonitorConfiguration.class.getSimpleName().equals(type))
			return WindowsServerMonitorConfiguration.read(props, prefix);
		if (RemoteAgentServerMonitorConfiguration.class.getSimpleName().equals(type))
			return RemoteAgentServerMonitorConfiguration.read(props, prefix);
		Debug.log.out("ServerMonitorConfigurationManager - unknown monitor type " + type);
		// An unknown type makes ensureLoaded skip the entry.
		return null;
	}

	private File getFile() {
		return _file != null ? _file : new File(SystemProperties.getPreferencesFileLocation(), FILE_NAME);
	}

	private static final String FILE_NAME = "servermonitors.properties";
	private static final String PREFIX = "monitor.";
	private static final String COUNT_KEY = "monitor.count";
	private static final String TYPE_KEY = "type";
	private static final String ENABLED_KEY = "enabled";
	private static final String ADVANCED_KEY = "advanced";

	private final File _file;
	private final List<ServerMonitorConfiguration> _configurations = new ArrayList<ServerMonitorConfiguration>();
	private final CopyOnWriteArrayList<ServerMonitorConfigurationListener> _listeners = new CopyOnWriteArrayList<ServerMonitorConfigurationListener>();
	/**
	 * Guarded by its own monitor, separately from the configuration list.
	 */
	private final Set<Object> _background_requesters = new HashSet<Object>();
	private final ServerMonitorManager _monitor_manager = new ServerMonitorManager(this);
	/**
	 * Read and written only under the _configurations lock.
	 */
	private boolean _loaded;
}
