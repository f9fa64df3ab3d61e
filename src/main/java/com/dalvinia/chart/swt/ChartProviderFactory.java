package com.dalvinia.chart.swt;

/**
 * ChartProviderFactory - Factory for creating chart provider instances.
 *
 * <p>Provides factory methods for creating chart providers.
 * Only the SWT implementation is available.
 *
 * <p>Example usage:
 * <pre>{@code
 * IChartProvider provider = ChartProviderFactory.createProvider();
 * }</pre>
 *
 */
public class ChartProviderFactory {

	/**
	 * The private constructor stops instantiation, because all methods are static.
	 */
	private ChartProviderFactory() {
		// Utility class
	}

	/**
	 * Creates a chart provider.
	 *
	 * <p>Always returns an SWT-based provider.
	 *
	 * @return a chart provider instance
	 */
	public static IChartProvider createProvider() {
		// Each call returns a new provider instance.
		return new SWTChartProvider();
	}

	/**
	 * Creates a chart provider by type hint.
	 *
	 * <p>The type hint is ignored; an SWT-based provider is always returned.
	 *
	 * @param chartType the chart library type
	 * @return a chart provider instance
	 */
	public static IChartProvider createProvider(String chartType) {
		// The argument is unused, so null is accepted.
		return new SWTChartProvider();
	}

	/**
	 * Creates a chart provider for the given configuration.
	 *
	 * <p>The configuration is ignored; an SWT-based provider is always returned.
	 *
	 * @param config the chart configuration
	 * @return a chart provider instance
	 */
	public static IChartProvider createProvider(ChartConfig config) {
		// The config is unused and is not passed to the provider.
		return new SWTChartProvider();
	}
}
