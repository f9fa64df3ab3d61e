/*
 * Holds the list of engine configurations, its storage and its listeners, along with the playback
 * manager, the cloud engine state manager and a pool of daemon worker threads for engine tasks.
 * The list is guarded by its own monitor and loaded lazily by ensureLoaded inside every accessor.
 * Changes save the whole file and then notify listeners outside the lock. The file numbers its
 * entries engine.0., engine.1. and so on up to engine.count, each with its type, its auto-enable
 * flag and the fields its configuration stores.
 */
package com.webperfcenter.trainer.controller.engines;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.util.ListenerManager;
import com.webperfcenter.trainer.controller.PlaybackManager;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonCloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConfiguration;
import com.webperfcenter.trainer.controller.engines.azure.AzureCloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.azure.AzureConfiguration;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

/**
 * The configured engines: the local engine (there by default), remote engines and the cloud engines
 * launched in the cloud accounts. They are stored, with their auto-enable state, in a file in the preferences
 * folder, read on first use; listeners hear of additions, removals and state changes.
 */
public class EngineConfigurationManager implements ListenerManager<EngineActivationListener> {

	/**
	 * The workbench-wide manager; a null file sends storage to the preferences folder, while the
	 * package constructor can point another instance at any file.
	 */
	public static final EngineConfigurationManager INSTANCE = new EngineConfigurationManager(null);

	/** @param file the file the configurations are kept in, or null for the one in the preferences folder */
	EngineConfigurationManager(File file) {
		_file = file;
	}

	public EngineConfiguration[] getConfigurations() {
		synchronized (_configurations) {
			ensureLoaded();
			// Returns a snapshot array, so callers iterate without the lock and later changes do
			// not reach them.
			return _configurations.toArray(new EngineConfiguration[_configurations.size()]);
		}
	}

	public int getNumberEnabledEngines() {
		int count = 0;
		for (EngineConfiguration config : getConfigurations())
			if (config.isEnabled())
				count++;
		return count;
	}

	/** Adds and stores the configuration, unless an equal one is held. */
	public void addConfiguration(EngineConfiguration config) {
		synchronized (_configurations) {
			ensureLoaded();
			// Duplicates are judged by equals, that is by class and identity, so an engine already
			// listed is neither stored again nor announced.
			if (_configurations.contains(config))
				return;
			_configurations.add(config);
		}
		// Saving and notifying happen after the lock is released; save takes the lock again
		// through getConfigurations.
		save();
		for (EngineActivationListener listener : _listeners)
			listener.engineConfigurationAdded(config);
	}

	/**
	 * Disables and removes the configuration.
	 * @throws AsychronousShutdownException when the engine still runs a test and is shut down in the
	 *         background
	 */
	public void removeConfiguration(EngineConfiguration config) {
		boolean removed;
		synchronized (_configurations) {
			ensureLoaded();
			removed = _configurations.remove(config);
		}
		if (!removed)
			return;
		save();
		// Must be worked out before disable, which clears the monitor and takes it out of the
		// playback manager; a monitor in the engine list during a test means the engine is still
		// in that test.
		boolean running = config.getMonitor() != null && _playback.isTesting() && _playback.getEngineList().contains(config.getMonitor());
		config.disable();
		for (EngineActivationListener listener : _listeners)
			listener.engineConfigurationRemoved(config);
		// The removal, save, disable and notifications are all done by this point; the exception
		// only tells the caller that the engine is still being shut down.
		if (running)
			throw new AsychronousShutdownException(config.getEngineName() + " is shut down in the background");
	}

	/** The configuration of the remote engine at the address; a new one is added when none is held. */
	public RemoteEngineConfiguration getRemoteEngineConfiguration(HostPort address) {
		// A new configuration serves as the probe for indexOf, which matches through equals; it is
		// added and returned only when no equal one is held.
		RemoteEngineConfiguration config = new RemoteEngineConfiguration(address);
		synchronized (_configurations) {
			ensureLoaded();
			int index = _configurations.indexOf(config);
			if (index >= 0)
				return (RemoteEngineConfiguration) _configurations.get(index);
		}
		addConfiguration(config);
		return config;
	}

