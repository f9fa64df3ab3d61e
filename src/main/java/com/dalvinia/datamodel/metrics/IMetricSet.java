/*
 * Contract of a metric set: indexed samples, appends, column pruning through retainMetrics, and
 * listeners told of each appended sample.
 */
package com.dalvinia.datamodel.metrics;

import java.util.List;

/**
 * The samples of one metric set, in the order they were added.
 */
public interface IMetricSet
{
	int getSetId();

	int getNumberSamples();

	ISample getSample(int index);

	ISample getLastSample();

	List<ISample> getSampleList();

	void addSample(ISample sample);

	/**
	 * Keeps only the metrics at the given indexes, in that order, in every sample.
	 */
	void retainMetrics(List<Integer> indexes);

	void addMetricSetListener(MetricSetListener listener);

	void removeMetricSetListener(MetricSetListener listener);
}
