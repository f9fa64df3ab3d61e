/*
 * Checks that a live chart of the HITS metric draws only the metric sets that define that metric,
 * follows samples added later, and stops following them after destroy.
 */
package com.dalvinia.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;

import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.Test;

class WpiChartFactoryTest
{
	@Test
	void liveChartDrawsEachSetWithTheMetricAndFollowsNewSamples()
	{
		MetricSetDefinition with_hits = new MetricSetDefinition(1, "engine 1");
		with_hits.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		with_hits.addDefinition(PredefinedMetricDefinition.HITS);
		MetricSetDefinition without = new MetricSetDefinition(2, "engine 2");
		without.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		MetricSetMap map = new MetricSetMap();
		map.prepareSets(with_hits);
		map.prepareSets(without);

		WpiChart chart = WpiChartFactory.createChart(map, new MetricSetDefinition[] { with_hits, without }, PredefinedMetricDefinition.HITS, false,
			false, true);
		// Only engine 1 defines HITS, so only one series is drawn.
		assertEquals(1, chart.getNumberChartItemDescriptors());
		JFreeChart drawn = chart.createChart(Color.WHITE);
		XYDataset data = drawn.getXYPlot().getDataset();

		// Values follow the order of the set's definitions: index 0 is elapsed time and index 1 is
		// hits.
		Sample sample = new Sample(2);
		sample.setMetric(0, 90000L);
		sample.setMetric(1, 42);
		map.getSet(1).addSample(sample);
		assertEquals(1, data.getItemCount(0));
		// 90000 ms of elapsed time is drawn as 1.5 on the X axis, that is, in minutes.
		assertEquals(1.5, data.getXValue(0, 0));
		assertEquals(42.0, data.getYValue(0, 0));

		chart.destroy();
		map.getSet(1).addSample(sample);
		// After destroy the dataset no longer follows the set, so the item count stays at one.
		assertEquals(1, data.getItemCount(0));
	}
}
