/*
 * Parent metric set definition whose children are the engine definitions. getEngineList,
 * getSubsets and getChildren all return the same live list, so adding through any one of them
 * changes what the others and the index lookups see.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the engine set definitions of a result.
 */
public class EnginesMetricSetDefinition extends MetricSetDefinition
{
	private static final long serialVersionUID = 1L;

	public EnginesMetricSetDefinition(int set_id, String name)
	{
		super(set_id, name);
	}

	public List<EngineMetricSetDefinition> getEngineList()
	{
		return _engines;
	}

	public List<EngineMetricSetDefinition> getSubsets()
	{
		return _engines;
	}

	public EngineMetricSetDefinition getEngineMetricDefinition(int index)
	{
		// Any out-of-range index, negative ones included, yields null instead of throwing.
		return index >= 0 && index < _engines.size() ? _engines.get(index) : null;
	}

	public int findEngineIndex(EngineMetricSetDefinition engine)
	{
		return _engines.indexOf(engine);
	}

	protected List<EngineMetricSetDefinition> getChildren()
	{
		return _engines;
	}

	private final List<EngineMetricSetDefinition> _engines = new ArrayList<EngineMetricSetDefinition>();
}
