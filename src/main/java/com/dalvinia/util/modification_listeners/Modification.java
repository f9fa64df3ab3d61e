/*
 * Function from a value to its changed value, built by Modifications.
 */
package com.dalvinia.util.modification_listeners;

/**
 * A change to a value: given the value, it gives the changed value.
 */
public interface Modification<T> {
	T modify(T value);
}
