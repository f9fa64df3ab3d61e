/*
 * Writes the summary set and every profile-entry set of a result into one table through
 * MetricTableWriter. The table has one column per metric from the default summary and
 * profile-entry metric lists, and the analysis user levels are passed to the writer.
 */
package com.dalvinia.report.statistics;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Exports the user-side metrics of a result (the test summary and each profile entry) to CSV.
 */
public class UserMetricsExporter
{
	public UserMetricsExporter(LoadtestResult result, File destination, ExportConfiguration config)
	{
		_result = result;
		// A new configuration is built so that the given destination replaces the file of the
		// passed one, while its format, name and header flag are kept.
		_config = new ExportConfiguration(config.getFormat(), destination, config.getName(), config.isIncludeHeaders());
	}

	public void export() throws IOException
	{
		List<MetricSetDefinition> definitions = new ArrayList<MetricSetDefinition>();
		definitions.add(_result.getDefinition().getTestSummaryDefinition());
		for (ProfileEntryMetricSetDefinition entry : _result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions())
			definitions.add(entry);
		// Summary metrics come first, then each profile-entry metric not already present: summary
		// [A, B] and entry [B, C] give the columns [A, B, C].
		List<MetricDefinition> columns = new ArrayList<MetricDefinition>(Arrays.asList(PredefinedMetricDefinition.DEFAULT_SUMMARY_METRICS));
		for (MetricDefinition metric : PredefinedMetricDefinition.DEFAULT_PROFILE_ENTRY_METRICS)
			if (!columns.contains(metric))
				columns.add(metric);
		// The sets are looked up and written while the storage modification lock is held, so code
		// that takes the same lock cannot change them during the export.
		synchronized (MetricStorageService.getModificationLock())
		{
			List<IMetricSet> sets = new ArrayList<IMetricSet>();
			for (MetricSetDefinition definition : definitions)
				sets.add(_result.getMetricSetMap().getSet(definition.getSetId()));
			new MetricTableWriter(_config, columns).write(definitions, sets, new LoadtestAnalysisFacade(_result).getAnalysisUserLevels());
		}
	}

	private final LoadtestResult _result;
	private final ExportConfiguration _config;
}
