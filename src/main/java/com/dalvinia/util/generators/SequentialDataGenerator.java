/*
 * Builds a list of number strings that counts up from _l_start by _l_increment and wraps back to
 * _l_start once past _l_end. Each number is wrapped with _prefix and _suffix by the inherited
 * affix, and the loop checks keep_going before every value.
 */
package com.dalvinia.util.generators;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Counts from a start to an end by an increment, starting over at the start after the end (once
 * through when no quantity is given, as the dataset fill dialog asks), between an optional prefix
 * and suffix. With fill, the numbers are padded with zeros to the width of the end.
 */
public class SequentialDataGenerator extends DataGenerator {
	private static final long serialVersionUID = 1L;

	public final boolean _fill;
	public final long _l_start;
	public final long _l_end;
	public final long _l_increment;
	public final String _prefix;
	public final String _suffix;

	public SequentialDataGenerator(boolean fill, long start, long end, long increment, String prefix, String suffix) {
		if (increment <= 0)
			throw new IllegalArgumentException("increment " + increment);
		_fill = fill;
		_l_start = start;
		// An end below the start is raised to the start, so start 5 with end 2 yields only 5,
		// repeated.
		_l_end = Math.max(start, end);
		_l_increment = increment;
		_prefix = prefix;
		_suffix = suffix;
	}

	/** @param quantity how many values to make; 0 for one pass from the start to the end. */
	@Override
	public List<String> generate(int quantity, AtomicBoolean keep_going) {
		// A quantity of zero or less means one pass: start 1, end 10, increment 3 gives (10-1)/3+1
		// = 4 values, 1, 4, 7 and 10; the count is capped at Integer.MAX_VALUE.
		if (quantity <= 0)
			quantity = (int) Math.min(Integer.MAX_VALUE, (_l_end - _l_start) / _l_increment + 1);
		List<String> result = new ArrayList<String>(quantity);
		// The fill width is the digit count of the end, so end 10 gives "%02d" and 4 becomes "04".
		String format = _fill ? "%0" + Long.toString(_l_end).length() + "d" : "%d";
		long value = _l_start;
		// When keep_going turns false the loop stops and the values made so far are returned.
		for (int i = 0; i < quantity && keep_going.get(); i++) {
			result.add(affix(_prefix, String.format(format, value), _suffix));
			value += _l_increment;
			// With quantity 6 in the example above, the values are 1, 4, 7, 10, then 1, 4 after
			// the wrap.
			if (value > _l_end)
				value = _l_start;
		}
		return result;
	}
}
