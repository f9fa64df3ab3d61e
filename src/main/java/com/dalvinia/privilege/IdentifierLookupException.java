/*
 * Checked exception declared by createActivationBundle; it always carries a cause, having no
 * message-only constructor.
 */
package com.dalvinia.privilege;

/** The user's licence identifier could not be read or recorded. */
public class IdentifierLookupException extends Exception {

	private static final long serialVersionUID = 1L;

	public IdentifierLookupException(String message, Throwable cause) {
		super(message, cause);
	}
}
