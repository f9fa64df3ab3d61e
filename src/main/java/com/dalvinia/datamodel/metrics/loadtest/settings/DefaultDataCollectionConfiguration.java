/*
 * Keeps the default collection settings in a small serializable holder. The holder is read from
 * the settings file once, when the object is built, and written back whole after every setter.
 * When nothing usable is stored, the holder's field initializers give the starting values.
 */
package com.dalvinia.datamodel.metrics.loadtest.settings;

import com.dalvinia.datamodel.SettingsFile;
import com.dalvinia.util.Duration;
import com.webperfcenter.util.Debug;

import java.io.IOException;
import java.io.Serializable;

/**
 * The data collection settings new load profiles start with. Each change is stored at once.
 */
public class DefaultDataCollectionConfiguration implements DataCollectionConfiguration
{
	private static final SettingsFile STORE = new SettingsFile("DefaultDataCollectionConfiguration");

	public DefaultDataCollectionConfiguration()
	{
		Object stored = STORE.read();
		// Missing or unrecognised stored data yields fresh values: a 10000 ms period, both metric
		// switches off, and limits of 1000 error descriptions, 100 error pages and 1000 warning
		// descriptions.
		_values = stored instanceof Values ? (Values) stored : new Values();
	}

	public Duration getSampleCollectionPeriod()
	{
		return new Duration(_values._sample_period_ms, Duration.Unit.MILLISECONDS);
	}

	public void setSampleCollectionPeriod(Duration period)
	{
		_values._sample_period_ms = period.toMilliSeconds();
		store();
	}

	public boolean isAllTransactionMetricsEnabled()
	{
		return _values._all_transaction_metrics;
	}

	public void setAllTransactionMetricsEnabled(boolean enabled)
	{
		_values._all_transaction_metrics = enabled;
		store();
	}

	public boolean isDetailedPageDurationsEnabled()
	{
		return _values._detailed_page_durations;
	}

	public void setDetailedPageDurationsEnabled(boolean enabled)
	{
		_values._detailed_page_durations = enabled;
		store();
	}

	public int getErrorDescriptionRecordingLimit()
	{
		return _values._error_descriptions;
	}

	public void setErrorDescriptionRecordingLimit(int limit)
	{
		_values._error_descriptions = limit;
		store();
	}

	public int getErrorPageRecordingLimit()
	{
		return _values._error_pages;
	}

	public void setErrorPageRecordingLimit(int limit)
	{
		_values._error_pages = limit;
		store();
	}

	public int getWarningDescriptionRecordingLimit()
	{
		return _values._warning_descriptions;
	}

	public void setWarningDescriptionRecordingLimit(int limit)
	{
		_values._warning_descriptions = limit;
		store();
	}

	/**
	 * Writes all values at once. A failure is only logged, so the change stays in this object's
	 * memory but is not on disk.
	 */
	private void store()
	{
		try
		{
			STORE.write(_values);
		}
		catch (IOException e)
		{
			Debug.log.out("DefaultDataCollectionConfiguration.store() - unable to store the defaults", e);
		}
	}

	/**
	 * Only this holder is written to the file; the outer object just wraps it and adds the storing
	 * behaviour.
	 */
	private static class Values implements Serializable
	{
		private static final long serialVersionUID = 1L;

		long _sample_period_ms = 10000L;
		boolean _all_transaction_metrics;
		boolean _detailed_page_durations;
		int _error_descriptions = 1000;
		int _error_pages = 100;
		int _warning_descriptions = 1000;
	}

	private final Values _values;
}
