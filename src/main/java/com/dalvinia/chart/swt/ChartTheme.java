package com.dalvinia.chart.swt;

import org.eclipse.swt.graphics.RGB;

/**
 * ChartTheme - Centralized theme management for charts.
 *
 * <p>Ensures consistent styling across all chart types with:
 * <ul>
 *   <li>Nature-inspired color palette</li>
 *   <li>Consistent fonts (Helvetica/Arial)</li>
 * </ul>
 *
 * <p>Example usage:
 * <pre>{@code
 * ChartTheme theme = new ChartTheme();
 * RGB seriesColor = theme.getSeriesColor(0); // Leaf green
 * RGB backgroundColor = theme.getBackgroundColor(); // White
 * }</pre>
 *
 */
public class ChartTheme {

	// Nature-inspired color palette (consistent across all charts)
	private static final RGB[] NATURE_COLORS = {
		new RGB(76, 175, 80),    // Leaf green
		new RGB(33, 150, 243),   // Sky blue
		new RGB(255, 152, 0),    // Sunset orange
		new RGB(156, 39, 176),   // Lavender purple
		new RGB(139, 195, 74),   // Meadow green
		new RGB(0, 188, 212)     // Ocean cyan
	};

	// Background colors
	private static final RGB BACKGROUND = new RGB(255, 255, 255);
	/**
	 * The plot area is a light gray that sits inside the white chart background.
	 */
	private static final RGB PLOT_BACKGROUND = new RGB(248, 248, 248);
	private static final RGB GRID_COLOR = new RGB(224, 224, 224);

	// Text colors
	private static final RGB TEXT_COLOR = new RGB(51, 51, 51);

	// Fonts
	private static final String FONT_FAMILY = "Helvetica";
	/**
	 * This class only reports the fallback name and does not choose between the two fonts.
	 */
	private static final String FALLBACK_FONT = "Arial";
	/**
	 * These sizes are fixed for every theme instance and have no setters.
	 */
	private static final int TITLE_FONT_SIZE = 14;
	private static final int LABEL_FONT_SIZE = 12;
	private static final int TICK_FONT_SIZE = 10;

	// Line styles
	private float lineWidth = 2f;
	/**
	 * Unlike the static colors and fonts, the style fields below belong to each instance and can
	 * be changed.
	 */
	private int markerSize = 3;
	private boolean showMarkers = false;

	// Bar styles
	private boolean gradientBars = false;
	/**
	 * This is a fraction, 0.2 by default. setBarSpacing does not enforce the 0.0–1.0 range.
	 */
	private double barSpacing = 0.2;

	// Grid styles
	private boolean showHorizontalGrid = true;
	/**
	 * By default only horizontal grid lines are on.
	 */
	private boolean showVerticalGrid = false;

	/**
	 * Gets the color for a specific series index.
	 * Colors cycle if more series than palette colors.
	 *
	 * @param seriesIndex the series index (0-based)
	 * @return RGB color
	 */
	public RGB getSeriesColor(int seriesIndex) {
		// Negative indexes map to the first color. Otherwise % would give a negative index and
		// throw ArrayIndexOutOfBoundsException.
		if (seriesIndex < 0) {
			return NATURE_COLORS[0];
		}
		// Colors cycle through six entries, so index 7 gives 7 % 6 = 1, the second color.
		return NATURE_COLORS[seriesIndex % NATURE_COLORS.length];
	}

	/**
	 * Gets the background color.
	 *
	 * @return RGB color for chart background
	 */
	public RGB getBackgroundColor() {
		// The same static RGB object is returned to every caller. SWT RGB fields are public, so
		// changing them affects every theme.
		return BACKGROUND;
	}

	/**
	 * Gets the plot area background color.
	 *
	 * @return RGB color for plot area background
	 */
	public RGB getPlotBackgroundColor() {
		return PLOT_BACKGROUND;
	}

	/**
	 * Gets the grid line color.
	 *
	 * @return RGB color for grid lines
	 */
	public RGB getGridColor() {
		return GRID_COLOR;
	}

