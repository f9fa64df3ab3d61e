package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.webperfcenter.util.TextFactory;

import java.io.Serializable;

/**
 * The metric set definitions of a load test result: the test summary (with profile entries, pages
 * and transactions below it), the engines and the monitored servers. Set ids are unique in a result.
 */
public class LoadtestResultDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	public LoadtestResultDefinition()
	{
		_summary = new TestSummaryMetricDefinition(getNextSetID(), TextFactory.getText("LoadtestResultDefinition.summary"));
		for (PredefinedMetricDefinition metric : PredefinedMetricDefinition.DEFAULT_SUMMARY_METRICS)
			_summary.addDefinition(metric);
		_summary.addDefinition(PredefinedMetricDefinition.ERROR_LIST);
		_engines = new EnginesMetricSetDefinition(getNextSetID(), TextFactory.getText("LoadtestResultDefinition.engines"));
		_servers = new ServersMetricSetDefinition(getNextSetID(), TextFactory.getText("LoadtestResultDefinition.servers"));
	}

	public TestSummaryMetricDefinition getTestSummaryDefinition()
	{
		return _summary;
	}

	public EnginesMetricSetDefinition getEngineDefinition()
	{
		return _engines;
	}

	public ServersMetricSetDefinition getServerDefinition()
	{
		return _servers;
	}

	/**
	 * Hands out a set id not used yet in this result.
	 */
	public synchronized int getNextSetID()
	{
		return _next_set_id++;
	}

	/**
	 * The set definition with the id, wherever it is, or null.
	 */
	public MetricSetDefinition findDefinition(int set_id)
	{
		MetricSetDefinition found = _summary.findDefinition(set_id);
		if (found == null)
			found = _engines.findDefinition(set_id);
		if (found == null)
			found = _servers.findDefinition(set_id);
		return found;
	}

	/**
	 * The set definition directly above the given one (the profile entry of a page, the page of a
	 * transaction), or null.
	 */
	public MetricSetDefinition findDefinitionParent(MetricSetDefinition definition)
	{
		for (MetricSetDefinition top : new MetricSetDefinition[] { _summary, _engines, _servers })
		{
			MetricSetDefinition parent = top.findParentOf(definition);
			if (parent != null)
				return parent;
		}
		return null;
	}

	private int _next_set_id = 1;
	private final TestSummaryMetricDefinition _summary;
	private final EnginesMetricSetDefinition _engines;
	private final ServersMetricSetDefinition _servers;
}
