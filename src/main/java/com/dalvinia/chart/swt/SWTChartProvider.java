package com.dalvinia.chart.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swtchart.Chart;
import org.eclipse.swtchart.IAxis;
import org.eclipse.swtchart.IAxisSet;
import org.eclipse.swtchart.IBarSeries;
import org.eclipse.swtchart.ILineSeries;
import org.eclipse.swtchart.ISeries;
import org.eclipse.swtchart.Range;

/**
 * SWTChart implementation of chart provider.
 * Wraps the existing SWTChart library.
 *
 */
public class SWTChartProvider implements IChartProvider {

	private Chart chart;
	private SWTChartStyler styler;
	private ChartConfig currentConfig;
	private ChartData currentChartData;

	public SWTChartProvider() {
	}

	@Override
	public Control createChart(Composite parent, ChartConfig config) {
		this.currentConfig = config;

		try {
			// Any exception from here on, including a disposed parent or an unsupported type,
			// becomes the fallback label. So callers may get a Label or null instead of a Chart.
			chart = new Chart(parent, SWT.NONE);

			// Validate parent composite before setting size
			if (!parent.isDisposed()) {
				// Set size explicitly to avoid 0-size issues
				Point size = parent.getSize();
				// A parent that is not laid out yet reports 0x0, so a fixed 800x400 is used until
				// layout resizes the chart.
				if (size.x > 0 && size.y > 0) {
					chart.setSize(size);
				} else {
					// Use default size if parent has no size yet
					chart.setSize(800, 400);
				}
				parent.layout(true, true);
				chart.layout(true, true);
			}

			// Set basic properties
			chart.setBackgroundMode(SWT.INHERIT_DEFAULT);
			chart.getTitle().setText(config.getTitle());
			chart.getAxisSet().getXAxis(0).getTitle().setText(config.getXAxisLabel());
			chart.getAxisSet().getYAxis(0).getTitle().setText(config.getYAxisLabel());

			// Configure legend
			chart.getLegend().setVisible(config.isShowLegend());
			if (config.isShowLegend()) {
				chart.getLegend().setPosition(SWT.BOTTOM);
			}

			// Configure grid
			configureGrid(config);

			// Apply default theme
			styler = new SWTChartStyler();
			ChartTheme defaultTheme = new ChartTheme();
			// This runs after configureGrid, so the theme's grid flags replace the grid styles set
			// from the config.
			styler.applyTheme(chart, defaultTheme);

			// Configure axes based on chart type
			switch (config.getType()) {
				case LINE:
				case SCATTER:
					configureLineChart();
					break;
				case BAR:
				case CLUSTERED_BAR:
					configureBarChart();
					break;
				case PIE:
					// This is thrown inside the try, so callers get the fallback label with this
					// message. The chart field still refers to the widget already created in the
					// parent.
					throw new UnsupportedOperationException("Pie charts not supported by SWTChart");
			}

			// Ensure chart is properly laid out before returning
			if (chart != null && !chart.isDisposed()) {
				chart.layout(true, true);
				if (!parent.isDisposed()) {
					parent.layout(true, true);
				}
			}

			return chart;
		} catch (Exception e) {
			// Fallback: Create simple message label if chart creation fails
			try {
				org.eclipse.swt.widgets.Label errorLabel = new org.eclipse.swt.widgets.Label(parent, SWT.WRAP | SWT.CENTER);
				errorLabel.setText("Chart unavailable:\n" + e.getMessage());
				errorLabel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
				return errorLabel;
			} catch (Exception fallbackError) {
				// Even the fallback failed - return null and let caller handle it
				return null;
			}
		}
	}

	/**
	 * The styles set here only last until a theme is applied, because the styler sets both grids
	 * from its own flags.
	 */
	private void configureGrid(ChartConfig config) {
		IAxis xAxis = chart.getAxisSet().getXAxis(0);
		IAxis yAxis = chart.getAxisSet().getYAxis(0);

		if (config.isShowGrid()) {
			// Only show horizontal grid lines for Y-axis
			yAxis.getGrid().setStyle(org.eclipse.swtchart.LineStyle.SOLID);
			xAxis.getGrid().setStyle(org.eclipse.swtchart.LineStyle.NONE);
		} else {
			xAxis.getGrid().setStyle(org.eclipse.swtchart.LineStyle.NONE);
			yAxis.getGrid().setStyle(org.eclipse.swtchart.LineStyle.NONE);
		}
	}

	private void configureLineChart() {
		// Line and scatter charts use a numeric X-axis
		IAxis xAxis = chart.getAxisSet().getXAxis(0);
		xAxis.enableCategory(false);
	}

