package com.dalvinia.chart.swt;

import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ChartData - Framework-agnostic data model for chart data.
 *
 * <p>Provides a type-safe way to organize and store data points for charting:
 * <ul>
 *   <li>Support for multiple data series with names</li>
 *   <li>Optional explicit X-axis range</li>
 *   <li>Optional data units and axis formatting</li>
 *   <li>Categorical data support for clustered bar charts</li>
 * </ul>
 *
 * <p>Example usage for time series:
 * <pre>{@code
 * ChartData chartData = new ChartData();
 *
 * Series cpuSeries = new Series("CPU Usage");
 * cpuSeries.addPoint(0, 25.5);
 * cpuSeries.addPoint(1, 30.2);
 * cpuSeries.addPoint(2, 28.7);
 *
 * chartData.addSeries("CPU", cpuSeries);
 * chartData.setDataUnit("%");
 * }</pre>
 *
 * <p>Example usage for clustered bar chart:
 * <pre>{@code
 * ChartData chartData = new ChartData();
 * chartData.setChartType(ChartType.CLUSTERED_BAR);
 *
 * Series web1 = new Series("web-server-01");
 * web1.addCategoryValue("prod-vpc", 45.2);
 * web1.addCategoryValue("dev-vpc", 25.1);
 *
 * Series web2 = new Series("web-server-02");
 * web2.addCategoryValue("prod-vpc", 38.7);
 * web2.addCategoryValue("dev-vpc", 15.3);
 *
 * chartData.addSeries("web1", web1);
 * chartData.addSeries("web2", web2);
 * }</pre>
 *
 * <p>This class is framework-agnostic and contains no SWT dependencies.
 */
public class ChartData {

	/**
	 * The map is a HashMap, so getAllSeries and getSeriesNames do not keep insertion order. The
	 * key is the name given here, which may differ from Series.getName().
	 */
	private final Map<String, Series> seriesMap;
	private String dataUnit;
	private ChartConfig.ChartType chartType;
	/**
	 * These chart-level categories are separate from each Series' own categories. addCategoryValue
	 * never adds to this list.
	 */
	private final List<String> categories; // For categorical charts
	private Format yAxisFormat;
    private Double xAxisMin = null;
    private Double xAxisMax = null;
	private Format xAxisFormat;

	/**
	 * Creates a new empty chart data container.
	 */
	public ChartData() {
		this.seriesMap = new HashMap<String, Series>();
		this.categories = new ArrayList<String>();
	}

	/**
	 * Adds a data series with the specified name.
	 *
	 * @param name the series name
	 * @param series the data series
	 */
	public void addSeries(String name, Series series) {
		// A series with an existing name silently replaces the earlier one.
		seriesMap.put(name, series);
	}

	/**
	 * Adds a new empty series with the specified name and returns it.
	 *
	 * @param name the series name
	 * @return the created series
	 */
	public Series addSeries(String name) {
		Series series = new Series(name);
		// This also replaces any series already stored under the name.
		seriesMap.put(name, series);
		return series;
	}

	/**
	 * Gets a series by name.
	 *
	 * @param name the series name
	 * @return the series, or null if not found
	 */
	public Series getSeries(String name) {
		return seriesMap.get(name);
	}

	/**
	 * Gets all series as a map.
	 *
	 * @return map of series name to series
	 */
	public Map<String, Series> getAllSeriesMap() {
		// This is a shallow copy: the map is new, but the Series objects are shared and mutable.
		return new HashMap<String, Series>(seriesMap);
	}

	/**
	 * Gets all series values.
	 *
	 * @return list of all data series
	 */
	public List<Series> getAllSeries() {
		return new ArrayList<Series>(seriesMap.values());
	}

	/**
	 * Gets all series names.
	 *
	 * @return list of series names
	 */
	public List<String> getSeriesNames() {
		return new ArrayList<String>(seriesMap.keySet());
	}

	/**
	 * Removes all series.
	 */
	public void clear() {
		// Only series are removed. Categories, unit, formats, chart type and the X range stay set.
		seriesMap.clear();
	}

