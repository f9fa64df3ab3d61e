/*
 * Renders millisecond values as seconds with exactly two decimals in the context's locale, at a
 * minimum width of 8.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;

import java.text.NumberFormat;

/**
 * Durations in milliseconds, shown in seconds with 2 decimals: 1234 gives "1.23".
 */
public class DurationRenderer extends MetricRenderer
{
	private static final long serialVersionUID = 1L;

	public DurationRenderer()
	{
		super(8);
	}

	protected String renderNumber(Number value, MetricRenderingContext context)
	{
		NumberFormat format = NumberFormat.getNumberInstance(context.getLocale());
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(2);
		// Both digit limits are 2, so 500 gives "0.50" and 2000 gives "2.00".
		return format.format(value.doubleValue() / 1000d);
	}
}