	private void configureBarChart() {
		// Bar charts use a category X-axis
		IAxis xAxis = chart.getAxisSet().getXAxis(0);
		xAxis.enableCategory(true);
	}

	@Override
	public void updateData(ChartData data) {
		if (chart == null || chart.isDisposed()) {
			throw new IllegalStateException("Chart not created or disposed");
		}

		// Kept so that adjustAxisRanges can restore an explicit X range after auto-scaling.
		this.currentChartData = data;

		// Clear existing series
		ISeries<?>[] existingSeries = chart.getSeriesSet().getSeries();
		for (ISeries<?> series : existingSeries) {
			chart.getSeriesSet().deleteSeries(series.getId());
		}

		// Apply Y-axis format from chart data
		java.text.Format yAxisFormat = data.getYAxisFormat();
		// A null format falls back to the default locale's number format.
		if (yAxisFormat == null) {
			yAxisFormat = java.text.NumberFormat.getNumberInstance();
		}
		chart.getAxisSet().getYAxis(0).getTick().setFormat(yAxisFormat);

		// Apply X-axis format from chart data
		java.text.Format xAxisFormat = data.getXAxisFormat();
		if (xAxisFormat == null) {
			xAxisFormat = java.text.NumberFormat.getNumberInstance();
		}
		chart.getAxisSet().getXAxis(0).getTick().setFormat(xAxisFormat);

		// Add new series with styling
		int seriesIndex = 0;
		for (ChartData.Series series : data.getAllSeries()) {
			// Types without a case add no series but still advance seriesIndex, so each color
			// index stays tied to the series' position in the data.
			switch (currentConfig.getType()) {
				case LINE:
					addLineSeries(series, seriesIndex);
					break;
				case BAR:
				case CLUSTERED_BAR:
					addBarSeries(series, seriesIndex);
					break;
				case SCATTER:
					addScatterSeries(series, seriesIndex);
					break;
			}
			seriesIndex++;
		}

		// Auto-scale axes and add visual headroom
		adjustAxisRanges();

		// Ensure chart is properly laid out and redrawn (async to avoid reentrancy)
		Display.getDefault().asyncExec(() -> {
			if (chart != null && !chart.isDisposed()) {
				// Legend visibility is set again here because the styler always forces the legend
				// visible.
				chart.getLegend().setVisible(currentConfig.isShowLegend());

				// Force chart to be laid out in its parent
				if (chart.getParent() != null && !chart.getParent().isDisposed()) {
					chart.getParent().layout(true, true);
				}

				chart.redraw();
				chart.update();
			}
		});
	}

	private void addLineSeries(ChartData.Series seriesData, int seriesIndex) {
		ILineSeries lineSeries = (ILineSeries) chart.getSeriesSet().createSeries(
			ISeries.SeriesType.LINE, seriesData.getName());

		lineSeries.setXSeries(seriesData.getXValues());
		lineSeries.setYSeries(seriesData.getYValues());

		if( styler!=null )
			styler.styleLineSeries( lineSeries, seriesIndex );
	}

	private void addScatterSeries(ChartData.Series seriesData, int seriesIndex) {
		ILineSeries lineSeries = (ILineSeries) chart.getSeriesSet().createSeries(
			ISeries.SeriesType.LINE, seriesData.getName());

		lineSeries.setXSeries(seriesData.getXValues());
		lineSeries.setYSeries(seriesData.getYValues());

		// Scatter plot: no line connecting points
		lineSeries.setLineStyle(org.eclipse.swtchart.LineStyle.NONE);

		if( styler!=null )
			styler.styleScatterSeries( lineSeries, seriesIndex );
	}

	private void addBarSeries(ChartData.Series seriesData, int seriesIndex) {
		IBarSeries barSeries = (IBarSeries) chart.getSeriesSet().createSeries(
			ISeries.SeriesType.BAR, seriesData.getName());

		// Bar series carry only Y values. Positions come from the shared category axis, and each
		// series that has categories replaces it.
		barSeries.setYSeries(seriesData.getYValues());

		// For bar charts with categories, set category series
		if (seriesData.hasCategories()) {
			chart.getAxisSet().getXAxis(0).setCategorySeries(seriesData.getCategories());
		}

		if( styler!=null )
			styler.styleBarSeries( barSeries, seriesIndex );
	}

