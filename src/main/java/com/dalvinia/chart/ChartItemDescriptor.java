/*
 * Describes one plotted series as public fields that LineChart reads directly: its name, its
 * metric set and the sample indexes of its x and y values.
 */
package com.dalvinia.chart;

import com.dalvinia.datamodel.metrics.IMetricSet;

import java.util.ArrayList;
import java.util.List;

/**
 * One series of a chart: its name, the metric set it plots (the first of _set) and the sample
 * indexes of its x and y metrics.
 */
public class ChartItemDescriptor
{
	public ChartItemDescriptor(String name, IMetricSet set, int x_metric_index, int y_metric_index)
	{
		_name = name;
		_set = new ArrayList<IMetricSet>();
		// A null set leaves the list empty, and LineChart then draws the series with no points.
		if (set != null)
			_set.add(set);
		_x_metric_index = x_metric_index;
		_y_metric_index = y_metric_index;
	}

	public String _name;
	public List<IMetricSet> _set;
	public int _x_metric_index;
	public int _y_metric_index;
}
