package com.dalvinia.plugin.wpicore.portal;

/**
 * Exception thrown when dashboard URL cannot be generated.
 */
public class DashboardAccessException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public DashboardAccessException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause so it stays visible in logs.
	 */
	public DashboardAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
