/*
 * Draws a chart's items as lines. createChart turns each item's metric set into a series of
 * points, turning elapsed-time x values from milliseconds into minutes. When live, it also
 * registers a listener on each set that adds new samples to the series. Every createChart and
 * destroy first removes the listeners of the previous chart, so only the newest chart keeps
 * updating. All of this runs under the model's modification lock, shared with the listeners.
 */
package com.dalvinia.chart;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * A line chart with one line per item. Elapsed times on the x axis are shown in minutes. A live
 * chart adds each new sample of its sets to the lines of the last chart it made.
 */
public class LineChart extends WpiChart
{
	/**
	 * With show_shapes each point also gets a marker; with live the chart subscribes to its sets.
	 */
	public LineChart(ChartDescriptor descriptor, boolean show_shapes, boolean live)
	{
		super(descriptor);
		_show_shapes = show_shapes;
		_live = live;
	}

	/**
	 * Colors an axis: its line, tick marks and labels.
	 */
	public static void setAxisAppearance(ValueAxis axis, Color color)
	{
		// A missing axis is skipped, so callers may pass the result of a plot lookup directly.
		if (axis == null)
			return;
		axis.setAxisLinePaint(color);
		axis.setTickMarkPaint(color);
		axis.setTickLabelPaint(color);
		axis.setLabelPaint(color);
	}

	public JFreeChart createChart(Color background)
	{
		synchronized (getModificationLock())
		{
			// Drops the listeners of the previous chart, so its series stop receiving samples.
			unlisten();
			ChartDescriptor descriptor = getChartDescriptor();
			XYSeriesCollection dataset = new XYSeriesCollection();
			for (int i = 0; i < getNumberChartItemDescriptors(); i++)
			{
				ChartItemDescriptor item = getChartItemDescriptor(i);
				// Series sort by x and allow duplicate x values. An unnamed item is named by its
				// index, e.g. "2". It is added even without a set, so series indexes match item
				// indexes and colors stay aligned.
				XYSeries series = new XYSeries(item._name != null ? item._name : Integer.toString(i), true, true);
				dataset.addSeries(series);
				if (item._set == null || item._set.isEmpty() || item._set.get(0) == null)
					continue;
				IMetricSet set = item._set.get(0);
				// Listening first, so no sample falls between the copy and the listener; a sample
				// seen twice only updates its point.
				if (_live)
					listen(set, series, item);
				for (ISample sample : set.getSampleList())
					addPoint(series, item, sample);
			}
			// Axis labels fall back to null when the descriptor has no x metric or no value axis.
			String x_label = descriptor.getXAxisMetric() == null ? null : descriptor.getXAxisMetric().getName();
			String y_label = descriptor.getAxes().isEmpty() ? null : descriptor.getAxes().get(0).getLabel();
			// Arguments after orientation: legend as the descriptor says, no tooltips, no URLs.
			JFreeChart chart = ChartFactory.createXYLineChart(descriptor.getTitle(), x_label, y_label, dataset, PlotOrientation.VERTICAL,
				descriptor.isShowLegend(), false, false);
			chart.setBackgroundPaint(background);
			XYPlot plot = chart.getXYPlot();
			XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, _show_shapes);
			// Colors repeat by series index; with 10 colors, series 12 gets the color at index 2.
			Color[] colors = WpiChartFactory.getDefaultColorList();
			for (int i = 0; i < dataset.getSeriesCount(); i++)
				renderer.setSeriesPaint(i, colors[i % colors.length]);
			plot.setRenderer(renderer);
			return chart;
		}
	}

	/**
	 * Adds one sample as a point, or updates the y of an existing point at that x.
	 */
	private void addPoint(XYSeries series, ChartItemDescriptor item, ISample sample)
	{
		Object x = sample.getMetric(item._x_metric_index);
		Object y = sample.getMetric(item._y_metric_index);
		// Samples whose x or y is missing or not a number add no point.
		if (!(x instanceof Number) || !(y instanceof Number))
			return;
		double x_value = ((Number) x).doubleValue();
		if (PredefinedMetricDefinition.ELAPSED_TIME.equals(getChartDescriptor().getXAxisMetric()))
			x_value = x_value / 60000d;
		series.addOrUpdate(x_value, ((Number) y).doubleValue());
	}

	private void listen(IMetricSet set, final XYSeries series, final ChartItemDescriptor item)
	{
		// Samples can arrive on another thread; taking the lock keeps additions from interleaving
		// with createChart or destroy.
		MetricSetListener listener = new MetricSetListener()
		{
			public void sampleAdded(IMetricSet metrics, ISample sample)
			{
				synchronized (getModificationLock())
				{
					addPoint(series, item, sample);
				}
			}
		};
		// The two lists are filled in step, so index i pairs a set with the listener registered on
		// it.
		set.addMetricSetListener(listener);
		_listened_sets.add(set);
		_listeners.add(listener);
	}

	/**
	 * Undoes every listen call by pairing the lists by index, then empties both.
	 */
	private void unlisten()
	{
		for (int i = 0; i < _listened_sets.size(); i++)
			_listened_sets.get(i).removeMetricSetListener(_listeners.get(i));
		_listened_sets.clear();
		_listeners.clear();
	}

	/**
	 * Unsubscribes before the items are cleared, both under the lock, so no sample arrives for a
	 * torn-down chart.
	 */
	@Override
	public void destroy()
	{
		synchronized (getModificationLock())
		{
			unlisten();
			super.destroy();
		}
	}

	private final boolean _show_shapes;
	private final boolean _live;
	private final List<IMetricSet> _listened_sets = new ArrayList<IMetricSet>();
	private final List<MetricSetListener> _listeners = new ArrayList<MetricSetListener>();
}
