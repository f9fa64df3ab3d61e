/*
 * Callback for an operation made of steps: stepCompleted counts progress, and checkForCancellation
 * throws to stop the operation.
 */
package com.dalvinia.util.progress;

/**
 * Follows an operation made of steps, and may cancel it.
 */
public interface ProgressListener {
	/**
	 * @throws CancelledOperationException when the operation is to stop.
	 */
	void checkForCancellation() throws CancelledOperationException;

	void stepCompleted();
}
