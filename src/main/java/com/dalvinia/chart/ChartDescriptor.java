/*
 * A serializable description of a chart that the chart classes read when they build it. Title,
 * x-axis metric and legend setting are fixed at construction; value axes are appended afterwards,
 * in order.
 */
package com.dalvinia.chart;

import com.dalvinia.datamodel.metrics.MetricDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * How a chart looks: its title, the metric of its x axis, its value axes and whether it shows a legend.
 */
public class ChartDescriptor implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The x-axis metric may be null; LineChart then draws no x-axis label and leaves x values in
	 * their own units.
	 */
	public ChartDescriptor(String title, MetricDefinition x_axis_metric, boolean show_legend)
	{
		_title = title;
		_x_axis_metric = x_axis_metric;
		_show_legend = show_legend;
	}

	public String getTitle()
	{
		return _title;
	}

	public MetricDefinition getXAxisMetric()
	{
		return _x_axis_metric;
	}

	public boolean isShowLegend()
	{
		return _show_legend;
	}

	/**
	 * Returns the live list, so a caller's changes alter this descriptor; LineChart takes only the
	 * first axis's label for its y axis.
	 */
	public List<ChartAxisDescriptor> getAxes()
	{
		return _axes;
	}

	public void addAxis(ChartAxisDescriptor axis)
	{
		_axes.add(axis);
	}

	private final String _title;
	private final MetricDefinition _x_axis_metric;
	private final boolean _show_legend;
	private final List<ChartAxisDescriptor> _axes = new ArrayList<ChartAxisDescriptor>();
}
