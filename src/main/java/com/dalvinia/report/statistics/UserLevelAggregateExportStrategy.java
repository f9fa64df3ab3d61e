/*
 * Answers whether a load test result can be exported per user level: an analysis facade over the
 * result must report at least one user level, and the result's server definition must list at
 * least one server metric.
 */
package com.dalvinia.report.statistics;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;

/**
 * Decides whether metrics can be exported as averages per user level: the result must have user
 * levels, and for server exports, monitored servers.
 */
public class UserLevelAggregateExportStrategy
{
	/**
	 * @param config the export asked for, or null to ask for a server export in general
	 */
	public boolean isApplicable(LoadtestResult result, ExportConfiguration config)
	{
		if (new LoadtestAnalysisFacade(result).getAnalysisUserLevels().isEmpty())
			return false;
		return !result.getDefinition().getServerDefinition().getServerMetricDefinitions().isEmpty();
	}
}
