/*
 * Callbacks the configuration manager invokes on the thread that added, removed or changed a
 * configuration.
 */
package com.dalvinia.servers;

/**
 * Told when a server monitor configuration is added, removed, enabled or disabled.
 */
public interface ServerMonitorConfigurationListener {

	void configurationAdded(ServerMonitorConfiguration config);

	void configurationRemoved(ServerMonitorConfiguration config);

	/** config is null when several configurations changed at once. */
	void configurationStateChanged(ServerMonitorConfiguration config);
}
