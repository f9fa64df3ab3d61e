/*
 * Plain metric set definition for a page step, with no children of its own;
 * PageMetricSetDefinition extends it with transactions.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;

/**
 * The metrics of one page step of a profile entry's testcase.
 */
public class PageStepMetricSetDefinition extends MetricSetDefinition
{
	private static final long serialVersionUID = 1L;

	public PageStepMetricSetDefinition(int set_id, String name)
	{
		super(set_id, name);
	}
}
