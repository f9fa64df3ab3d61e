/*
 * A line chart that draws whatever its sets hold when createChart is called, without subscribing
 * to them and without point markers.
 */
package com.dalvinia.chart;

/**
 * A line chart of fixed series, such as a predicted load: no live updates, no point shapes.
 */
public class SimpleChart extends LineChart
{
	public SimpleChart(ChartDescriptor descriptor)
	{
		super(descriptor, false, false);
	}
}
