/*
 * Builds a line chart through SWTChartProvider in a real SWT shell, feeds it one series, and
 * checks the axis ranges the provider sets.
 */
package com.dalvinia.chart.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swtchart.Chart;
import org.eclipse.swtchart.Range;
import org.junit.jupiter.api.Test;

/**
 * Needs a display (the Maven build runs the tests under xvfb-run).
 */
class SWTChartProviderTest {

	@Test
	void lineChartScalesFromZeroWithHeadroomOverTheSeries() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		SWTChartProvider provider = new SWTChartProvider();
		try {
			ChartConfig config = new ChartConfig.Builder(ChartConfig.ChartType.LINE).title("Hits").showLegend(false).build();
			Chart chart = (Chart) provider.createChart(shell, config);
			ChartData data = new ChartData();
			ChartData.Series series = data.addSeries("hits");
			series.addPoint(0, 20);
			series.addPoint(10, 120);
			provider.updateData(data);
			// readAndDispatch returns false once the event queue is empty, which ends the loop.
			while (display.readAndDispatch()) {
				// runs the provider's deferred redraw, which hides the legend again
			}

			// 20..120 gives 0..125: the Y axis starts at zero with 5% headroom
			Range yRange = chart.getAxisSet().getYAxis(0).getRange();
			assertEquals(0, yRange.lower, 1e-9);
			assertEquals(125, yRange.upper, 1e-9);
			Range xRange = chart.getAxisSet().getXAxis(0).getRange();
			assertEquals(0, xRange.lower, 1e-9);
			// The X axis gets no headroom: it spans exactly the first to the last point.
			assertEquals(10, xRange.upper, 1e-9);
		} finally {
			// Both disposals run in finally, so a failed assertion leaves no open shell behind.
			provider.dispose();
			shell.dispose();
		}
	}
}
