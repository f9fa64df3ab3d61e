/*
 * Callback run for each sample appended to a metric set.
 */
package com.dalvinia.datamodel.metrics;

/**
 * Told of each sample added to a metric set.
 */
public interface MetricSetListener
{
	void sampleAdded(IMetricSet metrics, ISample sample);
}
