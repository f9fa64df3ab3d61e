/*
 * Single-callback interface that a process calls with each ProcessEvent it fires.
 */
package com.webperfcenter.process;

/**
 * Follows the steps of a running process.
 */
public interface iProcessListener {
	void update(ProcessEvent event);
}
