/*
 * Base renderer that handles null, numbers, collections and other objects in one place. Subclasses
 * replace only the number formatting and keep the rest. It also records a minimum column width,
 * which is 8 for the shared default.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Collection;

/**
 * Turns a metric value into text; this one prints numbers with grouping and up to 2 decimals,
 * collections by their size and anything else by toString. Null is an empty text.
 */
public class MetricRenderer implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final MetricRenderer DEFAULT = new MetricRenderer(8);

	public MetricRenderer(int minimum_width)
	{
		_minimum_width = minimum_width;
	}

	public String render(Object value, MetricRenderingContext context)
	{
		if (value == null)
			return "";
		// Numbers are checked before collections, so renderNumber is the one branch subclasses
		// change.
		if (value instanceof Number)
			return renderNumber((Number) value, context);
		if (value instanceof Collection)
			return Integer.toString(((Collection<?>) value).size());
		return value.toString();
	}

	protected String renderNumber(Number value, MetricRenderingContext context)
	{
		// A new format per call follows the context's locale and is never shared between threads.
		// For example, 12345.678 gives 12,345.68 in an English locale.
		NumberFormat format = NumberFormat.getNumberInstance(context.getLocale());
		format.setMaximumFractionDigits(2);
		return format.format(value);
	}

	/**
	 * The fewest characters a column of this metric should show.
	 */
	public int getMinimumWidth()
	{
		return _minimum_width;
	}

	private final int _minimum_width;
}
