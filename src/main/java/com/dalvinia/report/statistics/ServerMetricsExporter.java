/*
 * Collects every monitored server of a result with its metric set, and builds the union of their
 * metrics as columns. These go to MetricTableWriter together with the result's analysis user
 * levels. Collecting and writing both happen inside the MetricStorageService modification lock, so
 * the file is written before the lock is released.
 */
package com.dalvinia.report.statistics;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Exports the metrics of the monitored servers of a result to CSV: one column per metric that any
 * server has, one row per sample (or per user level), each row naming its server.
 */
public class ServerMetricsExporter
{
	public ServerMetricsExporter(LoadtestResult result, ExportConfiguration config)
	{
		_result = result;
		_config = config;
	}

	/**
	 * The result name made safe for a file name: characters other than letters, digits, '.', '_'
	 * and '-' become '_'.
	 */
	public static String sanitizeFilename(String name)
	{
		// Each disallowed character becomes one underscore, so "Test run #3 (a/b)" becomes
		// "Test_run__3__a_b_"; the name must not be null.
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	public static String generateFilename(String name)
	{
		return sanitizeFilename(name) + "-server-metrics.csv";
	}

	public void export() throws IOException
	{
		List<MetricSetDefinition> definitions = new ArrayList<MetricSetDefinition>();
		List<IMetricSet> sets = new ArrayList<IMetricSet>();
		List<MetricDefinition> columns = new ArrayList<MetricDefinition>();
		synchronized (MetricStorageService.getModificationLock())
		{
			for (ServerMetricDefinition server : _result.getDefinition().getServerDefinition().getServerMetricDefinitions())
			{
				definitions.add(server);
				// The set may be null, in which case MetricTableWriter writes no rows for that
				// server.
				sets.add(_result.getMetricSetMap().getSet(server.getSetId()));
				// Columns keep the order in which metrics are first met across servers, and a
				// metric already present by equals is not added again.
				for (MetricDefinition metric : server.getDefinitionList())
					if (!columns.contains(metric))
						columns.add(metric);
			}
			new MetricTableWriter(_config, columns).write(definitions, sets, new LoadtestAnalysisFacade(_result).getAnalysisUserLevels());
		}
	}

	private final LoadtestResult _result;
	private final ExportConfiguration _config;
}
