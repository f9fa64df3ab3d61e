/*
 * Top set of a result's tree, carrying the whole-test metrics. Its children are the profile entry
 * sets, kept in one live list that both getProfileEntryDefinitions and getChildren return;
 * LoadtestResultDefinition appends to it in profile order.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * The metrics of the whole test, with the profile entries below it.
 */
public class TestSummaryMetricDefinition extends MetricSetDefinition
{
	private static final long serialVersionUID = 1L;

	public TestSummaryMetricDefinition(int set_id, String name)
	{
		super(set_id, name);
	}

	public List<ProfileEntryMetricSetDefinition> getProfileEntryDefinitions()
	{
		return _entries;
	}

	protected List<ProfileEntryMetricSetDefinition> getChildren()
	{
		return _entries;
	}

	private final List<ProfileEntryMetricSetDefinition> _entries = new ArrayList<ProfileEntryMetricSetDefinition>();
}
