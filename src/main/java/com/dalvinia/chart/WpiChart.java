/*
 * Holds a chart's descriptor and its ordered list of items, guarded by one private lock.
 * Subclasses build the actual chart from these. They synchronize on the same lock through
 * getModificationLock, and live updates take it too, so item changes and chart building never
 * overlap.
 */
package com.dalvinia.chart;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.JFreeChart;

/**
 * The model of a chart: a descriptor and the series (items) drawn from metric sets. It makes a
 * JFreeChart of them on request; makers and drawers synchronize on the modification lock.
 */
public abstract class WpiChart
{
	protected WpiChart(ChartDescriptor descriptor)
	{
		_descriptor = descriptor;
	}

	/**
	 * Builds the chart of the current samples on the given background.
	 */
	public abstract JFreeChart createChart(Color background);

	public ChartDescriptor getChartDescriptor()
	{
		return _descriptor;
	}

	public void addChartItemDescriptor(ChartItemDescriptor item)
	{
		synchronized (_lock)
		{
			_items.add(item);
		}
	}

	public int getNumberChartItemDescriptors()
	{
		synchronized (_lock)
		{
			return _items.size();
		}
	}

	public ChartItemDescriptor getChartItemDescriptor(int index)
	{
		synchronized (_lock)
		{
			// An index out of range yields null instead of an exception.
			return index >= 0 && index < _items.size() ? _items.get(index) : null;
		}
	}

	/**
	 * Exposes the internal lock so subclasses and their listeners can serialize with item changes.
	 */
	public Object getModificationLock()
	{
		return _lock;
	}

	/**
	 * Lets go of the metric sets; the chart shows nothing afterwards.
	 */
	public void destroy()
	{
		synchronized (_lock)
		{
			// Only the items are dropped; subclasses release their own subscriptions first.
			_items.clear();
		}
	}

	private final ChartDescriptor _descriptor;
	private final List<ChartItemDescriptor> _items = new ArrayList<ChartItemDescriptor>();
	/**
	 * A private object, so no outside code can hold this lock unless it asks for it.
	 */
	private final Object _lock = new Object();
}
