/*
 * Callbacks from the ServerMonitorManager and from running monitors, called on the thread that
 * made the change.
 */
package com.dalvinia.servers;

/**
 * Told when the live metric service the monitors report to changes, and when a monitor's metric
 * definition changes.
 */
public interface ServerMonitorListener {

	void activeServiceChanged(ServerMonitorManager manager);

	void sampleDefinitionChangeReceived(ServerMonitor monitor);
}
