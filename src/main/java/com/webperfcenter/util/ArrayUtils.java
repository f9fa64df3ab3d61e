/*
 * Offers static helpers that build a changed copy of an array and keep the runtime component type,
 * so a String[] yields a String[]. Removing and rotating locate items by equals through indexOf,
 * and return the array given when nothing changes. Inserting and rotating take a target index.
 */
package com.webperfcenter.util;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Copy-on-write array helpers. Every change returns a new array and leaves the given one as it
 * was; a change that changes nothing returns the given array itself.
 */
public class ArrayUtils {
	private ArrayUtils() {
	}

	@SuppressWarnings("unchecked")
	private static <T> T[] newArray(T[] like, int length) {
		// The component type comes from the given array's runtime class, because a generic T[]
		// cannot be created directly.
		return (T[]) Array.newInstance(like.getClass().getComponentType(), length);
	}

	/**
	 * @return a copy of the array with the item appended.
	 */
	public static <T> T[] addTo(T[] array, T item) {
		// copyOf keeps the runtime type and adds a null slot, which the item then fills.
		T[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = item;
		return result;
	}

	public static String[] addToStringArray(String[] array, String item) {
		return addTo(array, item);
	}

	/**
	 * @return a copy of the array without the first occurrence of the item, or the array itself
	 *         when it doesn't hold the item.
	 */
	public static <T> T[] removeFrom(T[] array, T item) {
		int index = indexOf(array, item);
		if (index < 0)
			return array;
		T[] result = newArray(array, array.length - 1);
		System.arraycopy(array, 0, result, 0, index);
		// Example: removing b from [a, b, c] copies a, then shifts c into index 1.
		System.arraycopy(array, index + 1, result, index, array.length - index - 1);
		return result;
	}

	/**
	 * @return the index of the first element equal to the item (null matches null), or -1.
	 */
	public static <T> int indexOf(T[] array, T item) {
		for (int i = 0; i < array.length; i++) {
			// The item's equals is the one called, and a null item matches only null elements.
			if (item == null ? array[i] == null : item.equals(array[i]))
				return i;
		}
		return -1;
	}

	public static int findInStringArray(String[] array, String item) {
		return indexOf(array, item);
	}

	/**
	 * @return a copy of the array with the element at the index replaced.
	 */
	public static <T> T[] replaceIndex(T[] array, T item, int index) {
		// The copy is shallow, and an index out of range throws ArrayIndexOutOfBoundsException.
		T[] result = array.clone();
		result[index] = item;
		return result;
	}

	/**
	 * @return a copy of the array with the item inserted at the index.
	 */
	public static <T> T[] insert(T[] array, T item, int index) {
		// The index runs from 0 to length, and an index equal to length appends: inserting x at 1
		// in [a, b] gives [a, x, b].
		T[] result = newArray(array, array.length + 1);
		System.arraycopy(array, 0, result, 0, index);
		result[index] = item;
		System.arraycopy(array, index, result, index + 1, array.length - index);
		return result;
	}

	/**
	 * @return a copy of the array with the items inserted at the index, in their order.
	 */
	public static <T> T[] insert(T[] array, T[] items, int index) {
		T[] result = newArray(array, array.length + items.length);
		System.arraycopy(array, 0, result, 0, index);
		System.arraycopy(items, 0, result, index, items.length);
		// Elements from the index onward move up by items.length.
		System.arraycopy(array, index, result, index + items.length, array.length - index);
		return result;
	}

	/**
	 * @return a copy of the array with the item moved to the index, the elements between keeping
	 *         their order; the array itself when it doesn't hold the item.
	 */
	public static <T> T[] rotateToIndex(T[] array, T item, int index) {
		int from = indexOf(array, item);
		if (from < 0 || from == index)
			return array;
		// The index counts positions after the removal, so moving a to 2 in [a, b, c] gives [b, c,
		// a]; the index must not exceed length - 1.
		return insert(removeFrom(array, item), item, index);
	}

	/**
	 * @return the elements of the first array followed by those of the second.
	 */
	public static <T> T[] join(T[] first, T[] second) {
		// The result has the first array's component type, so elements of the second that do not
		// fit it throw ArrayStoreException.
		T[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * @return whether both arrays are null, or hold equal elements in the same order.
	 */
	public static boolean equals(Object[] a, Object[] b) {
		return Arrays.equals(a, b);
	}

	/**
	 * @return the last element, or null when the array is empty.
	 */
	public static <T> T last(T[] array) {
		// Null also comes back when the last element is itself null.
		return array.length == 0 ? null : array[array.length - 1];
	}
}
