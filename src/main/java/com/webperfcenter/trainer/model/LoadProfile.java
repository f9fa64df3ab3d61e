/*
 * Holds everything a load test run needs and lets it be copied in two ways. The entries live in an
 * ordered list that validation and duration estimates walk. The test plan supplies the user curve,
 * which getEstimatedMaxUsers simulates and getEngineRecommendation turns into an engine count. The
 * duration configuration is asked for the test length with this profile passed in. clone shares
 * the entries and settings objects, while deepClone copies them by serialization and then points
 * each entry back at the testcase this profile uses.
 */
package com.webperfcenter.trainer.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dalvinia.datamodel.metrics.loadtest.MetricCollectionConfiguration;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.report.baseline2.BaselineAnalysisSettings;
import com.dalvinia.util.Duration;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.ResourceMetadata;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfiguration;
import com.webperfcenter.trainer.model.testplan.ISteppedTestPlanFactory;
import com.webperfcenter.trainer.model.testplan.TestPlanSimulator;
import com.webperfcenter.trainer.model.testplan.factories.LegacyTestPlan;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.iNamed;

/**
 * A load test configuration: the testcases (entries), the test plan of virtual users, when the
 * test ends, the engines, what data is collected and the report settings. Saved inside the
 * repository file.
 */
public class LoadProfile implements iNamed, Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	public LoadProfile(String name) {
		_name = name;
	}

	public static String getDefaultName() {
		return TextFactory.getText("LoadProfile.default_name");
	}

	@Override
	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}

	/**
	 * The metadata is created on first read, so a profile saved without it gains one then; the
	 * same instance is returned afterwards.
	 */
	public ResourceMetadata getMetadata() {
		if (_metadata == null)
			_metadata = new ResourceMetadata();
		return _metadata;
	}

	/** A copy with its own entries and settings (the testcases themselves are shared). */
	public Object deepClone() throws CloneNotSupportedException {
		try {
			// This is a round trip through serialization: everything reachable from the profile,
			// testcases included, is written out and read back as new objects.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(this);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				LoadProfile copy = (LoadProfile) in.readObject();
				// Each copied entry is replaced by one that withTestcase builds from this
				// profile's testcase at the same index. The copy thus keeps the serialized
				// settings but points at the same testcase objects. For example, entry 2 of the
				// copy keeps its repeats and think time, but its testcase is the very object held
				// by entry 2 here.
				for (int i = 0; i < _entries.size(); i++)
					copy._entries.set(i, copy._entries.get(i).withTestcase(_entries.get(i).getITestcase()));
				return copy;
			}
		} catch (IOException | ClassNotFoundException e) {
			// Serialization and class-loading failures are both reported as
			// CloneNotSupportedException, with the underlying exception as its cause, so callers
			// handle a single exception type.
			CloneNotSupportedException failure = new CloneNotSupportedException("load profile " + _name + " cannot be copied: " + e);
			failure.initCause(e);
			throw failure;
		}
	}

	/** A copy with its own entry list and report settings; entries, plan and settings are shared. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies fields by reference. Only the entry list and the report map are
		// replaced, so adding or removing entries in the copy leaves this profile untouched, while
		// changing an entry object affects both.
		LoadProfile copy = (LoadProfile) super.clone();
		copy._entries = new ArrayList<LoadProfileEntry>(_entries);
		copy._report_settings = new HashMap<String, PropertyMap>(_report_settings);
		return copy;
	}

	// ====== entries

	public List<LoadProfileEntry> getEntries() {
		// This returns the live list, not a copy, so changes made through it alter the profile.
		return _entries;
	}

	public int getNumberEntries() {
		return _entries.size();
	}

	public void add(LoadProfileEntry entry) {
		_entries.add(entry);
	}

	/**
	 * The loop stops at the first browser testcase. An empty profile gives false both here and in
	 * includesHTTPTestcases.
	 */
	public boolean includesBrowserTestcases() {
		for (LoadProfileEntry entry : _entries)
			if (entry.getITestcase() instanceof BrowserTestcase)
				return true;
		return false;
	}

	public boolean includesHTTPTestcases() {
		for (LoadProfileEntry entry : _entries)
			if (entry.getITestcase() instanceof HTTPTestCase)
				return true;
		return false;
	}

	// ====== virtual users and duration

	public ISteppedTestPlanFactory getTestPlan() {
		return _test_plan;
	}

	public void setTestPlan(ISteppedTestPlanFactory plan) {
		_test_plan = plan;
	}

	public VUProfile getVUProfile() {
		return _vu_profile;
	}

	/**
	 * A step profile becomes the test plan, of the present plan's length: its start users, its
	 * increase users every increase period while the increase is on, its limit while the limit is on.
	 */
	public void setVUProfile(VUProfile profile) {
		// The profile is stored whatever its type, but only a step profile rewrites the test plan;
		// other types leave the present plan in place.
		_vu_profile = profile;
		if (profile instanceof VUProfileStep) {
			VUProfileStep step = (VUProfileStep) profile;
			LegacyTestPlan plan = new LegacyTestPlan();
			// This reads the current plan's duration hint, so a null plan here would throw. The
			// field starts with a LegacyTestPlan, so a new profile has one.
			plan.setLoadtestMilliseconds(_test_plan.getTotalDurationHint().toMilliSeconds());
			plan.setInitialVUs(step.getStartUsers());
			// An increase or limit that is switched off is written as 0. For example, start 10,
			// increase off and limit on at 50 gives initial 10, ramp 0 and maximum 50. The saved
			// values stay in the step profile.
			plan.setRampVUs(step.getIncreaseActive() ? step.getSavedIncreaseUsers() : 0);
			plan.setRampMilliseconds(step.getIncreasePeriod().toMilliSeconds());
			plan.setMaximumVUs(step.getLimitActive() ? step.getSavedLimitUsers() : 0);
			_test_plan = plan;
		}
	}

	public TestDurationConfiguration getTestDurationConfiguration() {
		return _duration;
	}

	public void setTestDurationConfiguration(TestDurationConfiguration duration) {
		_duration = duration;
	}

	/** The peak of virtual users of the test plan. */
	public long getEstimatedMaxUsers() {
		// A new simulator is built on each call, so the value follows the plan as it stands at
		// that moment.
		return new TestPlanSimulator(_test_plan).getMaxUsers();
	}

	/** The expected length of the test in milliseconds. */
	public long getTotalDuration() {
		// The duration configuration receives this profile so it can read the entries, as the
		// run-to-completion estimate does.
		return _duration.getEstimatedDuration(this).toMilliSeconds();
	}

	public long estimateTotalDuration() {
		return getTotalDuration();
	}

	/**
	 * The engines the simulated test needs: one per USERS_PER_ENGINE virtual users, or per
	 * BROWSERS_PER_ENGINE when real browsers run.
	 */
	public int getEngineRecommendation(TestPlanSimulator simulator) {
		long per_engine = includesBrowserTestcases() ? BROWSERS_PER_ENGINE : USERS_PER_ENGINE;
		// This is a ceiling division with a floor of one. 1201 users at 500 per engine give (1201
		// + 499) / 500 = 3. 25 browsers at 10 per engine give 3. A peak of 0 still gives 1.
		return (int) Math.max(1, (simulator.getMaxUsers() + per_engine - 1) / per_engine);
	}

	// ====== engines

	public EngineAssignmentConfiguration getEngineAssignmentConfiguration() {
		return _engines;
	}

	public void setEngineAssignmentConfiguration(EngineAssignmentConfiguration engines) {
		_engines = engines;
	}

	public BrowserSpecification getDefaultBrowserSpec() {
		return _default_browser;
	}

	public void setDefaultBrowserSpec(BrowserSpecification spec) {
		_default_browser = spec;
	}

	// ====== data collection

	/** Milliseconds between two samples of the measurements. */
	public long getSamplePeriod() {
		return _sample_period;
	}

	public void setSamplePeriod(Duration period) {
		// The period is stored as milliseconds; the Duration object itself is not kept.
		_sample_period = period.toMilliSeconds();
	}

	public int getMaxRecordedErrors() {
		return _max_recorded_errors;
	}

	public void setMax_recorded_errors(int errors) {
		_max_recorded_errors = errors;
	}

	public int getMaxRecordedErrorPages() {
		return _max_recorded_error_pages;
	}

	public void setMax_recorded_error_pages(int pages) {
		_max_recorded_error_pages = pages;
	}

	public MetricCollectionConfiguration getMetricCollectionConfig() {
		return _metric_collection;
	}

	public void setMetricCollectionConfig(MetricCollectionConfiguration config) {
		_metric_collection = config;
	}

	// ====== reports

	public BaselineAnalysisSettings getAnalysisSettings() {
		return _analysis_settings;
	}

	public void setAnalysisSettings(BaselineAnalysisSettings settings) {
		_analysis_settings = settings;
	}

	/** The settings a report view saved under its id, or null. */
	public PropertyMap getReportSettings(String id) {
		// This returns null both for an id that was never saved and for one saved with null
		// settings.
		return _report_settings.get(id);
	}

	public void setReportSettings(String id, PropertyMap settings) {
		_report_settings.put(id, settings);
	}

	/**
	 * Engine sizing used by getEngineRecommendation; profiles with browser testcases use the
	 * smaller figure.
	 */
	private static final long USERS_PER_ENGINE = 500;
	private static final long BROWSERS_PER_ENGINE = 10;
	/**
	 * Ten seconds between samples unless a period is set.
	 */
	private static final long DEFAULT_SAMPLE_PERIOD = 10000L;
	private static final int DEFAULT_MAX_RECORDED_ERRORS = 1000;
	private static final int DEFAULT_MAX_RECORDED_ERROR_PAGES = 100;

	private String _name;
	private ResourceMetadata _metadata;
	/**
	 * The order is kept, and deepClone matches copied and existing entries by index.
	 */
	private List<LoadProfileEntry> _entries = new ArrayList<LoadProfileEntry>();
	/**
	 * These defaults let setVUProfile, getEstimatedMaxUsers and getTotalDuration work on a fresh
	 * profile without any setup.
	 */
	private ISteppedTestPlanFactory _test_plan = new LegacyTestPlan();
	private VUProfile _vu_profile = new VUProfileStep();
	private TestDurationConfiguration _duration = new FixedDurationConfiguration();
	private EngineAssignmentConfiguration _engines = new EngineAssignmentConfiguration();
	/**
	 * There is no default, so the browser specification is null until set; the analysis settings
	 * below behave the same way.
	 */
	private BrowserSpecification _default_browser;
	private long _sample_period = DEFAULT_SAMPLE_PERIOD;
	private int _max_recorded_errors = DEFAULT_MAX_RECORDED_ERRORS;
	private int _max_recorded_error_pages = DEFAULT_MAX_RECORDED_ERROR_PAGES;
	private MetricCollectionConfiguration _metric_collection = new MetricCollectionConfiguration();
	private BaselineAnalysisSettings _analysis_settings;
	/**
	 * Keyed by report view id. clone gives the copy its own map, but the PropertyMap values are
	 * shared.
	 */
	private Map<String, PropertyMap> _report_settings = new HashMap<String, PropertyMap>();
}
