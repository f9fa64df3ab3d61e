/*
 * Callback for each element added to a ManagedCollection, called after the element is stored.
 */
package com.dalvinia.util;

/**
 * Told of each element added to a {@link ManagedCollection}.
 */
public interface CollectionListener<T> {
	void elementAdded(T element);
}
