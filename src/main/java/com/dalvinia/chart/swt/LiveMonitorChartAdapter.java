package com.dalvinia.chart.swt;

import com.webperfcenter.util.BandwidthFormat;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.renderers.BandwidthRenderer;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;

/**
 * Adapts live monitor data to SWTChart ChartData format.
 *
 * <p>Creates a rolling-window chart view that displays the last time
 * window of samples with a left-to-right scrolling pattern when data
 * exceeds the window.</p>
 *
 */
public class LiveMonitorChartAdapter {

	/** Step size in seconds for window boundary calculation (5 minutes). */
	private static final double WINDOW_STEP_SECONDS = 300.0;

	/** Maximum X-axis window size in seconds (30 minutes). */
	private static final double MAX_WINDOW_SECONDS = 1800.0;

	/**
	 * Converts a live metric set to chart data.
	 *
	 * <p>All samples are added to the series; the X-axis range is set to
	 * show at most the last {@code MAX_WINDOW_SECONDS} of data.</p>
	 *
	 * <p>Uses {@link ElapsedTimeFormat} for X-axis to display elapsed time
	 * in H:MM:SS or MM:SS format.</p>
	 *
	 * @param setDefinition metric set definition
	 * @param setId metric set ID
	 * @param metricIndex metric to chart
	 * @param metricName display name for the series
	 * @return chart data with the samples, empty if none are available
	 */
	public static ChartData toChartData(MetricSetDefinition setDefinition, int setId, int metricIndex, String metricName) {
		return toChartData(LiveMetricService.getActiveInstance().getLiveSetMap(), setDefinition, setId, metricIndex, metricName);
	}

	/** The same for a set of the given map (a result's sets, live or stored). */
	public static ChartData toChartData(MetricSetMap liveSetMap, MetricSetDefinition setDefinition, int setId, int metricIndex, String metricName) {
		ChartData chartData = new ChartData();

		// Use the metric's renderer to determine Y-axis format
		MetricDefinition metricDef = setDefinition.getDefinition(metricIndex);
		// When there is no definition or its renderer is neither kind, the Y format stays null and
		// the provider falls back to a plain NumberFormat.
		if (metricDef != null) {
			if (metricDef.getRenderer() instanceof DurationRenderer) {
				chartData.setYAxisFormat(DurationFormat.INSTANCE);
			} else if (metricDef.getRenderer() instanceof BandwidthRenderer) {
				chartData.setYAxisFormat(new BandwidthFormat(true));
			}
			// For non-Duration/non-Bandwidth metrics, leave format null to use default NumberFormat
		}

		// Reading the sample count and then each sample under this lock keeps the set from
		// changing between the two. The early returns inside the block release the lock as well.
		synchronized (MetricStorageService.getModificationLock()) {
			IMetricSet metricSet = liveSetMap.getSet(setId);
			if (metricSet == null) {
				// Return empty chart data if metric set doesn't exist yet
				return chartData;
			}

			int numSamples = metricSet.getNumberSamples();
			if (numSamples == 0) {
				// No samples yet, return empty chart data
				return chartData;
			}

			// Get the elapsed time field of the metric set
			int timestampFieldIndex = setDefinition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
			// Without an elapsed-time field there are no X values, so the result has no series at
			// all, just like an empty set.
			if( timestampFieldIndex<0 ) return chartData;


			// Create series with linked metric name
			ChartData.Series series = chartData.addSeries(metricName);

			// Add all samples (don't filter by time window)
			for (int i = 0; i < numSamples; i++) {
				ISample sample = metricSet.getSample(i);

				if( sample==null ) continue;

				Object xValue = sample.getMetric(timestampFieldIndex);
				Object yValue = sample.getMetric(metricIndex);

				// Samples whose values are not Numbers are skipped, so the series may have fewer
				// points than numSamples, or none.
				if( xValue instanceof Number && yValue instanceof Number ) {
					// The stored elapsed time is in milliseconds, so 90500 becomes 90.5 seconds.
					double x = ((Number) xValue).doubleValue() / 1000.0;
					double y = ((Number) yValue).doubleValue();

					// plot the x-axis in seconds, not milliseconds
					series.addPoint(x, y);
				}
			}

			// Calculate max X from all data points in the series
			double maxX = 0.0;
			// maxX starts at 0, so an empty series or all-negative X values leave it at 0, which
			// gives a 0 to 300 axis.
			for (ChartData.DataPoint point : series.getPoints()) {
				maxX = Math.max(maxX, point.getX());
			}

			// Calculate X-axis window range
			double xAxisMin;
			double xAxisMax;

			if (maxX <= MAX_WINDOW_SECONDS) {
				// Data fits within window: X-axis shows 0 to rounded max (minimum one step)
				xAxisMin = 0;
				// Rounds up to the next 5-minute step. For example, 610 s gives ceil(2.03) = 3
				// steps, which is 900. Exactly 1800 stays 1800.
				double roundedMax = Math.ceil(maxX / WINDOW_STEP_SECONDS) * WINDOW_STEP_SECONDS;
				xAxisMax = Math.max(roundedMax, WINDOW_STEP_SECONDS);  // At least first step (up to 5 min)
			} else {
				// Data exceeds the window: rolling window of last MAX_WINDOW_SECONDS
				xAxisMin = maxX - MAX_WINDOW_SECONDS;
				xAxisMax = maxX;
			}

			// Apply X-axis range
			chartData.setXAxisRange(xAxisMin, xAxisMax);

			// Use ElapsedTimeFormat for X-axis (displays H:MM:SS or MM:SS)
			chartData.setXAxisFormat(ElapsedTimeFormat.INSTANCE);

			return chartData;
		}
	}
}
