package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents progress information for a single testcase in a load test run.
 */
public class TestcaseProgressItem
{
    /**
     * Iteration type indicates how the testcase completion count is configured.
     */
    public enum IterationType
    {
        /** Fixed number of iterations configured */
        FIXED,
        /** Completed for a duration period */
        DURATION,
        /** Variable iteration count or unknown */
        VARIABLE,
        /** Not applicable (e.g., browser testcases) */
        NOT_APPLICABLE
    }

    private final String _testcase_name;
    private final Integer _configured_iterations;
    private final IterationType _iteration_type;
    private final int _metric_set_id;
    /**
     * A negative index makes updateItemFromSample leave the completion count unchanged.
     */
    private final int _total_completions_index;

    /**
     * This is the only mutable field. It starts at 0 and changes only through setTotalCompletions.
     */
    private long _total_completions;

    /**
     * Constructs a testcase progress item.
     *
     * @param testcase_name the testcase name
     * @param configured_iterations the maximum repeats configured, or null if not fixed
     * @param iteration_type the iteration type (FIXED, DURATION, VARIABLE, NOT_APPLICABLE)
     * @param metric_set_id the metric set ID for this testcase
     * @param total_completions_index the metric index for total completions
     */
    public TestcaseProgressItem(String testcase_name, Integer configured_iterations,
                               IterationType iteration_type, int metric_set_id,
                               int total_completions_index)
    {
        _testcase_name = testcase_name;
        _configured_iterations = configured_iterations;
        _iteration_type = iteration_type;
        _metric_set_id = metric_set_id;
        _total_completions_index = total_completions_index;
        _total_completions = 0;
    }

    /**
     * Returns the testcase name.
     */
    public String getTestcaseName()
    {
        return _testcase_name;
    }

    /**
     * Returns the configured maximum iterations, or null if not fixed count.
     */
    public Integer getConfiguredIterations()
    {
        return _configured_iterations;
    }

    /**
     * Returns the iteration type.
     */
    public IterationType getIterationType()
    {
        return _iteration_type;
    }

    /**
     * Returns the metric set ID for this testcase.
     */
    public int getMetricSetId()
    {
        return _metric_set_id;
    }

    /**
     * Returns the current total completions.
     */
    public long getTotalCompletions()
    {
        return _total_completions;
    }

    /**
     * Updates the total completions count.
     *
     * @param total_completions the new completion count
     */
    public void setTotalCompletions(long total_completions)
    {
        _total_completions = total_completions;
    }

    /**
     * Calculates progress percentage based on iteration type.
     *
     * @return progress percentage (0-100), or null if percentage not applicable
     */
    public Double getProgressPercent()
    {
        // A percentage exists only for FIXED items with a positive count. For example, 5 of 14
        // completions gives 35.714.
        if (_iteration_type == IterationType.FIXED && _configured_iterations != null &&
            _configured_iterations > 0)
        {
            // The multiplication by 100.0 happens in double, which avoids integer division. The
            // result is capped at 100 when completions exceed the configured count, e.g. 20 of 14
            // gives 100.
            return Math.min(100.0, (_total_completions * 100.0) / _configured_iterations);
        }
        return null;
    }

    /**
     * Returns formatted max iterations display for the table.
     *
     * @return formatted string (e.g., "14", "--", "Variable")
     */
    public String getMaxIterationsDisplay()
    {
        switch (_iteration_type)
        {
            case FIXED:
                // Grouping follows the default locale, e.g. 1400 becomes "1,400".
                return _configured_iterations != null ? String.format("%,d", _configured_iterations) : "--";
            case DURATION:
                return "--";
            case VARIABLE:
                return "Variable";
            case NOT_APPLICABLE:
            default:
                return "--";
        }
    }

    /**
     * Returns formatted progress display for the table.
     *
     * @return formatted progress string (e.g., "35.7%", "N/A")
     */
    public String getProgressDisplay()
    {
        Double percent = getProgressPercent();
        // Rounds to one decimal, e.g. 35.714 becomes "35.7%"; a null percentage becomes "N/A".
        return percent != null ? String.format("%.1f%%", percent) : "N/A";
    }

