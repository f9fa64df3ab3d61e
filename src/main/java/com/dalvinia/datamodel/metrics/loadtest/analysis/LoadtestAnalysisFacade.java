/*
 * Derives user levels from a result's test summary samples. It finds the user count and elapsed
 * time columns, walks a copy of the samples in order, and emits one UserLevel for each consecutive
 * run of equal user counts, carrying that run's first and last elapsed times. It reads the
 * result's analysis settings for the ramp-down switch. It returns an empty list when either column
 * or the summary set is missing.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Analyses a load test result as a whole.
 */
public class LoadtestAnalysisFacade
{
	public LoadtestAnalysisFacade(LoadtestResult result)
	{
		_result = result;
	}

	/**
	 * The user levels of the test: each run of test summary samples with the same user count. When
	 * the result's settings ignore the ramp-down, the samples after the user count first drops
	 * below its peak are left out.
	 */
	public List<UserLevel> getAnalysisUserLevels()
	{
		List<UserLevel> levels = new ArrayList<UserLevel>();
		TestSummaryMetricDefinition summary = _result.getDefinition().getTestSummaryDefinition();
		int users_index = summary.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
		int time_index = summary.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		IMetricSet set = _result.getMetricSetMap().getSet(summary.getSetId());
		if (users_index < 0 || time_index < 0 || set == null)
			return levels;
		boolean ignore_rampdown = _result.getAnalysisSettings().isIgnoreRampdownInUserAnalysisEnabled();
		int peak = 0;
		int current = -1;
		long start = 0;
		long end = 0;
		for (ISample sample : new ArrayList<ISample>(set.getSampleList()))
		{
			Object users_value = sample.getMetric(users_index);
			Object time_value = sample.getMetric(time_index);
			// A sample without a numeric user count or time is skipped; it neither starts nor ends
			// a run.
			if (!(users_value instanceof Number) || !(time_value instanceof Number))
				continue;
			int users = ((Number) users_value).intValue();
			long elapsed = ((Number) time_value).longValue();
			// For example, users 10, 20, 20, 15, 20 with ramp-down ignored stop at 15 and give
			// levels 10 and 20; without ignoring ramp-down they give four runs: 10, 20, 15 and 20.
			if (ignore_rampdown && users < peak)
				break;
			peak = Math.max(peak, users);
			if (users != current)
			{
				// A user count of zero or less never becomes a level, which also skips the initial
				// -1.
				if (current > 0)
					levels.add(new UserLevel(current, start, end));
				current = users;
				start = elapsed;
			}
			end = elapsed;
		}
		if (current > 0)
			levels.add(new UserLevel(current, start, end));
		return levels;
	}

	private final LoadtestResult _result;
}
