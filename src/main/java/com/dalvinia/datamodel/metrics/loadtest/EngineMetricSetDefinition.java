/*
 * Metric set definition for one load engine that also carries a DataBlock holding the engine's
 * log; the log stays null until setLogFile is called.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

/**
 * The metrics of one load engine, and the log it sent back.
 */
public class EngineMetricSetDefinition extends MetricSetDefinition
{
	private static final long serialVersionUID = 1L;

	public EngineMetricSetDefinition(int set_id, String name)
	{
		super(set_id, name);
	}

	public DataBlock getLogFile()
	{
		return _log_file;
	}

	public void setLogFile(DataBlock log_file)
	{
		_log_file = log_file;
	}

	private DataBlock _log_file;
}
