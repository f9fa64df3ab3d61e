/*
 * Finds the largest numeric value one metric took across a metric set's samples and renders it as
 * text with that metric definition's own renderer in the default locale. The set definition and
 * the set are paired at construction and only read afterwards.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;

import java.util.ArrayList;

/**
 * Analyses the samples of one metric set.
 */
public class MetricSetAnalysisFacade
{
	public MetricSetAnalysisFacade(MetricSetDefinition set_def, IMetricSet set)
	{
		_set_def = set_def;
		_set = set;
	}

	/**
	 * The highest value of the metric over the samples, rendered by the metric's renderer; an empty
	 * text when no sample has a number for it.
	 */
	public String renderMetricMaximum(int metric_index)
	{
		MetricDefinition metric = _set_def.getDefinition(metric_index);
		Number max = null;
		// Walks a copy of the sample list taken at the start. Values that are not numbers are
		// skipped, and on ties the first sample's value stays.
		for (ISample sample : new ArrayList<ISample>(_set.getSampleList()))
		{
			Object value = sample.getMetric(metric_index);
			if (value instanceof Number && (max == null || ((Number) value).doubleValue() > max.doubleValue()))
				max = (Number) value;
		}
		// Example: values 3, a text, 7.5 and 7 give 7.5. When there are no numbers, or no
		// definition at the index, the result is an empty text.
		if (max == null || metric == null)
			return "";
		return metric.getRenderer().render(max, PlainContext.INSTANCE);
	}

	private final MetricSetDefinition _set_def;
	private final IMetricSet _set;
}
