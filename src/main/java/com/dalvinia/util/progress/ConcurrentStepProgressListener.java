/*
 * Adds stepFailed to ProgressListener, so a failed step can be reported with its exception.
 */
package com.dalvinia.util.progress;

/**
 * Follows an operation whose steps run at the same time; a step may fail without ending the others.
 */
public interface ConcurrentStepProgressListener extends ProgressListener {
	void stepFailed(Exception ex);
}
