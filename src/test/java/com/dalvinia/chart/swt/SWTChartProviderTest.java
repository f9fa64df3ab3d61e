package com.dalvinia.chart.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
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
	void lineChartScalesFromZeroAndDrawsTheSeries() {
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
			while (display.readAndDispatch()) {
				// runs the provider's deferred redraw, which hides the legend again
			}

			// 20..120 gives 0..125: the Y axis starts at zero with 5% headroom
			Range yRange = chart.getAxisSet().getYAxis(0).getRange();
			assertEquals(0, yRange.lower, 1e-9);
			assertEquals(125, yRange.upper, 1e-9);
			Range xRange = chart.getAxisSet().getXAxis(0).getRange();
			assertEquals(0, xRange.lower, 1e-9);
			assertEquals(10, xRange.upper, 1e-9);

			Image image = provider.exportToImage(400, 300);
			ImageData pixels = image.getImageData();
			image.dispose();
			RGB seriesColor = new ChartTheme().getSeriesColor(0);
			int leftX = Integer.MAX_VALUE, leftY = 0, rightX = -1, rightY = 0;
			for (int x = 0; x < pixels.width; x++) {
				for (int y = 0; y < pixels.height; y++) {
					if (pixels.palette.getRGB(pixels.getPixel(x, y)).equals(seriesColor)) {
						if (x < leftX) {
							leftX = x;
							leftY = y;
						}
						rightX = x;
						rightY = y;
					}
				}
			}
			// The rising series runs across the plot, its right end above its left end.
			assertTrue(rightX - leftX > 200, "series spans " + leftX + ".." + rightX);
			assertTrue(rightY < leftY - 100, "series rises from y " + leftY + " to " + rightY);
		} finally {
			provider.dispose();
			shell.dispose();
		}
	}
}
