/*
 * Builds table columns from a requested metric list, keeping the requested order and dropping any
 * metric the set definition lacks. For example, asking for [HITS, CPU_PCT] of a set that defines
 * only ELAPSED_TIME and HITS gives one column, HITS.
 */
package com.dalvinia.datamodel.metrics;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of the given metrics, in the given order; those the set does not have are left out.
 */
public class CustomMetricSetTabularModel extends MetricSetTabularModel
{
	public CustomMetricSetTabularModel(MetricSetDefinition set_def, IMetricSet set, MetricDefinition[] metric_types)
	{
		super(set_def, set, present(set_def, metric_types));
	}

	private static List<MetricDefinition> present(MetricSetDefinition set_def, MetricDefinition[] metric_types)
	{
		List<MetricDefinition> columns = new ArrayList<MetricDefinition>();
		for (MetricDefinition metric : metric_types)
			if (set_def.findDefinitionIndex(metric) >= 0)
				columns.add(metric);
		return columns;
	}
}