	/**
	 * Gets the data unit (e.g., "bytes", "ms", "%").
	 *
	 * @return data unit string
	 */
	public String getDataUnit() {
		return dataUnit;
	}

	/**
	 * Sets the data unit.
	 *
	 * @param unit the data unit string
	 */
	public void setDataUnit(String unit) {
		this.dataUnit = unit;
	}

	/**
	 * Gets the chart type hint.
	 *
	 * @return the recommended chart type
	 */
	public ChartConfig.ChartType getChartType() {
		return chartType;
	}

	/**
	 * Sets the chart type hint.
	 *
	 * @param chartType the recommended chart type
	 */
	public void setChartType(ChartConfig.ChartType chartType) {
		this.chartType = chartType;
	}

	/**
	 * Adds a category for categorical data (used in clustered bar charts).
	 *
	 * @param category the category name
	 */
	public void addCategory(String category) {
		// This keeps first-insertion order and ignores duplicates, using a linear search.
		if (!categories.contains(category)) {
			categories.add(category);
		}
	}

	/**
	 * Gets all categories for categorical data.
	 *
	 * @return list of category names
	 */
	public List<String> getCategories() {
		return new ArrayList<String>(categories);
	}

	/**
	 * Gets the Y-axis format.
	 *
	 * @return the format used for Y-axis values
	 */
	public Format getYAxisFormat() {
		return yAxisFormat;
	}


	/**
	 * Sets the Y-axis format.
	 *
	 * @param format the format to use for displaying Y-axis values
	 */
	public void setYAxisFormat(Format format) {
		this.yAxisFormat = format;
	}

    /**
     * Sets explicit X-axis range. This overrides auto-ranging.
     *
     * @param min the explicit minimum X value
     * @param max the explicit maximum X value
     */
    public void setXAxisRange(double min, double max) {
        // No ordering check is made between min and max. Once set, both stay non-null, because
        // nothing here returns them to auto-range.
        this.xAxisMin = min;
        this.xAxisMax = max;
    }

    /**
     * Gets the explicit X-axis minimum value (if set).
     *
     * @return the X-axis minimum, or null if using auto-range
     */
    public Double getXAxisMin() {
        return xAxisMin;
    }

    /**
     * Gets the explicit X-axis maximum value (if set).
     *
     * @return the X-axis maximum, or null if using auto-range
     */
    public Double getXAxisMax() {
        return xAxisMax;
    }

    /**
     * Checks if explicit X-axis range is set.
     *
     * @return true if X-axis range is explicitly set
     */
    public boolean hasExplicitXAxisRange() {
        // Setting only one bound is not possible through the setter, but both are still required
        // here.
        return xAxisMin != null && xAxisMax != null;
    }


	/**
	 * Gets the X-axis format.
	 *
	 * @return the format used for X-axis values
	 */
	public Format getXAxisFormat() {
		return xAxisFormat;
	}

	/**
	 * Sets the X-axis format.
	 *
	 * @param format the format to use for displaying X-axis values
	 */
	public void setXAxisFormat(Format format) {
		this.xAxisFormat = format;
	}

	/**
	 * A single data series with x, y coordinates and optional labels.
	 * Supports both numerical and categorical data.
	 */
	public static class Series {
		private final String name;
		private final List<DataPoint> points;
		private final List<String> categories; // For categorical series
		private String color; // Optional color for the series

		/**
		 * Creates a new series.
		 *
		 * @param name the series name
		 */
		public Series(String name) {
			this.name = name;
			this.points = new ArrayList<DataPoint>();
			this.categories = new ArrayList<String>();
		}

		/**
		 * Gets the series name.
		 *
		 * @return series name
		 */
		public String getName() {
			return name;
		}

		/**
		 * Adds a data point with numeric coordinates.
		 *
		 * @param x X-axis value
		 * @param y Y-axis value
		 */
		public void addPoint(double x, double y) {
			points.add(new DataPoint(x, y));
		}

