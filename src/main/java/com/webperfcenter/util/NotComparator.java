/*
 * Reverses any comparator by swapping the arguments it passes on.
 */
package com.webperfcenter.util;

import java.util.Comparator;

/**
 * The reverse of a comparator.
 */
public class NotComparator<T> implements Comparator<T> {
	private final Comparator<? super T> _comparator;

	public NotComparator(Comparator<? super T> comparator) {
		_comparator = comparator;
	}

	public static <T> Comparator<T> not(Comparator<T> comparator) {
		return new NotComparator<T>(comparator);
	}

	@Override
	public int compare(T a, T b) {
		// Swapping the arguments instead of negating the result avoids overflow when the wrapped
		// comparator returns Integer.MIN_VALUE.
		return _comparator.compare(b, a);
	}
}
