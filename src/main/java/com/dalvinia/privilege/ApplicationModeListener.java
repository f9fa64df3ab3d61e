/*
 * Implementations register through ApplicationMode.addListener and run on the thread that calls
 * notifyNewMode.
 */
package com.dalvinia.privilege;

/** Told the product's mode each time it is announced. */
public interface ApplicationModeListener {

	void modeChanged(ApplicationMode.Mode mode);
}
