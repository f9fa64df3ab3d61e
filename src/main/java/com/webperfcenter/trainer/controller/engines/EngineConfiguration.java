package com.webperfcenter.trainer.controller.engines;

import java.util.Properties;

import com.dalvinia.util.Version;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;

/**
 * An engine the user configured: the local engine, a remote engine or a cloud engine. An enabled
 * engine is connected and takes part in load tests; an auto-enabled one is enabled again when the
 * workbench starts.
 */
public abstract class EngineConfiguration {

	public abstract String getEngineName();

	/** The value that tells two configurations of one kind apart. */
	protected abstract String getIdentity();

	/** The key this kind of configuration is stored under. */
	protected abstract String getTypeKey();

	/** Writes the fields of this configuration under the given prefix. */
	protected abstract void store(Properties props, String prefix);

	/**
	 * Connects to the engine; returns its monitor.
	 * @throws EngineValidationException when the engine answers but does not suit this controller
	 */
	protected abstract EngineMonitor connect() throws Exception;

	public String getDisplayName() {
		return getEngineName();
	}

	public boolean isEnabled() {
		return _monitor != null;
	}

	/**
	 * Connects to the engine and marks it enabled; the manager's listeners are told. A remote or cloud
	 * engine only where a licence or a subscription grants it.
	 * @throws IllegalStateException when none grants it
	 * @throws EngineValidationException when the engine answers but does not suit this controller
	 */
	public void enable() throws Exception {
		EngineConfigurationManager.checkPrivileges(this);
		connectAndEnable();
	}

	/** {@link #enable()} past its licence check. */
	void connectAndEnable() throws Exception {
		synchronized (this) {
			if (_monitor != null)
				return;
			EngineMonitor monitor = connect();
			monitor.startMonitoring();
			_monitor = monitor;
			// the local engine runs this installation's version; remote and cloud engines report their own
			_version = SystemProperties.getInstance().getEngineVersion();
			EngineConfigurationManager.INSTANCE.getPlaybackManager().engineEnabled(_monitor);
		}
		EngineConfigurationManager.INSTANCE.fireActivationStateChanged(this);
	}

	public void disable() {
		synchronized (this) {
			if (_monitor == null)
				return;
			_monitor.stopMonitoring();
			EngineConfigurationManager.INSTANCE.getPlaybackManager().engineDisabled(_monitor);
			_monitor = null;
		}
		EngineConfigurationManager.INSTANCE.fireActivationStateChanged(this);
	}

	public boolean shouldAutomaticallyEnable() {
		return _auto_enable;
	}

	/** Whether the engine is enabled again when the workbench starts; stored with the settings. */
	public void setAutoEnable(boolean auto_enable) {
		if (_auto_enable == auto_enable)
			return;
		_auto_enable = auto_enable;
		EngineConfigurationManager.INSTANCE.save();
	}

	void restoreAutoEnable(boolean auto_enable) {
		_auto_enable = auto_enable;
	}

	/** The connection to the enabled engine, or null while disabled. */
	public EngineMonitor getMonitor() {
		return _monitor;
	}

	/** The engine's software version, known while it is connected. */
	public Version getVersion() {
		return _version;
	}

	public String getStatusDescription() {
		return TextFactory.getText(isEnabled() ? "EngineConfiguration.enabled" : "EngineConfiguration.disabled");
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && getIdentity().equals(((EngineConfiguration) o).getIdentity());
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() ^ getIdentity().hashCode();
	}

	@Override
	public String toString() {
		return getEngineName();
	}

	private volatile EngineMonitor _monitor;
	private volatile boolean _auto_enable;
	private volatile Version _version;
}
