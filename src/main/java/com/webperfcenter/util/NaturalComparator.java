/*
 * Chooses a comparison from the types of the two values, from numbers and strings down to a text
 * fallback.
 */
package com.webperfcenter.util;

import java.util.Comparator;

import com.dalvinia.util.StringUtils;

/**
 * Orders values in their natural order: numbers by value, strings with
 * {@link StringUtils#naturalCompare(String, String)}, other comparables by themselves, the rest by
 * their text. Null comes first.
 */
public class NaturalComparator implements Comparator<Object> {
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compare(Object a, Object b) {
		// Null sorts before everything and equals only null.
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		// Mixed number types compare by double value, so Integer 2 and Double 2.0 are equal.
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		if (a instanceof String && b instanceof String)
			return StringUtils.naturalCompare((String) a, (String) b);
		// Used only when b is an instance of a's class, so a subclass on the left with its parent
		// on the right falls through to the text comparison.
		if (a instanceof Comparable && a.getClass().isInstance(b))
			return ((Comparable) a).compareTo(b);
		return StringUtils.naturalCompare(a.toString(), b.toString());
	}
}
