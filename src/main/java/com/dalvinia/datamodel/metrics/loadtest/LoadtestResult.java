/*
 * Holds one load test run. The constructor gives the run a name that differs from the repository's
 * other results, a random test id and a start time, builds the metric set definitions from the
 * profile, and then prepares the sample map for the summary set. Samples accumulate in the
 * MetricSetMap, while errors and exclusion rules accumulate in plain lists. Queries such as
 * getMaxUsers and getPageFailureCountAfterExclusions read the summary set's samples by the
 * metric's column index. Lookups by set id go through LoadtestResultDefinition. Until setComplete
 * is called, the stop time and the duration follow the clock.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.NameUtils;
import com.dalvinia.util.ResourceMetadata;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.webperfcenter.trainer.model.ErrorExclusionRule;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.util.Error;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The result of one load test run of a load profile: its metric set definitions and samples, the
 * errors recorded, the error exclusion rules and report settings the user set, and the portal upload
 * state. It is stored in the repository with the profile it ran.
 */
public class LoadtestResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A result of the profile named apart from the repository's other results.
	 */
	public LoadtestResult(LoadProfile profile, Repository repository, MetricCollectionConfiguration collection_config)
	{
		_profile = profile;
		_name = profile.getName();
		// A null repository skips the renaming step, so the result keeps the profile's name
		// unchanged.
		if (repository != null)
		{
			List<String> names = new ArrayList<String>();
			for (LoadtestResult result : repository.getTestResultList())
				names.add(result.getName());
			_name = NameUtils.getItemName(_name, names);
		}
		_test_id = UUID.randomUUID();
		_start_time = System.currentTimeMillis();
		// The definition's constructor has already created the summary, engine and server sets;
		// this call adds the entry, page and transaction sets below the summary before the map is
		// prepared.
		_definition.addProfileEntries(profile, collection_config);
		_metric_set_map.prepareSets(_definition.getTestSummaryDefinition());
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public UUID getTestId()
	{
		return _test_id;
	}

	/**
	 * The profile this result was run from.
	 */
	public LoadProfile getParentProfile()
	{
		return _profile;
	}

	/**
	 * The profile as it was run.
	 */
	public LoadProfile getLoadProfile()
	{
		return _profile;
	}

	public LoadtestResultDefinition getDefinition()
	{
		return _definition;
	}

	public MetricSetMap getMetricSetMap()
	{
		return _metric_set_map;
	}

	public synchronized ResourceMetadata getMetadata()
	{
		// The metadata is created lazily under the object's lock, so concurrent first callers all
		// get the same instance.
		if (_metadata == null)
			_metadata = new ResourceMetadata();
		return _metadata;
	}

	/**
	 * Start of the test, in milliseconds since 1970.
	 */
	public long getStartTime()
	{
		return _start_time;
	}

	/**
	 * End of the test in milliseconds since 1970; while it runs, the present time.
	 */
	public long getStopTime()
	{
		// Before completion _stop_time has not been set, so the clock stands in for it; a test
		// started at 1000 and read at 4000 gives a duration of 3000.
		return _complete ? _stop_time : System.currentTimeMillis();
	}

	/**
	 * The test's length in milliseconds so far.
	 */
	public long getDuration()
	{
		return getStopTime() - _start_time;
	}

	public boolean isComplete()
	{
		return _complete;
	}

	/**
	 * Marks the test ended at the given time.
	 */
	public void setComplete(long stop_time)
	{
		_stop_time = stop_time;
		_complete = true;
	}

	/**
	 * The number of samples of the test summary.
	 */
	public int getNumberSamples()
	{
		// Returns zero when the summary set has not been prepared in the map.
		IMetricSet summary = _metric_set_map.getSet(_definition.getTestSummaryDefinition().getSetId());
		return summary == null ? 0 : summary.getNumberSamples();
	}

	/**
	 * The highest user count of the test summary samples.
	 */
	public int getMaxUsers()
	{
		// Returns zero when no summary sample holds a numeric user count.
		return (int) maxOfSummary(PredefinedMetricDefinition.TOTAL_USERS);
	}

	private long maxOfSummary(PredefinedMetricDefinition metric)
	{
		TestSummaryMetricDefinition summary_def = _definition.getTestSummaryDefinition();
		int index = summary_def.findDefinitionIndex(metric);
		IMetricSet summary = _metric_set_map.getSet(summary_def.getSetId());
		// Starting at zero means negative values never win, and a missing metric column, a missing
		// set or an empty set all yield 0.
		long max = 0;
		if (index < 0 || summary == null)
			return max;
		// The loop runs over a copy, so it does not depend on later changes to the list returned
		// by getSampleList.
		for (ISample sample : new ArrayList<ISample>(summary.getSampleList()))
		{
			Object value = sample.getMetric(index);
			// Values that are missing or not numeric are skipped.
			if (value instanceof Number)
				max = Math.max(max, ((Number) value).longValue());
		}
		return max;
	}

	public List<Error> getErrors()
	{
		return _errors;
	}

	public void addError(Error error)
	{
		_errors.add(error);
	}

	/**
	 * True when an error other than a warning was recorded.
	 */
	public boolean hasSeriousError()
	{
		// One non-warning error is enough to return true; an empty list gives false.
		for (Error error : new ArrayList<Error>(_errors))
			if (!error.isWarningOnly())
				return true;
		return false;
	}

	public List<ErrorExclusionRule> getErrorExclusionRules()
	{
		return _exclusion_rules;
	}

	public void addErrorExclusionRule(ErrorExclusionRule rule)
	{
		_exclusion_rules.add(rule);
	}

	public void removeErrorExclusionRule(ErrorExclusionRule rule)
	{
		_exclusion_rules.remove(rule);
	}

	/**
	 * True when an enabled exclusion rule matches the error.
	 */
	public boolean isErrorExcluded(Error error)
	{
		// A disabled rule never excludes an error, even when it matches.
		for (ErrorExclusionRule rule : new ArrayList<ErrorExclusionRule>(_exclusion_rules))
			if (rule.isEnabled() && rule.matches(error))
				return true;
		return false;
	}

	/**
	 * The failed pages of the test less the page errors that exclusion rules exclude: the summary's
	 * failed page count where it was collected, otherwise the page errors recorded.
	 */
	public int getPageFailureCountAfterExclusions()
	{
		int failed = 0;
		int excluded = 0;
		for (Error error : new ArrayList<Error>(_errors))
		{
			// Only PlaybackError instances count as page errors; other errors are neither counted
			// nor checked for exclusion.
			if (!(error instanceof PlaybackError))
				continue;
			failed++;
			if (isErrorExcluded(error))
				excluded++;
		}
		// When the summary collects failed pages and has samples, the peak failed-page count
		// replaces the error count, and the exclusions counted above are still subtracted from it.
		if (_definition.getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.TOTAL_PAGES_FAILED) >= 0 && getNumberSamples() > 0)
			failed = (int) maxOfSummary(PredefinedMetricDefinition.TOTAL_PAGES_FAILED);
		// The result is clamped at zero: 3 failed pages from the summary with 5 excluded errors
		// gives 0, not -2.
		return Math.max(0, failed - excluded);
	}

	/**
	 * The transaction of a transaction metric set, or null.
	 */
	public HttpTransaction findTransaction(int set_id)
	{
		MetricSetDefinition definition = _definition.findDefinition(set_id);
		// An unknown id, or a set of any other kind, gives null.
		return definition instanceof TransactionMetricSetDefinition ? ((TransactionMetricSetDefinition) definition).getTransaction() : null;
	}

	/**
	 * The HTTP testcase of the profile entry that the metric set (an entry, page or transaction set)
	 * belongs to, or null.
	 */
	public HTTPTestCase getTestcase(int set_id)
	{
		MetricSetDefinition definition = _definition.findDefinition(set_id);
		// Walks upward through findDefinitionParent until a profile entry set is found or no
		// parent remains.
		while (definition != null && !(definition instanceof ProfileEntryMetricSetDefinition))
			definition = _definition.findDefinitionParent(definition);
		if (definition == null || ((ProfileEntryMetricSetDefinition) definition).getProfileEntry() == null)
			return null;
		ITestcase testcase = ((ProfileEntryMetricSetDefinition) definition).getProfileEntry().getITestcase();
		// Any ITestcase that is not an HTTPTestCase gives null.
		return testcase instanceof HTTPTestCase ? (HTTPTestCase) testcase : null;
	}

	/**
	 * The engine whose metric set has the id, or null.
	 */
	public EngineMetricSetDefinition findEngine(int set_id)
	{
		// Only the engines definition is searched, not the whole result.
		MetricSetDefinition definition = _definition.getEngineDefinition().findDefinition(set_id);
		return definition instanceof EngineMetricSetDefinition ? (EngineMetricSetDefinition) definition : null;
	}

	/**
	 * The report settings of this result; the defaults until the user changes them.
	 */
	public synchronized LoadtestAnalysisSettings getAnalysisSettings()
	{
		// The defaults are copied on first use, so later changes to this result's settings do not
		// touch the object read from the stored defaults.
		if (_analysis_settings == null)
			_analysis_settings = new LoadtestAnalysisSettings(LoadtestAnalysisSettings.getDefaultSettings());
		return _analysis_settings;
	}

	public synchronized void setAnalysisSettings(LoadtestAnalysisSettings settings)
	{
		_analysis_settings = settings;
	}

	public String getS3Url()
	{
		return _s3_url;
	}

	public void setS3Url(String url)
	{
		_s3_url = url;
	}

	public boolean isUploadedToPortal()
	{
		return _uploaded_to_portal;
	}

	public void setUploadedToPortal(boolean uploaded)
	{
		_uploaded_to_portal = uploaded;
	}

	/**
	 * The saved AI report of this result, or null.
	 */
	public byte[] getAiReportBytes()
	{
		return _ai_report;
	}

	public void setAiReportBytes(byte[] report)
	{
		_ai_report = report;
	}

	public String toString()
	{
		return _name;
	}

	private String _name;
	private final UUID _test_id;
	private final LoadProfile _profile;
	private final LoadtestResultDefinition _definition = new LoadtestResultDefinition();
	private final MetricSetMap _metric_set_map = new MetricSetMap();
	private ResourceMetadata _metadata;
	/**
	 * Milliseconds since 1970, set in the constructor.
	 */
	private long _start_time;
	/**
	 * Holds a meaningful value only once _complete is true.
	 */
	private long _stop_time;
	private boolean _complete;
	/**
	 * These lists have no locking; the methods that scan them iterate over copies.
	 */
	private final List<Error> _errors = new ArrayList<Error>();
	private final List<ErrorExclusionRule> _exclusion_rules = new ArrayList<ErrorExclusionRule>();
	private LoadtestAnalysisSettings _analysis_settings;
	private String _s3_url;
	private boolean _uploaded_to_portal;
	private byte[] _ai_report;
}
