/*
 * Renders bit rates with a scaling unit and at most one decimal in the context's locale, at a
 * minimum width of 12.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;

import java.text.NumberFormat;

/**
 * Bandwidth in bits per second with a unit: 1500 gives "1.5 Kbps".
 */
public class BandwidthRenderer extends MetricRenderer
{
	private static final long serialVersionUID = 1L;
	private static final String[] UNITS = { "bps", "Kbps", "Mbps", "Gbps" };

	public BandwidthRenderer()
	{
		super(12);
	}

	protected String renderNumber(Number value, MetricRenderingContext context)
	{
		double amount = value.doubleValue();
		int unit = 0;
		// Divides by 1000 until the amount is under 1000 or the last unit is reached. So 2500000
		// gives 2.5 Mbps, while 5000000000000 stays at 5000 Gbps with locale grouping.
		while (Math.abs(amount) >= 1000d && unit < UNITS.length - 1)
		{
			amount /= 1000d;
			unit++;
		}
		NumberFormat format = NumberFormat.getNumberInstance(context.getLocale());
		format.setMaximumFractionDigits(1);
		return format.format(amount) + " " + UNITS[unit];
	}
}
