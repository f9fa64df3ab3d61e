/*
 * Callback that receives each change of type T through changed.
 */
package com.dalvinia.util.modification_listeners;

/**
 * Told of each change.
 */
public interface ChangeListener<T> {
	void changed(T change);
}
