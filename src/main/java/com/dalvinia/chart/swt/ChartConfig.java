package com.dalvinia.chart.swt;

/**
 * ChartConfig - Configuration for chart appearance and behavior.
 *
 * <p>Uses Builder pattern for flexible configuration:
 * <pre>{@code
 * ChartConfig config = new ChartConfig.Builder(ChartType.LINE)
 *     .title("CPU Utilization")
 *     .xAxisLabel("Time (hours)")
 *     .yAxisLabel("Usage (%)")
 *     .showLegend(true)
 *     .build();
 * }</pre>
 *
 * <p>This class is framework-agnostic and contains no SWT dependencies.
 */
public class ChartConfig {

	/**
	 * Chart types supported by the provider.
	 */
	public enum ChartType {
		/**
		 * Line chart with points connected by lines.
		 */
		LINE("Line Chart"),

		/**
		 * Vertical bar chart.
		 */
		BAR("Bar Chart"),

		/**
		 * Clustered bar chart - multiple series with bars grouped side-by-side by category.
		 * Each category has one bar per series, arranged horizontally within the category.
		 */
		CLUSTERED_BAR("Clustered Bar Chart"),

		/**
		 * Scatter plot with individual points.
		 */
		SCATTER("Scatter Plot"),

		/**
		 * Pie chart showing proportions of a whole.
		 */
		PIE("Pie Chart");

		private final String displayName;

		/**
		 * This label is for display and is separate from the constant name.
		 */
		ChartType(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	/**
	 * These fields are set only from a Builder and have no setters, so a config does not change
	 * after build().
	 */
	private ChartType type;
	private String title;
	private String xAxisLabel;
	private String yAxisLabel;
	/**
	 * These initializers are always overwritten by the constructor from the builder.
	 */
	private boolean showLegend = true;
	private boolean showTooltips = true;
	private boolean showGrid = true;
	private boolean antiAlias = true;
	private boolean enableZoom = false;

	/**
	 * Builder for ChartConfig.
	 */
	public static class Builder {
		/**
		 * The no-arg builder yields a LINE chart with empty title and axis labels and zoom off.
		 */
		private ChartType type = ChartType.LINE;
		private String title = "";
		private String xAxisLabel = "";
		private String yAxisLabel = "";
		private boolean showLegend = true;
		private boolean showTooltips = true;
		private boolean showGrid = true;
		private boolean antiAlias = true;
		private boolean enableZoom = false;

		/**
		 * Creates a builder with default settings (LINE chart).
		 */
		public Builder() {
		}

		/**
		 * Creates a builder with the specified chart type.
		 *
		 * @param type the chart type
		 */
		public Builder(ChartType type) {
			// Null is accepted as the type. No check is made here or in build().
			this.type = type;
		}

		public Builder type(ChartType type) {
			this.type = type;
			return this;
		}

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		public Builder xAxisLabel(String label) {
			this.xAxisLabel = label;
			return this;
		}

		public Builder yAxisLabel(String label) {
			this.yAxisLabel = label;
			return this;
		}

		public Builder showLegend(boolean show) {
			this.showLegend = show;
			return this;
		}

		public Builder showTooltips(boolean show) {
			this.showTooltips = show;
			return this;
		}

		public Builder showGrid(boolean show) {
			this.showGrid = show;
			return this;
		}

		public Builder antiAlias(boolean enable) {
			this.antiAlias = enable;
			return this;
		}

		public Builder enableZoom(boolean enable) {
			this.enableZoom = enable;
			return this;
		}

		public ChartConfig build() {
			// Each call snapshots the builder's current values, so one builder can produce several
			// differing configs.
			return new ChartConfig(this);
		}
	}

	/**
	 * Create configuration from builder.
	 *
	 * @param builder the builder configuration
	 */
	private ChartConfig(Builder builder) {
		this.type = builder.type;
		this.title = builder.title;
		this.xAxisLabel = builder.xAxisLabel;
		this.yAxisLabel = builder.yAxisLabel;
		this.showLegend = builder.showLegend;
		this.showTooltips = builder.showTooltips;
		this.showGrid = builder.showGrid;
		this.antiAlias = builder.antiAlias;
		this.enableZoom = builder.enableZoom;
	}

	// Getters
	public ChartType getType() { return type; }
	public String getTitle() { return title; }
	public String getXAxisLabel() { return xAxisLabel; }
	public String getYAxisLabel() { return yAxisLabel; }
	public boolean isShowLegend() { return showLegend; }
	public boolean isShowTooltips() { return showTooltips; }
	public boolean isShowGrid() { return showGrid; }
	public boolean isAntiAlias() { return antiAlias; }
	public boolean isEnableZoom() { return enableZoom; }
}
