package com.dalvinia.util;

/**
 * Computes a value, throwing no checked exception.
 */
public interface SimpleCallable<V> {
	V call();
}