		/**
		 * Adds a data point with a label (for category details).
		 *
		 * @param x X-axis value
		 * @param y Y-axis value
		 * @param label display label for the point
		 */
		public void addPoint(double x, double y, String label) {
			points.add(new DataPoint(x, y, label));
		}

		/**
		 * Gets all data points.
		 *
		 * @return list of data points
		 */
		public List<DataPoint> getPoints() {
			// This copies the list; the DataPoint objects themselves cannot be changed.
			return new ArrayList<DataPoint>(points);
		}

		/**
		 * Gets X values as an array.
		 *
		 * @return array of X values
		 */
		public double[] getXValues() {
			// Values come out in insertion order, in step with getYValues.
			return points.stream().mapToDouble(DataPoint::getX).toArray();
		}

		/**
		 * Gets Y values as an array.
		 *
		 * @return array of Y values
		 */
		public double[] getYValues() {
			return points.stream().mapToDouble(DataPoint::getY).toArray();
		}

		/**
		 * Gets the number of data points.
		 *
		 * @return point count
		 */
		public int getPointCount() {
			return points.size();
		}

		/**
		 * Clears all points from this series.
		 */
		public void clear() {
			// The categories are kept, so later addCategoryValue calls reuse the old indexes as X
			// values.
			points.clear();
		}

		/**
		 * Gets the series color.
		 *
		 * @return color string
		 */
		public String getColor() {
			return color;
		}

		/**
		 * Sets the series color.
		 *
		 * @param color color string
		 */
		public void setColor(String color) {
			this.color = color;
		}

		/**
		 * Adds a category for this series (used in clustered bar charts).
		 *
		 * @param category the category name
		 */
		public void addCategory(String category) {
			// Unlike ChartData.addCategory, this allows duplicates. addCategoryValue then maps a
			// repeated name to its first index.
			categories.add(category);
		}

		/**
		 * Gets all categories for this series.
		 *
		 * @return array of category names
		 */
		public String[] getCategories() {
			return categories.toArray(new String[0]);
		}

		/**
		 * Checks if this series has categorical data.
		 *
		 * @return true if categories are defined
		 */
		public boolean hasCategories() {
			return !categories.isEmpty();
		}

		/**
		 * Adds a value for a specific category.
		 * This method automatically creates a data point with the category as label.
		 *
		 * @param category the category name
		 * @param value the value for this category
		 */
		public void addCategoryValue(String category, double value) {
			// Find the category index
			int index = categories.indexOf(category);
			// The X value is the category's index. For example, "prod" then "dev" then "prod" give
			// x = 0, 1, 0. A repeated category adds another point at the same X.
			if (index < 0) {
				categories.add(category);
				index = categories.size() - 1;
			}

			// Add point with category label
			addPoint(index, value, category);
		}
	}

	/**
	 * A single data point with x, y coordinates and optional label.
	 */
	public static class DataPoint {
		private final double x;
		private final double y;
		private final String label;

		/**
		 * Creates a data point.
		 *
		 * @param x X-axis value
		 * @param y Y-axis value
		 */
		public DataPoint(double x, double y) {
			this(x, y, null);
		}

		/**
		 * Creates a data point with a label.
		 *
		 * @param x X-axis value
		 * @param y Y-axis value
		 * @param label display label
		 */
		public DataPoint(double x, double y, String label) {
			this.x = x;
			this.y = y;
			this.label = label;
		}

		/**
		 * Gets the X coordinate.
		 *
		 * @return X value
		 */
		public double getX() {
			return x;
		}

		/**
		 * Gets the Y coordinate.
		 *
		 * @return Y value
		 */
		public double getY() {
			return y;
		}

		/**
		 * Gets the point label.
		 *
		 * @return label, or null if no label specified
		 */
		public String getLabel() {
			return label;
		}

		@Override
		public String toString() {
			// The label takes precedence. Otherwise two decimals are shown in the default locale,
			// so (1.5, 2) gives "(1.50, 2.00)".
			return label != null ? label : String.format("(%.2f, %.2f)", x, y);
		}
	}
}
