/*
 * Base checked exception for licence errors, narrowed by ActivationException and
 * DuplicateLicenseImportException.
 */
package com.dalvinia.privilege;

/** A licence that can't be read, verified, installed or activated. */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}

	public LicenseException(String message, Throwable cause) {
		super(message, cause);
	}
}
