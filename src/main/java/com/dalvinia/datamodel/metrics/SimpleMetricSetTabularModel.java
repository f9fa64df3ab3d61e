/*
 * Uses the definition's live metric list as its columns, so later changes to the definition change
 * the table.
 */
package com.dalvinia.datamodel.metrics;

/**
 * A table of every metric of the set, in definition order.
 */
public class SimpleMetricSetTabularModel extends MetricSetTabularModel
{
	public SimpleMetricSetTabularModel(MetricSetDefinition set_def, IMetricSet set)
	{
		super(set_def, set, set_def.getDefinitionList());
	}
}
