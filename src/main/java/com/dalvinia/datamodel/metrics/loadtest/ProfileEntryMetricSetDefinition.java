/*
 * Metric set for one load profile entry. It keeps a reference to that entry and a live list of its
 * page step sets, which getChildren also exposes. LoadtestResult follows the entry to its
 * testcase.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.webperfcenter.trainer.model.LoadProfileEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The metrics of one testcase entry of the load profile, with its page steps below it.
 */
public class ProfileEntryMetricSetDefinition extends MetricSetDefinition
{
	private static final long serialVersionUID = 1L;

	public ProfileEntryMetricSetDefinition(int set_id, String name, LoadProfileEntry entry)
	{
		super(set_id, name);
		// The entry may be null; LoadtestResult.getTestcase checks for that case.
		_entry = entry;
	}

	public LoadProfileEntry getProfileEntry()
	{
		return _entry;
	}

	public List<PageStepMetricSetDefinition> getPageStepMetricDefinitions()
	{
		return _steps;
	}

	protected List<PageStepMetricSetDefinition> getChildren()
	{
		return _steps;
	}

	private final LoadProfileEntry _entry;
	private final List<PageStepMetricSetDefinition> _steps = new ArrayList<PageStepMetricSetDefinition>();
}
