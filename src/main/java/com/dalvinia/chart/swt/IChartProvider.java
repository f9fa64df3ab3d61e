package com.dalvinia.chart.swt;

import java.io.IOException;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Interface for SWTChart-based chart providers.
 * Abstracts chart creation, data updates, styling, and export operations.
 *
 */
public interface IChartProvider {

	/**
	 * Create a chart widget in the specified parent composite.
	 *
	 * @param parent Parent composite to contain the chart
	 * @param config Initial chart configuration
	 * @return The chart widget as a Control that can be added to a layout
	 */
	Control createChart(Composite parent, ChartConfig config);

	/**
	 * Update the chart with new data.
	 *
	 * @param data New chart data
	 */
	void updateData(ChartData data);

	/**
	 * Apply a theme to the chart.
	 *
	 * @param theme Theme definition
	 */
	void applyTheme(ChartTheme theme);

	/**
	 * Export the chart to an SWT Image.
	 *
	 * @param width Desired width in pixels
	 * @param height Desired height in pixels
	 * @return SWT Image (caller must dispose)
	 */
	Image exportToImage(int width, int height);

	/**
	 * Export the chart to PNG file.
	 *
	 * @param filename Destination file path
	 * @param width Desired width in pixels
	 * @param height Desired height in pixels
	 * @throws IOException if file cannot be written
	 */
	void exportToPNG(String filename, int width, int height) throws IOException;

	/**
	 * Copy chart image to system clipboard.
	 */
	void copyToClipboard();

	/**
	 * Dispose of chart resources.
	 * Must be called when chart is no longer needed.
	 */
	void dispose();
}
