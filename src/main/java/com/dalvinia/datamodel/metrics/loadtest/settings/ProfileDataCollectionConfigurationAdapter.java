/*
 * Presents one load profile's collection settings through the common interface. The period and
 * error limits live on the profile itself, while the metric switches and the warning limit live in
 * the profile's metric collection configuration. Every change to that configuration is followed by
 * handing it back to the profile through the profile's setter.
 */
package com.dalvinia.datamodel.metrics.loadtest.settings;

import com.dalvinia.datamodel.metrics.loadtest.MetricCollectionConfiguration;
import com.dalvinia.util.Duration;
import com.webperfcenter.trainer.model.LoadProfile;

/**
 * The data collection settings of one load profile: the sample period and error limits are the
 * profile's own, the metric choices are in its metric collection configuration.
 */
public class ProfileDataCollectionConfigurationAdapter implements DataCollectionConfiguration
{
	public ProfileDataCollectionConfigurationAdapter(LoadProfile profile)
	{
		_profile = profile;
	}

	public MetricCollectionConfiguration getMetrics()
	{
		// A profile without a configuration gets a new one attached, so even the getters below can
		// change the profile.
		MetricCollectionConfiguration metrics = _profile.getMetricCollectionConfig();
		if (metrics == null)
		{
			metrics = new MetricCollectionConfiguration();
			_profile.setMetricCollectionConfig(metrics);
		}
		return metrics;
	}

	/**
	 * Hands the changed metric configuration back to the profile.
	 */
	public void metricsChanged()
	{
		// Sets the same configuration object again, leaving any reaction to the change to the
		// profile's setter.
		_profile.setMetricCollectionConfig(getMetrics());
	}

	public Duration getSampleCollectionPeriod()
	{
		return new Duration(_profile.getSamplePeriod(), Duration.Unit.MILLISECONDS);
	}

	public void setSampleCollectionPeriod(Duration period)
	{
		// The duration is passed through whole, while the getter above always reads the profile's
		// period back as milliseconds.
		_profile.setSamplePeriod(period);
	}

	public boolean isAllTransactionMetricsEnabled()
	{
		return getMetrics().isAllTransactionMetricsEnabled();
	}

	public void setAllTransactionMetricsEnabled(boolean enabled)
	{
		getMetrics().setAllTransactionMetricsEnabled(enabled);
		metricsChanged();
	}

	public boolean isDetailedPageDurationsEnabled()
	{
		return getMetrics().isDetailedPageDurationsEnabled();
	}

	public void setDetailedPageDurationsEnabled(boolean enabled)
	{
		getMetrics().setDetailedPageDurationsEnabled(enabled);
		metricsChanged();
	}

	public int getErrorDescriptionRecordingLimit()
	{
		return _profile.getMaxRecordedErrors();
	}

	public void setErrorDescriptionRecordingLimit(int limit)
	{
		_profile.setMax_recorded_errors(limit);
	}

	public int getErrorPageRecordingLimit()
	{
		return _profile.getMaxRecordedErrorPages();
	}

	public void setErrorPageRecordingLimit(int limit)
	{
		_profile.setMax_recorded_error_pages(limit);
	}

	public int getWarningDescriptionRecordingLimit()
	{
		// Unlike the error limits, the warning limit lives in the metric configuration, so its
		// setter goes through metricsChanged.
		return getMetrics().getWarningDescriptionRecordingLimit();
	}

	public void setWarningDescriptionRecordingLimit(int limit)
	{
		getMetrics().setWarningDescriptionRecordingLimit(limit);
		metricsChanged();
	}

	private final LoadProfile _profile;
}