	/**
	 * Gets the text color for titles.
	 *
	 * @return RGB color for title text
	 */
	public RGB getTitleColor() {
		// Title, label and tick colors all return the same shared TEXT_COLOR.
		return TEXT_COLOR;
	}

	/**
	 * Gets the text color for labels.
	 *
	 * @return RGB color for label text
	 */
	public RGB getLabelColor() {
		return TEXT_COLOR;
	}

	/**
	 * Gets the text color for tick labels.
	 *
	 * @return RGB color for tick text
	 */
	public RGB getTickColor() {
		return TEXT_COLOR;
	}

	/**
	 * Gets the primary font family.
	 *
	 * @return font family name
	 */
	public String getFontFamily() {
		return FONT_FAMILY;
	}

	/**
	 * Gets the fallback font family.
	 *
	 * @return fallback font name
	 */
	public String getFallbackFont() {
		return FALLBACK_FONT;
	}

	/**
	 * Gets the title font size.
	 *
	 * @return font size in points
	 */
	public int getTitleFontSize() {
		return TITLE_FONT_SIZE;
	}

	/**
	 * Gets the label font size.
	 *
	 * @return font size in points
	 */
	public int getLabelFontSize() {
		return LABEL_FONT_SIZE;
	}

	/**
	 * Gets the tick font size.
	 *
	 * @return font size in points
	 */
	public int getTickFontSize() {
		return TICK_FONT_SIZE;
	}

	/**
	 * Gets the line width for line charts.
	 *
	 * @return line width in pixels
	 */
	public float getLineWidth() {
		return lineWidth;
	}

	/**
	 * Gets the marker size for scatter points.
	 *
	 * @return marker size in pixels
	 */
	public int getMarkerSize() {
		return markerSize;
	}

	/**
	 * Checks if markers should be shown on line charts.
	 *
	 * @return true if markers should be shown
	 */
	public boolean isShowMarkers() {
		return showMarkers;
	}

	/**
	 * Checks if gradient fills should be used for bars.
	 *
	 * @return true if gradients should be used
	 */
	public boolean isGradientBars() {
		return gradientBars;
	}

	/**
	 * Gets the bar spacing (0.0 to 1.0).
	 *
	 * @return spacing fraction between bars
	 */
	public double getBarSpacing() {
		return barSpacing;
	}

	/**
	 * Checks if horizontal grid lines should be shown.
	 *
	 * @return true if horizontal grid should be shown
	 */
	public boolean isShowHorizontalGrid() {
		return showHorizontalGrid;
	}

	/**
	 * Checks if vertical grid lines should be shown.
	 *
	 * @return true if vertical grid should be shown
	 */
	public boolean isShowVerticalGrid() {
		return showVerticalGrid;
	}

	// Setters for customization

	/**
	 * Sets the line width.
	 *
	 * @param width line width in pixels
	 */
	public void setLineWidth(float width) {
		// None of these setters validate their values.
		this.lineWidth = width;
	}

	/**
	 * Sets the marker size.
	 *
	 * @param size marker size in pixels
	 */
	public void setMarkerSize(int size) {
		this.markerSize = size;
	}

	/**
	 * Sets whether to show markers on line charts.
	 *
	 * @param show true to show markers
	 */
	public void setShowMarkers(boolean show) {
		this.showMarkers = show;
	}

	/**
	 * Sets whether to use gradient fills for bars.
	 *
	 * @param gradient true for gradient fills
	 */
	public void setGradientBars(boolean gradient) {
		this.gradientBars = gradient;
	}

	/**
	 * Sets the bar spacing.
	 *
	 * @param spacing spacing fraction (0.0 to 1.0)
	 */
	public void setBarSpacing(double spacing) {
		this.barSpacing = spacing;
	}

	/**
	 * Sets whether to show horizontal grid lines.
	 *
	 * @param show true to show horizontal grid
	 */
	public void setShowHorizontalGrid(boolean show) {
		this.showHorizontalGrid = show;
	}

	/**
	 * Sets whether to show vertical grid lines.
	 *
	 * @param show true to show vertical grid
	 */
	public void setShowVerticalGrid(boolean show) {
		this.showVerticalGrid = show;
	}
}
