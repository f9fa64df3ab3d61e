package com.dalvinia.servers;

import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;

/**
 * The running monitor of an enabled server configuration: the metric definition it currently
 * reports samples under, and the last error it met.
 */
public class ServerMonitor {

	ServerMonitor(ServerMonitorConfiguration config) {
		_config = config;
	}

	/** Held while the current definition and its samples are read together. */
	public Object getModelModificationLock() {
		return _lock;
	}

	public ServerMetricDefinition getCurrentDefinitions() {
		synchronized (_lock) {
			return _definitions;
		}
	}

	public String getLastError() {
		return _last_error;
	}

	public ServerMonitorConfiguration getConfiguration() {
		return _config;
	}

	private final ServerMonitorConfiguration _config;
	private final Object _lock = new Object();
	private ServerMetricDefinition _definitions;
	private volatile String _last_error;
}
