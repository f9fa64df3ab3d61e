package com.dalvinia.swt.async;

/**
 * Interface to be implemented by UI state update workers.
 * Use when updating control properties from non-UI thread.
 */
public interface AsyncUpdateTarget {
	
	/**
     * Called to execute SWT updates.
     */
    public void execute();
	}
