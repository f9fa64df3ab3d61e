/*
 * Identifies one metric column of one metric set and round-trips it through a text form such as
 * "12,3", using saveAsString and the String constructor. Equality and hashing use both numbers.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import java.io.Serializable;

/**
 * One metric of one metric set, chosen for a chart. Saved as "set_id,metric_index".
 */
public class MetricSelection implements Serializable
{
	private static final long serialVersionUID = 1L;

	public MetricSelection(int set_id, int metric_index)
	{
		_set_id = set_id;
		_metric_index = metric_index;
	}

	/**
	 * Reads a selection saved by saveAsString.
	 *
	 * @throws IllegalArgumentException when the text is not "number,number"
	 */
	public MetricSelection(String saved)
	{
		int comma = saved.indexOf(',');
		if (comma < 0)
			throw new IllegalArgumentException("Not a metric selection: " + saved);
		try
		{
			// Whitespace around each number is trimmed, so " 12 , 3 " reads as set 12, metric 3.
			// Only the first comma splits the text, so "1,2,3" fails because "2,3" does not parse.
			_set_id = Integer.parseInt(saved.substring(0, comma).trim());
			_metric_index = Integer.parseInt(saved.substring(comma + 1).trim());
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("Not a metric selection: " + saved, e);
		}
	}

	public String saveAsString()
	{
		return _set_id + "," + _metric_index;
	}

	public boolean equals(Object other)
	{
		return other instanceof MetricSelection && ((MetricSelection) other)._set_id == _set_id
			&& ((MetricSelection) other)._metric_index == _metric_index;
	}

	public int hashCode()
	{
		// For example, set 2 with metric 5 hashes to 67.
		return _set_id * 31 + _metric_index;
	}

	public int _set_id;
	public int _metric_index;
}
