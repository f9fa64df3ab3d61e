/*
 * Serializable bundle of metric collection switches, all off by default, plus a warning
 * description limit that defaults to 1000. LoadtestResultDefinition reads
 * isAllTransactionMetricsEnabled to choose the transaction metric list and treats a null
 * configuration as all switches off.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import java.io.Serializable;

/**
 * Which metrics a load test collects (all, or the bandwidth metrics only; transaction metrics and
 * detailed page durations or not) and how many warning descriptions it keeps.
 */
public class MetricCollectionConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The configuration of a bandwidth test: bandwidth metrics only.
	 */
	public static MetricCollectionConfiguration createBandwidthTestCollectionConfiguration()
	{
		// Starts from the plain defaults and turns on only the bandwidth-only switch.
		MetricCollectionConfiguration config = new MetricCollectionConfiguration();
		config.setBandwidthMetricsOnly(true);
		return config;
	}

	public boolean isBandwidthMetricsOnly()
	{
		return _bandwidth_only;
	}

	public void setBandwidthMetricsOnly(boolean bandwidth_only)
	{
		_bandwidth_only = bandwidth_only;
	}

	public boolean isAllTransactionMetricsEnabled()
	{
		return _all_transaction_metrics;
	}

	public void setAllTransactionMetricsEnabled(boolean enabled)
	{
		_all_transaction_metrics = enabled;
	}

	public boolean isDetailedPageDurationsEnabled()
	{
		return _detailed_page_durations;
	}

	public void setDetailedPageDurationsEnabled(boolean enabled)
	{
		_detailed_page_durations = enabled;
	}

	public int getWarningDescriptionRecordingLimit()
	{
		return _warning_descriptions;
	}

	public void setWarningDescriptionRecordingLimit(int limit)
	{
		_warning_descriptions = limit;
	}

	private boolean _bandwidth_only;
	private boolean _all_transaction_metrics;
	private boolean _detailed_page_durations;
	/**
	 * The setter accepts any int without checking it.
	 */
	private int _warning_descriptions = 1000;
}
