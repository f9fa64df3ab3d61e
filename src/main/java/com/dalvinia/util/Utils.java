package com.dalvinia.util;

/**
 * Null-safe helpers for equality, hashing and class lookup.
 */
public class Utils {
	private Utils() {
	}

	/**
	 * @return whether both are null or the first equals the second.
	 */
	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * @return the hash code of the object, or 0 for null.
	 */
	public static int lookupHash(Object o) {
		return o == null ? 0 : o.hashCode();
	}

	/**
	 * @return the class of the object, or null for null.
	 */
	public static Class<?> lookupClass(Object o) {
		return o == null ? null : o.getClass();
	}

	/**
	 * @return whether min &lt;= value &lt;= max.
	 */
	public static boolean checkBoundries(int min, int value, int max) {
		return min <= value && value <= max;
	}

	/**
	 * @return the greater of the two; the first when they are equal.
	 */
	public static <T extends Comparable<? super T>> T max(T a, T b) {
		return b.compareTo(a) > 0 ? b : a;
	}

	public static int compareLongs(long a, long b) {
		return Long.compare(a, b);
	}
}
