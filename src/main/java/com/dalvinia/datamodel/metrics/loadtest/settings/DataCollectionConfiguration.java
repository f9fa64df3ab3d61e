package com.dalvinia.datamodel.metrics.loadtest.settings;

/**
 * What a load test records: the sample period in seconds, which metrics, and how many error
 * descriptions, error pages and warning descriptions are kept.
 */
public interface DataCollectionConfiguration
{
	int getSampleCollectionPeriod();

	void setSampleCollectionPeriod(int seconds);

	boolean isAllTransactionMetricsEnabled();

	void setAllTransactionMetricsEnabled(boolean enabled);

	boolean isDetailedPageDurationsEnabled();

	void setDetailedPageDurationsEnabled(boolean enabled);

	int getErrorDescriptionRecordingLimit();

	void setErrorDescriptionRecordingLimit(int limit);

	int getErrorPageRecordingLimit();

	void setErrorPageRecordingLimit(int limit);

	int getWarningDescriptionRecordingLimit();

	void setWarningDescriptionRecordingLimit(int limit);
}
