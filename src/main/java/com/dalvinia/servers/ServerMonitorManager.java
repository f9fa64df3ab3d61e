package com.dalvinia.servers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.datamodel.metrics.operation.LiveMetricService;

/**
 * The running side of the server monitors: which configurations have a running monitor, and the
 * live metric service their samples go to.
 */
public class ServerMonitorManager {

	ServerMonitorManager(ServerMonitorConfigurationManager configurations) {
		_configurations = configurations;
	}

	/** The live metric service the monitors report to: the running test's, or the background one. */
	public LiveMetricService getActiveService() {
		return LiveMetricService.getActiveInstance();
	}

	/** The enabled configurations whose monitor is running, in the order they were configured. */
	public List<ServerMonitorConfiguration> getActiveConfigurations() {
		List<ServerMonitorConfiguration> active = new ArrayList<ServerMonitorConfiguration>();
		for (ServerMonitorConfiguration config : _configurations.getConfigurations())
			if (config.isEnabled() && config.getMonitor() != null)
				active.add(config);
		return active;
	}

	/** The index of the configuration among the active ones, or -1 when its monitor is not running. */
	public int lookupActiveHostIndexFor(ServerMonitorConfiguration config) {
		return getActiveConfigurations().indexOf(config);
	}

	public void addListener(ServerMonitorListener listener) {
		_listeners.addIfAbsent(listener);
	}

	public void removeListener(ServerMonitorListener listener) {
		_listeners.remove(listener);
	}

	private final ServerMonitorConfigurationManager _configurations;
	private final CopyOnWriteArrayList<ServerMonitorListener> _listeners = new CopyOnWriteArrayList<ServerMonitorListener>();
}
