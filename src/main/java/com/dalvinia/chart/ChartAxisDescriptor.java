/*
 * An immutable, serializable description of one value axis, holding only the label shown beside
 * it.
 */
package com.dalvinia.chart;

import java.io.Serializable;

/**
 * A value axis of a chart: its label.
 */
public class ChartAxisDescriptor implements Serializable
{
	private static final long serialVersionUID = 1L;

	public ChartAxisDescriptor(String label)
	{
		_label = label;
	}

	public String getLabel()
	{
		return _label;
	}

	private final String _label;
}
