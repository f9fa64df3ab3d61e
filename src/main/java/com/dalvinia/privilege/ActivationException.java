/*
 * Narrows LicenseException so callers can catch activation and deactivation failures apart from
 * other licence errors.
 */
package com.dalvinia.privilege;

/** Activation or deactivation of a licence failed. */
public class ActivationException extends LicenseException {

	private static final long serialVersionUID = 1L;

	public ActivationException(String message) {
		super(message);
	}

	public ActivationException(String message, Throwable cause) {
		super(message, cause);
	}
}