	@Override
	public void addListener(EngineActivationListener listener) {
		// A listener registered twice is held once; the copy-on-write list lets the fire loops run
		// over a snapshot while listeners are added or removed.
		_listeners.addIfAbsent(listener);
	}

	@Override
	public void removeListener(EngineActivationListener listener) {
		_listeners.remove(listener);
	}

	/** Runs an engine task (connecting, enabling) on the manager's worker threads. */
	public void submitEngineTask(Runnable task) {
		_executor.submit(task);
	}

	/**
	 * Enables again, on the worker threads, the engines the user left enabled (cloud engines when the
	 * cloud accounts say so); a failure goes to the auto-enable failure listeners.
	 */
	public void enableEnginesLeftEnabled() {
		// Takes the engines flagged to auto-enable that are not yet enabled, and leaves cloud
		// engines out unless the system settings ask for cloud engines to connect on startup; each
		// enable runs as its own task.
		for (EngineConfiguration config : getConfigurations())
			if (config.shouldAutomaticallyEnable() && !config.isEnabled()
					&& (!(config instanceof CloudEngineConfiguration) || SystemProperties.getInstance().willAutoConnectToCloudEnginesOnStartup()))
				submitEngineTask(new ConfigurationEnableTask(config));
	}

	/**
	 * Remote and cloud engines are used only where a licence or a subscription grants them, as the
	 * engine dialogs ask; the local engine always.
	 * @throws IllegalStateException when none grants them
	 */
	static void checkPrivileges(EngineConfiguration config) {
		// The local engine passes without asking the privilege manager; every other configuration
		// needs its remote engine privilege to be allowed.
		if (!(config instanceof LocalEngineConfiguration) && !PrivilegeManager.getInstance().checkRemoteEnginePrivileges().isAllowed())
			throw new IllegalStateException(TextFactory.getText("AddEngine.cloud_requires_license"));
	}

	/**
	 * Disables the enabled remote and cloud engines that no licence or subscription grants (e.g. once
	 * the licence ran out), before a test starts on the enabled engines; the auto-enable failure
	 * listeners hear why.
	 */
	public void disableUnprivilegedEngines() {
		for (EngineMonitor engine : _playback.getEngineList()) {
			try {
				// An engine failing the check is disabled and reported as a failed automatic
				// enable; engines that pass are left as they are.
				checkPrivileges(engine.getConfiguration());
			} catch (IllegalStateException e) {
				engine.getConfiguration().disable();
				fireAutoActivationFailed(engine.getConfiguration(), e);
			}
		}
	}

	public PlaybackManager getPlaybackManager() {
		return _playback;
	}

	public CloudEngineStateManager getCloudEngineManager() {
		return _cloud_manager;
	}

	void fireActivationStateChanged(EngineConfiguration config) {
		for (EngineActivationListener listener : _listeners)
			listener.engineActivationStateChanged(config);
	}

	void fireAutoActivationFailed(EngineConfiguration config, Exception e) {
		for (EngineActivationListener listener : _listeners)
			listener.engineAutoActivationFailed(config, e);
	}

	void fireForcablyDisabled(EngineConfiguration config, EngineMetricSetDefinition definition, Exception e) {
		for (EngineActivationListener listener : _listeners)
			listener.engineForcablyDisabled(config, definition, e);
	}

	/** Writes the configurations of the workbench's manager in the background. */
	public static void scheduleSave() {
		// Runs on the same worker pool as engine tasks, so the caller does not wait for the file
		// write.
		INSTANCE._executor.submit(new Runnable() {
			public void run() {
				INSTANCE.save();
			}
		});
	}

