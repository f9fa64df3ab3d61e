/*
 * Callback for a MetricChooser choice: the metric, null for None, and an index.
 */
package com.dalvinia.plugin.wpicore.view.statistics;

import com.dalvinia.datamodel.metrics.MetricDefinition;

public interface MetricChooserListener
{
	public void metricSelected(MetricDefinition metric_def, int index);
}
