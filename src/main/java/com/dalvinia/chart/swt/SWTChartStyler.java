package com.dalvinia.chart.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swtchart.Chart;
import org.eclipse.swtchart.IAxis;
import org.eclipse.swtchart.IAxisSet;
import org.eclipse.swtchart.IBarSeries;
import org.eclipse.swtchart.ILegend;
import org.eclipse.swtchart.ILineSeries;
import org.eclipse.swtchart.ITitle;

/**
 * Handles styling and theming for SWTChart-based charts.
 * Manages colors, fonts, and visual properties to create modern flat design.
 *
 */
public class SWTChartStyler {

	/**
	 * These colors are created by applyTheme and released on the next applyTheme or on dispose.
	 */
	private Color bgColor;
	private Color plotBgColor;
	private Color titleColor;
	private Color labelColor;
	private Color tickColor;
	private Color gridColor;
	private Color legendFgColor;

	/**
	 * Apply a theme to the entire chart.
	 *
	 * @param chart The chart to style
	 * @param theme The theme to apply
	 */
	public void applyTheme(Chart chart, ChartTheme theme) {
		// Old colors are released before new ones are made, so applying themes repeatedly does not
		// keep earlier colors. Display.getCurrent() requires the UI thread.
		Display display = Display.getCurrent();

		// Dispose old colors if they exist
		disposeColors();

		// Apply background colors
		bgColor = new Color(display, theme.getBackgroundColor());
		chart.setBackground(bgColor);

		plotBgColor = new Color(display, theme.getPlotBackgroundColor());
		chart.getPlotArea().setBackground(plotBgColor);

		// Apply text colors to title and axis labels
		styleTitle(chart.getTitle(), theme);
		// styleLegend below reuses bgColor, so it must run after bgColor is assigned.
		styleAxes(chart.getAxisSet(), theme);

		// Apply legend styling
		styleLegend(chart.getLegend(), theme);

		// Ensure chart elements are visible
		chart.getTitle().setVisible(true);
		// This overrides the config's legend flag. The provider's updateData sets it back
		// afterwards.
		chart.getLegend().setVisible(true);
	}

	/**
	 * Apply theme colors to chart title.
	 *
	 * @param title The chart title
	 * @param theme The theme to apply
	 */
	private void styleTitle(ITitle title, ChartTheme theme) {
		Display display = Display.getCurrent();

		titleColor = new Color(display, theme.getTitleColor());
		title.setForeground(titleColor);

		// Use the system font
		title.setFont(display.getSystemFont());
	}

	/**
	 * Apply theme colors to axes.
	 *
	 * @param axisSet The chart's axis set
	 * @param theme The theme to apply
	 */
	private void styleAxes(IAxisSet axisSet, ChartTheme theme) {
		Display display = Display.getCurrent();

		IAxis xAxis = axisSet.getXAxis(0);
		IAxis yAxis = axisSet.getYAxis(0);

		// Axis titles
		labelColor = new Color(display, theme.getLabelColor());
		xAxis.getTitle().setForeground(labelColor);
		yAxis.getTitle().setForeground(labelColor);

		// Tick labels
		tickColor = new Color(display, theme.getTickColor());
		xAxis.getTick().setForeground(tickColor);
		yAxis.getTick().setForeground(tickColor);

		// Grid lines
		gridColor = new Color(display, theme.getGridColor());
		xAxis.getGrid().setForeground(gridColor);
		yAxis.getGrid().setForeground(gridColor);

		// Configure grid visibility based on theme flags
		if (theme.isShowHorizontalGrid()) {
			// These theme flags replace any grid styles set earlier from the chart config.
			yAxis.getGrid().setStyle(org.eclipse.swtchart.LineStyle.SOLID);
		} else {
			yAxis.getGrid().setStyle(org.eclipse.swtchart.LineStyle.NONE);
		}

		if (theme.isShowVerticalGrid()) {
			xAxis.getGrid().setStyle(org.eclipse.swtchart.LineStyle.SOLID);
		} else {
			xAxis.getGrid().setStyle(org.eclipse.swtchart.LineStyle.NONE);
		}
	}

	/**
	 * Apply theme colors to legend.
	 *
	 * @param legend The chart legend
	 * @param theme The theme to apply
	 */
	private void styleLegend(ILegend legend, ChartTheme theme) {
		Display display = Display.getCurrent();

		// Legend background matches chart background
		if (bgColor != null) {
			legend.setBackground(bgColor);
		}

		// Legend text color
		legendFgColor = new Color(display, theme.getLabelColor());
		legend.setForeground(legendFgColor);
	}

