package com.dalvinia.servers;

import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;

/**
 * The running monitor of an enabled server configuration: the metric definition it currently
 * reports samples under, and the last error it met. Monitors are started by the server monitoring
 * agent connection, which this build does not hold.
 */
public class ServerMonitor {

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

	private final Object _lock = new Object();
	private ServerMetricDefinition _definitions;
	private volatile String _last_error;
}
