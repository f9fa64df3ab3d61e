/*
 * A checked exception, carrying only a message, for monitor settings the licence rules out.
 */
package com.dalvinia.servers;

/**
 * Thrown when a monitor is enabled that the licence does not allow.
 */
public class MonitorLicenseViolationException extends Exception {

	public MonitorLicenseViolationException(String message) {
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
