/*
 * Lets settings editors read and change collection settings the same way, whether they are the
 * stored defaults or one load profile's, through one getter and setter per value.
 */
package com.dalvinia.datamodel.metrics.loadtest.settings;

import com.dalvinia.util.Duration;

/**
 * What a load test records: the sample period, which metrics, and how many error
 * descriptions, error pages and warning descriptions are kept.
 */
public interface DataCollectionConfiguration
{
	/**
	 * The period comes back as a duration, while both implementations here keep it as
	 * milliseconds.
	 */
	Duration getSampleCollectionPeriod();

	void setSampleCollectionPeriod(Duration period);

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
