/*
 * Exposes the object that guards an object's changes, for readers that want a consistent view.
 */
package com.dalvinia.util.threads;

/**
 * An object whose changes are made while holding its lock, so the user interface can read it in a
 * consistent state by holding the same lock.
 */
public interface UILockableObject {
	Object getModificationLock();
}