    /**
     * Collects TestcaseProgressItem instances from a LoadtestResult.
     * Extracts configuration from ProfileEntryMetricSetDefinitions and
     * completion counts from their metric sets.
     *
     * Creates one item per profile entry definition, so a testcase used
     * more than once in the profile gets one item per usage.
     *
     * @param result the loadtest result containing the profile and metric sets
     * @return list of progress items for all profile entries with a testcase
     */
    public static List<TestcaseProgressItem> collect(LoadtestResult result)
    {
        List<TestcaseProgressItem> items = new ArrayList<>();

        // Missing inputs give an empty list, never null.
        if (result == null || result.getDefinition() == null ||
            result.getDefinition().getTestSummaryDefinition() == null)
        {
            return items;
        }

        // Get profile entry definitions from result
        List<ProfileEntryMetricSetDefinition> profileDefs =
            result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions();

        if (profileDefs == null)
        {
            return items;
        }

        // Create one item per profile entry definition
        for (ProfileEntryMetricSetDefinition profileDef : profileDefs)
        {
            LoadProfileEntry profileEntry = profileDef.getProfileEntry();
            if (profileEntry == null)
            {
                continue;
            }

            ITestcase testcase = profileEntry.getITestcase();
            if (testcase == null)
            {
                continue;
            }

            // Extract configuration
            String testcaseName = testcase.getName();
            int maxRepeats = profileEntry.getMaximumRepeats();
            // A maximum of zero or less means no fixed count and is stored as null, which also
            // keeps the item from becoming FIXED.
            Integer configuredIterations = maxRepeats > 0 ? maxRepeats : null;

            // Determine iteration type based on testcase type
            IterationType iterationType;
            // Only HTTP testcases can be FIXED or DURATION. Browser testcases and any other
            // testcase type get NOT_APPLICABLE whatever their repeat count.
            if (testcase instanceof BrowserTestcase)
            {
                iterationType = IterationType.NOT_APPLICABLE;
            }
            else if (testcase instanceof HTTPTestCase)
            {
                if (configuredIterations != null && configuredIterations > 0)
                {
                    iterationType = IterationType.FIXED;
                }
                else
                {
                    iterationType = IterationType.DURATION;
                }
            }
            else
            {
                iterationType = IterationType.NOT_APPLICABLE;
            }

            // Find the TOTAL_COMPLETIONS metric index within this metric set
            int totalCompletionsIndex = profileDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_COMPLETIONS);

            // Create item with metric set ID from definition
            TestcaseProgressItem item = new TestcaseProgressItem(
                testcaseName,
                configuredIterations,
                iterationType,
                profileDef.getSetId(),
                totalCompletionsIndex
            );

            // Initialize with current values
            updateItemFromResult(item, result);

            items.add(item);
        }

        return items;
    }

    /**
     * Updates a TestcaseProgressItem with current metric values from LoadtestResult.
     *
     * @param item the item to update
     * @param result the current loadtest result
     */
    public static void updateItemFromResult(TestcaseProgressItem item, LoadtestResult result)
    {
        // A missing map, metric set or sample each leave the item's current count unchanged.
        if (result == null || result.getMetricSetMap() == null)
        {
            return;
        }

        // Get metric set for this testcase
        IMetricSet metricSet = result.getMetricSetMap().getSet(item.getMetricSetId());
        if (metricSet == null)
        {
            return;
        }

        // Get last sample
        ISample lastSample = metricSet.getLastSample();
        if (lastSample == null)
        {
            return;
        }

        updateItemFromSample(item, lastSample, result);
    }

    /**
     * Updates a TestcaseProgressItem from a metric sample.
     *
     * @param item the item to update
     * @param sample the metric sample with current values
     * @param result the loadtest result
     */
    public static void updateItemFromSample(TestcaseProgressItem item,
                                           ISample sample, LoadtestResult result)
    {
        if (sample == null || item._total_completions_index < 0)
        {
            return;
        }

        // Extract total completions
        Object completionsValue = sample.getMetric(item._total_completions_index);
        // Null or non-numeric values keep the previous count. Any Number is narrowed to long, so
        // fractional values are truncated.
        if (completionsValue instanceof Number)
        {
            item.setTotalCompletions(((Number) completionsValue).longValue());
        }
    }
}
