package com.dalvinia.monitoring;

/**
 * Thrown when a performance counter cannot be read (e.g. without the rights to read it).
 */
public class PerformanceMonitorException extends Exception {

	public PerformanceMonitorException(String message) {
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
