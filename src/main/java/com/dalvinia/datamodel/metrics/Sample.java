/*
 * Stores metric values in an array indexed like the set definition; the array grows on writes
 * beyond its size, and reads outside it give null.
 */
package com.dalvinia.datamodel.metrics;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A sample holding one value per metric.
 */
public class Sample implements ISample, Serializable
{
	private static final long serialVersionUID = 1L;

	public Sample(int number_metrics)
	{
		_values = new Object[number_metrics];
	}

	public Object getMetric(int index)
	{
		return index >= 0 && index < _values.length ? _values[index] : null;
	}

	public void setMetric(int index, Object value)
	{
		// Example: a Sample(2) given index 4 grows to length 5, leaving slots 2 and 3 null.
		if (index >= _values.length)
			_values = Arrays.copyOf(_values, index + 1);
		_values[index] = value;
	}

	public String toString()
	{
		return Arrays.toString(_values);
	}

	private Object[] _values;
}
