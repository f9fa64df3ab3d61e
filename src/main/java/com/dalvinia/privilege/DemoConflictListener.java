/*
 * Called on the DemoConflictMonitor thread with the sender's IP address as text.
 */
package com.dalvinia.privilege;

/** Told when the same demo installation runs on another machine of the network. */
public interface DemoConflictListener {

	void demoConflictDetected(String address);
}
