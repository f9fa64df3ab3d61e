/*
 * A checked exception keeping the message and the failure cause from validating a new monitor.
 */
package com.dalvinia.servers;

/**
 * Thrown when a configuration was accepted but its monitor could not be validated, e.g. the server
 * did not answer; the configuration is kept, disabled.
 */
public class MonitorValidationException extends Exception {

	public MonitorValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;
}
