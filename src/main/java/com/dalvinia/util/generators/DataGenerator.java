package com.dalvinia.util.generators;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Makes values to fill a field of a dataset. A generator is kept with the field, so it is
 * serializable.
 */
public abstract class DataGenerator implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Random letters, 8 of them. */
	public static final DataGenerator DEFAULT = new RandomDataGenerator(true, 8, 8, null, null);

	/**
	 * @param quantity how many values to make.
	 * @param keep_going the generation stops, with the values made so far, once this is false.
	 * @return the values.
	 */
	public abstract List<String> generate(int quantity, AtomicBoolean keep_going);

	static String affix(String prefix, String value, String suffix) {
		if (prefix == null && suffix == null)
			return value;
		StringBuilder result = new StringBuilder();
		if (prefix != null)
			result.append(prefix);
		result.append(value);
		if (suffix != null)
			result.append(suffix);
		return result.toString();
	}
}
