/*
 * Base of every monitored-server configuration: it holds the enabled and advanced flags and the
 * running monitor, and defines identity, storage and how a monitor starts. enable checks the
 * type's licence, then enableLicensed calls startMonitor and, only if that succeeds, marks the
 * configuration enabled and fires a state change through the manager. disable clears the flag and
 * the monitor before stopping it. Subclasses supply host, type, identity and store, and may
 * override startMonitor and isAdvancedCapable.
 */
package com.dalvinia.servers;

import java.util.Properties;

import com.dalvinia.privilege.AccountTierService;
import com.dalvinia.privilege.PrivilegeManager;
import com.webperfcenter.util.Debug;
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
	 * @throws MonitorLicenseViolationException when the monitor type needs a licence or tier that is not in
	 *         force
	 * @throws Exception when the monitor cannot be started; the configuration stays disabled.
	 */
	public void enable() throws Exception {
		// The licence is checked only on the disabled-to-enabled step; enabling an already enabled
		// configuration does nothing.
		if (!_enabled && !isLicensed(getServerMonitorType()))
			throw new MonitorLicenseViolationException(TextFactory.getText("ServerMonitor.license_required", getHost()));
		enableLicensed();
	}

	/** Starts monitoring the server past the licence check of {@link #enable()}. */
	void enableLicensed() throws Exception {
		if (_enabled)
			return;
		// startMonitor runs before _enabled is set, so when it throws the configuration stays
		// disabled and no state change is fired.
		_monitor = startMonitor();
		_enabled = true;
		ServerMonitorConfigurationManager.INSTANCE.fireConfigurationStateChanged(this);
	}

	public void disable() {
		if (!_enabled)
			return;
		// The flag and the monitor reference are cleared before the stop, so getMonitor already
		// returns null while the monitor stops.
		_enabled = false;
		ServerMonitor monitor = _monitor;
		_monitor = null;
		if (monitor != null)
			monitor.stop();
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

	/** Whether the licence in force allows the monitor type; CloudWatch needs the PRO tier, as the add dialog asks. */
	private static boolean isLicensed(ServerMonitorType type) {
		// CloudWatch goes by the account tier alone, not by the type's requiresLicense flag.
		if (type == ServerMonitorType.CLOUDWATCH)
			return AccountTierService.getCurrentTier() == AccountTierService.AccountTier.PRO;
		// Types without the licence flag always pass; WP_ADVANCED passes only with the load-test
		// server monitoring privilege.
		return !type.requiresLicense() || PrivilegeManager.getInstance().getLoadTestPrivileges().hasServerMonitoringSupport();
	}

	/**
	 * Switches between basic and advanced monitoring; a running monitor switches to advanced only
	 * where the licence allows it, as {@link #enable()} asks, and otherwise stays basic.
	 */
	public void setAdvancedMode(boolean advanced) {
		if (!isAdvancedCapable() || _advanced_mode == advanced)
			return;
		// Only a running configuration is checked. A disabled one may switch to advanced, and
		// enable later checks the licence through getServerMonitorType.
		if (advanced && _enabled && !isLicensed(ServerMonitorType.WP_ADVANCED)) {
			Debug.log.out("ServerMonitorConfiguration.setAdvancedMode() - refused: " + TextFactory.getText("ServerMonitor.license_required", getHost()));
			return;
		}
		// A running monitor picks the new mode at its next poll, which sees the changed type and
		// builds a new definition.
		_advanced_mode = advanced;
		ServerMonitorConfigurationManager.INSTANCE.fireConfigurationStateChanged(this);
	}

	boolean isAdvancedMode() {
		return _advanced_mode;
	}

	/**
	 * Starts the monitor of this kind of server; the default for the kinds that a monitoring agent
	 * serves, reached at the server's address on the agent's default port (the Windows counters).
	 * @return the running monitor, or null for the kinds another service collects
	 * @throws MonitorValidationException when the server does not answer
	 */
	ServerMonitor startMonitor() throws Exception {
		// No proxy is passed; AgentServerMonitor gets null here, where the remote-agent subclass
		// passes its own proxy.
		ServerMonitor monitor = new AgentServerMonitor(this, getHost(), DEFAULT_AGENT_PORT, null);
		monitor.start();
		return monitor;
	}

	/** The port of the RMI registry a monitoring agent listens on unless the user names another. */
	static final int DEFAULT_AGENT_PORT = 1099;

	@Override
	public boolean equals(Object o) {
		// Equality goes by exact class and identity, which the manager's duplicate check and
		// removal rely on.
		return o != null && o.getClass() == getClass() && getIdentity().equals(((ServerMonitorConfiguration) o).getIdentity());
	}

	@Override
	public int hashCode() {
		// Built from the same class and identity as equals, so equal configurations hash alike.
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
