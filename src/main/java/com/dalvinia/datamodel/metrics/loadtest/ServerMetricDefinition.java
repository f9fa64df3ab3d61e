/*
 * Metric set for one monitored server. It holds the server's monitor type, fixed at construction,
 * an optional DataBlock log and a merge-pending flag. The log and the flag are plain mutable
 * fields that callers change independently, with no synchronization.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.servers.ServerMonitorType;

/**
 * The metrics of one monitored server, the kind of monitor that collected them, and the agent
 * log still to be merged into them, if any.
 */
public class ServerMetricDefinition extends MetricSetDefinition
{
	private static final long serialVersionUID = 1L;

	public ServerMetricDefinition(int set_id, String name, ServerMonitorType type)
	{
		super(set_id, name);
		_type = type;
	}

	public ServerMonitorType serverMonitorType()
	{
		return _type;
	}

	public DataBlock getLogFile()
	{
		return _log_file;
	}

	public void setLogFile(DataBlock log_file)
	{
		_log_file = log_file;
	}

	public boolean hasMergePending()
	{
		return _merge_pending;
	}

	public void setMergePending(boolean pending)
	{
		_merge_pending = pending;
	}

	private final ServerMonitorType _type;
	private DataBlock _log_file;
	/**
	 * Stays false until setMergePending(true) is called.
	 */
	private boolean _merge_pending;
}