	/**
	 * Dispose of all allocated colors.
	 */
	public void disposeColors() {
		if (bgColor != null && !bgColor.isDisposed()) {
			bgColor.dispose();
			bgColor = null;
		}

		if (plotBgColor != null && !plotBgColor.isDisposed()) {
			plotBgColor.dispose();
			plotBgColor = null;
		}

		if (titleColor != null && !titleColor.isDisposed()) {
			titleColor.dispose();
			titleColor = null;
		}

		if (labelColor != null && !labelColor.isDisposed()) {
			labelColor.dispose();
			labelColor = null;
		}

		if (tickColor != null && !tickColor.isDisposed()) {
			tickColor.dispose();
			tickColor = null;
		}

		if (gridColor != null && !gridColor.isDisposed()) {
			gridColor.dispose();
			gridColor = null;
		}

		if (legendFgColor != null && !legendFgColor.isDisposed()) {
			legendFgColor.dispose();
			legendFgColor = null;
		}
	}

	/**
	 * Apply series-specific styling for line series.
	 *
	 * @param series The line series
	 * @param seriesIndex Index of the series (for cycling colors)
	 */
	public void styleLineSeries(ILineSeries series, int seriesIndex) {
		// Get color from the default theme palette
		ChartTheme theme = new ChartTheme();
		// Series colors always come from a new default ChartTheme, so the theme passed to
		// applyTheme never changes them.
		RGB seriesRGB = theme.getSeriesColor(seriesIndex);
		Color seriesColor = new Color(Display.getCurrent(), seriesRGB);

		series.setLineColor(seriesColor);
		series.setSymbolColor(seriesColor);

		// Configure line style
		series.setLineStyle(org.eclipse.swtchart.LineStyle.SOLID);
		// The cast drops any fraction, so a width of 2.5 draws as 2.
		series.setLineWidth((int) theme.getLineWidth());

		// Disable area fill for line charts
		series.enableArea(false);

		// Configure symbols (markers)
		if (theme.isShowMarkers()) {
			series.setSymbolType(ILineSeries.PlotSymbolType.CIRCLE);
			series.setSymbolSize(theme.getMarkerSize());
		} else {
			series.setSymbolType(ILineSeries.PlotSymbolType.NONE);
		}

		// Enable antialiasing for smooth rendering
		series.setAntialias(SWT.ON);
	}

	/**
	 * Apply series-specific styling for scatter plots.
	 *
	 * @param series The line series (configured for scatter)
	 * @param seriesIndex Index of the series (for cycling colors)
	 */
	public void styleScatterSeries(ILineSeries series, int seriesIndex) {
		// Get color from the default theme palette
		ChartTheme theme = new ChartTheme();
		RGB seriesRGB = theme.getSeriesColor(seriesIndex);
		Color seriesColor = new Color(Display.getCurrent(), seriesRGB);

		series.setSymbolColor(seriesColor);

		// Scatter plot: no lines connecting points
		series.setLineStyle(org.eclipse.swtchart.LineStyle.NONE);

		// Configure symbols (markers) - always show for scatter plots
		series.setSymbolType(ILineSeries.PlotSymbolType.CIRCLE);
		series.setSymbolSize(theme.getMarkerSize());

		// Enable antialiasing for smooth rendering
		series.setAntialias(SWT.ON);
	}

	/**
	 * Apply series-specific styling for bar series.
	 *
	 * @param series The bar series
	 * @param seriesIndex Index of the series (for cycling colors)
	 */
	public void styleBarSeries(IBarSeries series, int seriesIndex) {
		// Get color from the default theme palette
		ChartTheme theme = new ChartTheme();
		RGB seriesRGB = theme.getSeriesColor(seriesIndex);
		Color seriesColor = new Color(Display.getCurrent(), seriesRGB);

		series.setBarColor(seriesColor);

		// Configure bar padding (scale bar spacing to SWTChart's padding value)
		int padding = (int) (theme.getBarSpacing() * 100);
		series.setBarPadding(padding);

		// Disable stacking for individual bars
		series.enableStack(false);
	}

	/**
	 * Get the first six colors of the default theme palette.
	 *
	 * @return Array of RGB colors
	 */
	public RGB[] getColorPalette() {
		// Takes entries 0 to 5 from a new default theme, not from any applied theme.
		ChartTheme theme = new ChartTheme();
		RGB[] colors = new RGB[6];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = theme.getSeriesColor(i);
		}
		return colors;
	}

	/**
	 * Dispose all resources.
	 * Must be called when styler is no longer needed.
	 */
	public void dispose() {
		disposeColors();
	}
}
