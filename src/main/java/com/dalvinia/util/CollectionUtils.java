/*
 * Static helpers for picking, comparing and converting elements of collections.
 */
package com.dalvinia.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helpers for collections.
 */
public class CollectionUtils {
	private CollectionUtils() {
	}

	/**
	 * @return the first element in the collection's order, or null when it is empty.
	 */
	public static <T> T first(Collection<T> collection) {
		Iterator<T> it = collection.iterator();
		// Also returns null when the first element is null, so null can't tell an empty collection
		// apart.
		return it.hasNext() ? it.next() : null;
	}

	/**
	 * @return the last element, or null when the list is empty.
	 */
	public static <T> T last(List<T> list) {
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/**
	 * @return the values that occur more than once, sorted.
	 */
	public static <T extends Comparable<? super T>> Set<T> getDuplicates(List<T> values) {
		// A value counts as a duplicate when the hash set already holds it. The sorted set keeps
		// each duplicate once, so [b, a, b, a, b] gives {a, b}.
		Set<T> seen = new HashSet<T>();
		Set<T> duplicates = new TreeSet<T>();
		for (T value : values) {
			if (!seen.add(value))
				duplicates.add(value);
		}
		return duplicates;
	}

	/**
	 * @return whether the collection holds this very object.
	 */
	public static boolean containsIdentity(Collection<?> collection, Object o) {
		for (Object element : collection) {
			// Compares by reference, not equals, so an equal but different object is not found.
			if (element == o)
				return true;
		}
		return false;
	}

	/**
	 * @return the elements, in order, in an array of the type.
	 * @throws ClassCastException when an element is not of the type.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] castAll(Collection<?> collection, Class<T> type) {
		// The array is made with the runtime class, so it really is a T[] and not an Object[] cast
		// to one.
		T[] result = (T[]) Array.newInstance(type, collection.size());
		int i = 0;
		for (Object element : collection)
			result[i++] = type.cast(element);
		return result;
	}
}