	/**
	 * Auto-scale axes and add visual headroom for better readability.
	 * For X-axis: if the chart data has an explicit range, respect it; otherwise auto-adjust.
	 * For Y-axis: starts at zero, with 5% headroom above the auto-adjusted range.
	 */
	private void adjustAxisRanges() {
		IAxisSet axisSet = chart.getAxisSet();

		// Adjust all axes to fit data
		axisSet.adjustRange();

		// Add headroom on Y-axis (value axis)
		IAxis yAxis = axisSet.getYAxis(0);
		Range yRange = yAxis.getRange();
		double yRangeSize = yRange.upper - yRange.lower;
		double yHeadroom = yRangeSize * 0.05;
		// The Y axis always starts at 0, and the headroom is 5% of the auto range. For example,
		// 20..120 gives 0..125.
		yAxis.setRange(new Range(0, yRange.upper + yHeadroom));

		// For X-axis: respect explicit range if set, otherwise auto-adjust
		IAxis xAxis = axisSet.getXAxis(0);
		// An explicit range overrides whatever adjustRange chose. Without one, the auto range
		// stays.
		if (currentChartData != null && currentChartData.hasExplicitXAxisRange()) {
			// Chart data has an explicit X-axis range - preserve it
			xAxis.setRange(new Range(currentChartData.getXAxisMin(), currentChartData.getXAxisMax()));
		}
		// Otherwise use auto-adjusted range from axisSet.adjustRange()

		// Disable log scale and ensure linear scale
		xAxis.enableLogScale(false);
	}

	@Override
	public void applyTheme(ChartTheme theme) {
		if (chart == null || chart.isDisposed() || styler == null) {
			return;
		}

		// Apply theme styling to chart components
		styler.applyTheme(chart, theme);

		// Restyle existing series
		ISeries<?>[] existingSeries = chart.getSeriesSet().getSeries();
		for (int i = 0; i < existingSeries.length; i++) {
			if (existingSeries[i] instanceof ILineSeries) {
				ILineSeries lineSeries = (ILineSeries) existingSeries[i];
				// Check if this is a scatter series (no lines)
				if (lineSeries.getLineStyle() == org.eclipse.swtchart.LineStyle.NONE) {
					styler.styleScatterSeries(lineSeries, i);
				} else {
					styler.styleLineSeries(lineSeries, i);
				}
			} else if (existingSeries[i] instanceof IBarSeries) {
				styler.styleBarSeries((IBarSeries) existingSeries[i], i);
			}
		}

		// Ensure chart is properly redrawn after theme changes (async to avoid reentrancy)
		Display.getDefault().asyncExec(() -> {
			if (chart != null && !chart.isDisposed()) {
				chart.redraw();
				chart.update();
			}
		});
	}

	@Override
	public Image exportToImage(int width, int height) {
		if (chart == null || chart.isDisposed()) {
			throw new IllegalStateException("Chart not created or disposed");
		}

		// Display.getCurrent() is only non-null on the UI thread, so this must be called there.
		// The caller owns the returned image.
		Image image = new Image(Display.getCurrent(), width, height);
		GC gc = new GC(image);

		// Remember the current size so it can be restored
		Point originalSize = chart.getSize();

		// The finally block restores the on-screen size and frees the GC even when printing fails.
		try {
			// Temporarily resize chart for printing
			chart.setSize(width, height);
			chart.layout(true, true);

			// Ensure chart is fully rendered before printing
			chart.redraw();
			chart.update();

			// Print to GC
			chart.print(gc);
		} finally {
			// Restore original size
			chart.setSize(originalSize);
			chart.redraw(); // Redraw after restoring size
			gc.dispose();
		}

		return image;
	}

	@Override
	public void exportToPNG(String filename, int width, int height) throws java.io.IOException {
		Image image = exportToImage(width, height);

		try {
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] { image.getImageData() };
			loader.save(filename, SWT.IMAGE_PNG);
		} finally {
			image.dispose();
		}
	}

	@Override
	public void copyToClipboard() {
		if (chart == null || chart.isDisposed()) {
			throw new IllegalStateException("Chart not created or disposed");
		}

		// Export current chart to image
		Image image = exportToImage(chart.getSize().x, chart.getSize().y);

		try {
			// Copy image to system clipboard using ImageTransfer
			Clipboard clipboard = new Clipboard(Display.getCurrent());
			ImageTransfer imageTransfer = ImageTransfer.getInstance();
			clipboard.setContents(new Object[] { image.getImageData() }, new Transfer[] { imageTransfer });
			clipboard.dispose();
		} finally {
			image.dispose();
		}
	}

	@Override
	public void dispose() {
		if (chart != null && !chart.isDisposed()) {
			chart.dispose();
		}
		// A second call finds everything null and does nothing. After this, updateData and the
		// exports throw IllegalStateException.
		chart = null;

		if (styler != null) {
			styler.dispose();
			styler = null;
		}

		currentConfig = null;
		currentChartData = null;
	}
}
