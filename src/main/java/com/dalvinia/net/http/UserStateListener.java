/*
 * Callbacks that UserState makes after each set or clear, outside its lock.
 */
package com.dalvinia.net.http;

/** Told when a user variable of a {@link UserState} is set or cleared. */
public interface UserStateListener {

	void variableChanged(String name, byte[] newValue);

	void variableCleared(String name);
}
