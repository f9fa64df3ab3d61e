/*
 * Turns a simulated plan into a chart of users over elapsed time, drawn as a staircase. At each
 * step start there is one point at the old level and one at the new, so the line rises straight
 * up.
 */
package com.webperfcenter.trainer.model.testplan;

import com.dalvinia.chart.ChartAxisDescriptor;
import com.dalvinia.chart.ChartDescriptor;
import com.dalvinia.chart.ChartItemDescriptor;
import com.dalvinia.chart.SimpleChart;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.webperfcenter.util.TextFactory;

/** The chart of a simulated test plan: virtual users over elapsed time, a point at each change. */
class TestPlanChart {

	private static final int ELAPSED = 0;
	private static final int USERS = 1;

	static SimpleChart create(TestPlanSimulator simulator) {
		MetricSet set = new MetricSet(0);
		// -1 means no step has been seen yet, so no point comes before the first step, and an
		// empty plan gets no end point.
		long users = -1;
		for (IHumanReadableTestPlanStep step : simulator.getSteps()) {
			// Elapsed time minus plan length is the simulator's offset, so points sit at times
			// counted from the test's start. Example: offset 30000 with steps at 0 (10 users) and
			// 60000 (20 users) ending at 120000 gives (30000,10), (90000,10), (90000,20) and
			// (150000,20).
			long start = simulator.getElapsedTime() - planLength(simulator) + step.getStartTimeMillis();
			if (users >= 0)
				set.addSample(point(start, users));
			users = step.getUserLevel();
			set.addSample(point(start, users));
		}
		if (users >= 0)
			set.addSample(point(simulator.getElapsedTime(), users));
		ChartDescriptor descriptor = new ChartDescriptor(TextFactory.getText("TestPlanChart.title"), PredefinedMetricDefinition.ELAPSED_TIME, false);
		descriptor.addAxis(new ChartAxisDescriptor(TextFactory.getText("TestPlanChart.users")));
		SimpleChart chart = new SimpleChart(descriptor);
		chart.addChartItemDescriptor(new ChartItemDescriptor(TextFactory.getText("TestPlanChart.users"), set, ELAPSED, USERS));
		return chart;
	}

	private static long planLength(TestPlanSimulator simulator) {
		long end = 0;
		for (IHumanReadableTestPlanStep step : simulator.getSteps())
			end = Math.max(end, step.getStartTimeMillis() + step.getDurationMillis());
		return end;
	}

	private static Sample point(long elapsed, long users) {
		Sample sample = new Sample(2);
		sample.setMetric(ELAPSED, elapsed);
		sample.setMetric(USERS, users);
		return sample;
	}
}
