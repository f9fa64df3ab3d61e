/*
 * Builds a line chart of one metric against elapsed time. It makes one item for each set
 * definition that defines both metrics and finds that set in the map. It also holds the ten colors
 * the charts cycle through.
 */
package com.dalvinia.chart;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

import java.awt.Color;

/**
 * Makes the charts of the metric views, and holds the chart colors.
 */
public class WpiChartFactory
{
	/**
	 * Ten colors; series past the tenth reuse them from the start.
	 */
	private static final Color[] DEFAULT_COLORS = { new Color(0x1f, 0x77, 0xb4), new Color(0xff, 0x7f, 0x0e), new Color(0x2c, 0xa0, 0x2c),
		new Color(0xd6, 0x27, 0x28), new Color(0x94, 0x67, 0xbd), new Color(0x8c, 0x56, 0x4b), new Color(0xe3, 0x77, 0xc2),
		new Color(0x7f, 0x7f, 0x7f), new Color(0xbc, 0xbd, 0x22), new Color(0x17, 0xbe, 0xcf) };

	public static Color[] getDefaultColorList()
	{
		// Returns a copy, so callers cannot change the colors other charts use.
		return DEFAULT_COLORS.clone();
	}

	/**
	 * A line chart of one metric over elapsed time, one line per set that has the metric.
	 */
	public static WpiChart createChart(MetricSetMap map, MetricSetDefinition[] set_defs, MetricDefinition metric, boolean show_legend,
		boolean show_shapes, boolean live)
	{
		// The metric's name serves as both the title and the y-axis label, and the x axis is
		// always elapsed time, which LineChart shows in minutes.
		ChartDescriptor descriptor = new ChartDescriptor(metric.getName(), PredefinedMetricDefinition.ELAPSED_TIME, show_legend);
		descriptor.addAxis(new ChartAxisDescriptor(metric.getName()));
		LineChart chart = new LineChart(descriptor, show_shapes, live);
		for (MetricSetDefinition set_def : set_defs)
		{
			int y = set_def.findDefinitionIndex(metric);
			int x = set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
			// A set definition lacking either metric gets no item, so it has no line and no legend
			// entry.
			if (y < 0 || x < 0)
				continue;
			// Live charts create a missing set so its future samples are plotted; otherwise
			// whatever getSet returns is passed on, and a null set becomes an empty line.
			IMetricSet set = live ? map.getOrCreateSet(set_def.getSetId()) : map.getSet(set_def.getSetId());
			chart.addChartItemDescriptor(new ChartItemDescriptor(set_def.getName(), set, x, y));
		}
		return chart;
	}
}
