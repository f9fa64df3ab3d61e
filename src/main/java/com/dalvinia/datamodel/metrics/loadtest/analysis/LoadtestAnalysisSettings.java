/*
 * Holds the report's analysis switches, error display limits, chart size, logo path and two
 * integer lists, with defaults set by the field initializers. The stored defaults live in a
 * SettingsFile: getDefaultSettings reads it and falls back to a fresh instance, and save writes a
 * copy of this object. Each result keeps its own copy, made with the copy constructor. The
 * Dimension and list fields are copied on every get, set and copy, so no two instances share a
 * mutable object.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.SettingsFile;
import com.webperfcenter.util.Debug;

import java.awt.Dimension;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * What the load test report analyses and how it shows it. A result holds its own copy; the
 * defaults are stored for new results.
 */
public class LoadtestAnalysisSettings implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final SettingsFile DEFAULTS = new SettingsFile("LoadtestAnalysisSettings");

	/**
	 * Fixed list of available percentages; setDetailedDurationPercentages does not check its
	 * argument against it.
	 */
	public static final int[] AVAILABLE_DETAILED_PERCENTAGES = { 50, 75, 80, 85, 90, 95, 98, 99 };
	/**
	 * setStandardDeviationFactors likewise accepts factors outside this list.
	 */
	public static final int[] AVAILABLE_STDDEV_FACTORS = { 1, 2, 3 };

	public LoadtestAnalysisSettings()
	{
	}

	/**
	 * Copies every field one by one. A field added to the class must also be copied here;
	 * otherwise copies made for results and by save quietly fall back to that field's initializer
	 * value.
	 */
	public LoadtestAnalysisSettings(LoadtestAnalysisSettings other)
	{
		_analyze_by_time = other._analyze_by_time;
		_analyze_by_users = other._analyze_by_users;
		_ignore_rampdown_in_user_analysis = other._ignore_rampdown_in_user_analysis;
		_avg_duration = other._avg_duration;
		_max_duration = other._max_duration;
		_avg_wait = other._avg_wait;
		_avg_plus_stddev = other._avg_plus_stddev;
		_percentage_duration = other._percentage_duration;
		_summary_failure = other._summary_failure;
		_page_failure = other._page_failure;
		_transaction_failure = other._transaction_failure;
		_hide_duplicate_errors = other._hide_duplicate_errors;
		_limit_displayed_errors = other._limit_displayed_errors;
		_limit_error_display = other._limit_error_display;
		_chart_size = new Dimension(other._chart_size);
		_custom_logo_path = other._custom_logo_path;
		_stddev_factors = new ArrayList<Integer>(other._stddev_factors);
		_detailed_percentages = new ArrayList<Integer>(other._detailed_percentages);
	}

	/**
	 * A copy of the stored defaults; the built-in defaults when none are stored.
	 */
	public static LoadtestAnalysisSettings getDefaultSettings()
	{
		// When the read gives null or an object of another type, the instanceof check fails and
		// the built-in defaults are used.
		Object stored = DEFAULTS.read();
		return stored instanceof LoadtestAnalysisSettings ? (LoadtestAnalysisSettings) stored : new LoadtestAnalysisSettings();
	}

	public static void saveAsDefault(LoadtestAnalysisSettings settings)
	{
		try
		{
			// Failures are logged and swallowed, so callers cannot tell whether the defaults were
			// stored; call save directly to receive the IOException.
			settings.save();
		}
		catch (IOException e)
		{
			Debug.log.out("LoadtestAnalysisSettings.saveAsDefault() - unable to store the defaults", e);
		}
	}

	/**
	 * Stores these settings as the defaults.
	 */
	public void save() throws IOException
	{
		// A copy is written, so later changes to this instance do not alter the object handed to
		// the settings file.
		DEFAULTS.write(new LoadtestAnalysisSettings(this));
	}

	public boolean isAnalyzeByTimeEnabled()
	{
		return _analyze_by_time;
	}

	public void setAnalyzeByTimeEnabled(boolean enabled)
	{
		_analyze_by_time = enabled;
	}

	public boolean isAnalyzeByUsersEnabled()
	{
		return _analyze_by_users;
	}

	public void setAnalyzeByUsersEnabled(boolean enabled)
	{
		_analyze_by_users = enabled;
	}

	public boolean isIgnoreRampdownInUserAnalysisEnabled()
	{
		return _ignore_rampdown_in_user_analysis;
	}

	public void setIgnoreRampdownInUserAnalysisEnabled(boolean enabled)
	{
		_ignore_rampdown_in_user_analysis = enabled;
	}

	public boolean isAvgDurationAnalysisEnabled()
	{
		return _avg_duration;
	}

	public void setAvgDurationAnalysisEnabled(boolean enabled)
	{
		_avg_duration = enabled;
	}

	public boolean isMaxDurationAnalysisEnabled()
	{
		return _max_duration;
	}

	public void setMaxDurationAnalysisEnabled(boolean enabled)
	{
		_max_duration = enabled;
	}

	public boolean isAvgWaitAnalysisEnabled()
	{
		return _avg_wait;
	}

	public void setAvgWaitAnalysisEnabled(boolean enabled)
	{
		_avg_wait = enabled;
	}

	public boolean isAvgPlusStdDevAnalysisEnabled()
	{
		return _avg_plus_stddev;
	}

	public void setAvgPlusStdDevAnalysisEnabled(boolean enabled)
	{
		_avg_plus_stddev = enabled;
	}

	public boolean isPercentageDurationAnalysisEnabled()
	{
		return _percentage_duration;
	}

	public void setPercentageDurationAnalysisEnabled(boolean enabled)
	{
		_percentage_duration = enabled;
	}

	public boolean isSummaryLevelPageFailureAnalysisEnabled()
	{
		return _summary_failure;
	}

	public void setSummaryLevelPageFailureAnalysisEnabled(boolean enabled)
	{
		_summary_failure = enabled;
	}

	public boolean isPageLevelFailureAnalysisEnabled()
	{
		return _page_failure;
	}

	public void setPageLevelFailureAnalysisEnabled(boolean enabled)
	{
		_page_failure = enabled;
	}

	public boolean isTransactionLevelFailureAnalysisEnabled()
	{
		return _transaction_failure;
	}

	public void setTransactionLevelFailureAnalysisEnabled(boolean enabled)
	{
		_transaction_failure = enabled;
	}

	public boolean isHideDuplicateErrors()
	{
		return _hide_duplicate_errors;
	}

	public void setHideDuplicateErrors(boolean hide)
	{
		_hide_duplicate_errors = hide;
	}

	public boolean isLimitDisplayedErrors()
	{
		return _limit_displayed_errors;
	}

	public void setLimitDisplayedErrors(boolean limit)
	{
		_limit_displayed_errors = limit;
	}

	public int getLimitErrorDisplay()
	{
		return _limit_error_display;
	}

	public void setLimitErrorDisplay(int limit)
	{
		_limit_error_display = limit;
	}

	public Dimension getChartSize()
	{
		// Returns a copy, so changing it does not change these settings; call setChartSize to
		// change them.
		return new Dimension(_chart_size);
	}

	public void setChartSize(Dimension size)
	{
		_chart_size = new Dimension(size);
	}

	/**
	 * The logo file shown in the report, or null for the product's own.
	 */
	public String getCustomLogoPath()
	{
		return _custom_logo_path;
	}

	public void setCustomLogoPath(String path)
	{
		_custom_logo_path = path;
	}

	public ArrayList<Integer> getStandardDeviationFactors()
	{
		// Returns a copy; changes must go through setStandardDeviationFactors.
		return new ArrayList<Integer>(_stddev_factors);
	}

	public void setStandardDeviationFactors(ArrayList<Integer> factors)
	{
		// A null list throws NullPointerException from the ArrayList constructor, leaving the old
		// list in place.
		_stddev_factors = new ArrayList<Integer>(factors);
	}

	public ArrayList<Integer> getDetailedDurationPercentages()
	{
		return new ArrayList<Integer>(_detailed_percentages);
	}

	public void setDetailedDurationPercentages(ArrayList<Integer> percentages)
	{
		_detailed_percentages = new ArrayList<Integer>(percentages);
	}

	private boolean _analyze_by_time = true;
	private boolean _analyze_by_users = true;
	/**
	 * On by default, so LoadtestAnalysisFacade stops the user analysis at the first drop below the
	 * peak user count.
	 */
	private boolean _ignore_rampdown_in_user_analysis = true;
	private boolean _avg_duration = true;
	private boolean _max_duration = true;
	private boolean _avg_wait;
	private boolean _avg_plus_stddev;
	private boolean _percentage_duration;
	private boolean _summary_failure = true;
	private boolean _page_failure = true;
	private boolean _transaction_failure;
	private boolean _hide_duplicate_errors = true;
	private boolean _limit_displayed_errors = true;
	/**
	 * Works together with _limit_displayed_errors.
	 */
	private int _limit_error_display = 100;
	/**
	 * Defaults to 600 by 300.
	 */
	private Dimension _chart_size = new Dimension(600, 300);
	private String _custom_logo_path;
	/**
	 * The default factor list holds only 1, and the default percentages are 90 and 95.
	 */
	private ArrayList<Integer> _stddev_factors = new ArrayList<Integer>(Arrays.asList(1));
	private ArrayList<Integer> _detailed_percentages = new ArrayList<Integer>(Arrays.asList(90, 95));
}