	/** Writes the configurations, with their auto-enable state. */
	void save() {
		Properties props = new Properties();
		int count = 0;
		// Indices follow the list order and restart at zero on each save, so an entry's index can
		// change after a removal.
		for (EngineConfiguration config : getConfigurations()) {
			String prefix = PREFIX + count++ + ".";
			props.setProperty(prefix + TYPE_KEY, config.getTypeKey());
			props.setProperty(prefix + AUTO_ENABLE_KEY, Boolean.toString(config.shouldAutomaticallyEnable()));
			config.store(props, prefix);
		}
		// Read first by ensureLoaded, which reads entries 0 to count minus one; with two engines
		// the count is 2 and the entries are engine.0. and engine.1.
		props.setProperty(COUNT_KEY, Integer.toString(count));
		File file = getFile();
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		} catch (IOException e) {
			Debug.log.out("EngineConfigurationManager.save() - unable to write " + file, e);
		}
	}

	private void ensureLoaded() {
		// Called only with the list's lock held, which also guards the unsynchronised flag.
		if (_loaded)
			return;
		// Set before reading; a read failure clears it again, so the next access tries the file
		// again.
		_loaded = true;
		File file = getFile();
		if (!file.exists()) {
			// a fresh installation has the local engine; remote and cloud engines are added by the user
			_configurations.add(LocalEngineConfiguration.INSTANCE);
			return;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException e) {
			Debug.log.out("EngineConfigurationManager - unable to read " + file, e);
			_loaded = false;
			return;
		}
		int count = Integer.parseInt(props.getProperty(COUNT_KEY, "0"));
		for (int i = 0; i < count; i++) {
			String prefix = PREFIX + i + ".";
			try {
				EngineConfiguration config;
				String type = props.getProperty(prefix + TYPE_KEY);
				if (LocalEngineConfiguration.INSTANCE.getTypeKey().equals(type))
					config = LocalEngineConfiguration.INSTANCE;
				else if ("remote".equals(type))
					config = RemoteEngineConfiguration.read(props, prefix);
				else
					config = readCloudConfiguration(type, props, prefix);
				// A null result, from an unknown type or from an entry whose cloud account no
				// longer exists, is skipped without a log.
				if (config == null)
					continue;
				// set directly: the file is being read, not changed
				config.restoreAutoEnable(Boolean.parseBoolean(props.getProperty(prefix + AUTO_ENABLE_KEY)));
				// Of two entries equal by class and identity, only the first is kept.
				if (!_configurations.contains(config))
					_configurations.add(config);
			} catch (RuntimeException e) {
				Debug.log.out("EngineConfigurationManager - skipping the unreadable entry " + prefix, e);
			}
		}
	}

	/** A cloud engine of a stored account, or null when its account was deleted. */
	private static EngineConfiguration readCloudConfiguration(String type, Properties props, String prefix) {
		String account_id = props.getProperty(prefix + "account");
		// The first stored account with the matching internal id whose class fits the type key
		// builds the configuration; a type key of neither kind gives null.
		for (CloudAccountConfiguration account : CloudAccountConfiguration.readConfigurations()) {
			if (!account.getInternalId().equals(account_id))
				continue;
			if (AmazonConfiguration.TYPE_KEY.equals(type) && account instanceof AmazonConfiguration)
				return AmazonCloudEngineConfiguration.read((AmazonConfiguration) account, props, prefix);
			if (AzureConfiguration.TYPE_KEY.equals(type) && account instanceof AzureConfiguration)
				return AzureCloudEngineConfiguration.read((AzureConfiguration) account, props, prefix);
		}
		return null;
	}

	private File getFile() {
		return _file != null ? _file : new File(SystemProperties.getPreferencesFileLocation(), FILE_NAME);
	}

	private static final String FILE_NAME = "engines.properties";
	private static final String PREFIX = "engine.";
	private static final String COUNT_KEY = "engine.count";
	private static final String TYPE_KEY = "type";
	private static final String AUTO_ENABLE_KEY = "autoenable";

	private final File _file;
	private final List<EngineConfiguration> _configurations = new ArrayList<EngineConfiguration>();
	private final CopyOnWriteArrayList<EngineActivationListener> _listeners = new CopyOnWriteArrayList<EngineActivationListener>();
	/**
	 * Daemon threads, so pending engine tasks do not keep the process alive; the cached pool
	 * starts a new thread for a task when no thread is idle.
	 */
	private final ExecutorService _executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "Engine task");
		thread.setDaemon(true);
		return thread;
	});
	private final PlaybackManager _playback = new PlaybackManager();
	private final CloudEngineStateManager _cloud_manager = new CloudEngineStateManager(this);
	private boolean _loaded;
}
