/*
 * Parent set whose children are the server sets. getServerMetricDefinitions returns the same live
 * list as getChildren, so servers added through it are exactly what getChildren reports.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the server set definitions of a result.
 */
public class ServersMetricSetDefinition extends MetricSetDefinition
{
	private static final long serialVersionUID = 1L;

	public ServersMetricSetDefinition(int set_id, String name)
	{
		super(set_id, name);
	}

	public List<ServerMetricDefinition> getServerMetricDefinitions()
	{
		return _servers;
	}

	protected List<ServerMetricDefinition> getChildren()
	{
		return _servers;
	}

	private final List<ServerMetricDefinition> _servers = new ArrayList<ServerMetricDefinition>();
}
