package com.dalvinia.servers;

import java.util.Properties;

import com.dalvinia.privilege.PrivilegeManager;
import com.webperfcenter.util.TextFactory;

/**
 * A server to monitor during load tests, as the user configured it. The manager holds and stores
 * the configurations; enabling one starts its monitor.
 */
public abstract class ServerMonitorConfiguration {

	/** The host name or address shown for the server. */
	public abstract String getHost();

	public abstract ServerMonitorType getServerMonitorType();

	/** The value that tells two configurations of one kind apart (host, address, url...). */
	abstract String getIdentity();

	/** Writes the fields of this configuration under the given prefix. */
	abstract void store(Properties props, String prefix);

	public String getDisplayName() {
		return getHost();
	}

	public boolean isEnabled() {
		return _enabled;
	}

	/**
	 * Starts monitoring the server.
	 * @throws MonitorLicenseViolationException when the monitor type needs a licence that is not in
	 *         force
	 * @throws Exception when the monitor cannot be started; the configuration stays disabled.
	 */
	public void enable() throws Exception {
		if (_enabled)
			return;
		if (getServerMonitorType().requiresLicense() && !PrivilegeManager.getInstance().getLoadTestPrivileges().hasServerMonitoringSupport())
			throw new MonitorLicenseViolationException(TextFactory.getText("ServerMonitor.license_required", getHost()));
		_monitor = startMonitor();
		_enabled = true;
		ServerMonitorConfigurationManager.INSTANCE.fireConfigurationStateChanged(this);
	}

	public void disable() {
		if (!_enabled)
			return;
		_enabled = false;
		_monitor = null;
		ServerMonitorConfigurationManager.INSTANCE.fireConfigurationStateChanged(this);
	}

	/** The running monitor, or null while disabled or when another service (CloudWatch) collects. */
	public ServerMonitor getMonitor() {
		return _monitor;
	}

	/** Whether the configuration can switch between basic and advanced monitoring. */
	public boolean isAdvancedCapable() {
		return false;
	}

	public void setAdvancedMode(boolean advanced) {
		if (!isAdvancedCapable() || _advanced_mode == advanced)
			return;
		_advanced_mode = advanced;
		ServerMonitorConfigurationManager.INSTANCE.fireConfigurationStateChanged(this);
	}

	boolean isAdvancedMode() {
		return _advanced_mode;
	}

	/**
	 * Starts the monitor of this kind of server; the default for the kinds that a monitoring agent or
	 * the local performance counters serve.
	 * @return the running monitor, or null for the kinds another service collects
	 */
	ServerMonitor startMonitor() throws Exception {
		throw new UnsupportedOperationException("Monitoring " + getHost() + " as " + getServerMonitorType()
			+ " needs the server monitoring agent connection, which this build does not hold");
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && getIdentity().equals(((ServerMonitorConfiguration) o).getIdentity());
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() ^ getIdentity().hashCode();
	}

	@Override
	public String toString() {
		return getServerMonitorType() + ":" + getIdentity();
	}

	private volatile boolean _enabled;
	private volatile boolean _advanced_mode;
	private volatile ServerMonitor _monitor;
}
