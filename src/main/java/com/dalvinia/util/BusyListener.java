/*
 * Callback for a target that starts or stops being busy; the target and its new state are passed.
 */
package com.dalvinia.util;

/**
 * Told when something starts or stops being busy.
 */
public interface BusyListener {
	void busyStatusChanged(Object target, boolean busy);
}
