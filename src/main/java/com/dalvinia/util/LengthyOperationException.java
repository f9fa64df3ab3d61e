/*
 * A checked exception, so callers must handle the case where a long operation was refused.
 */
package com.dalvinia.util;

/**
 * Thrown instead of starting an operation that would take long at a point where the user must not
 * wait for it.
 */
public class LengthyOperationException extends Exception {
	private static final long serialVersionUID = 1L;

	public LengthyOperationException(String message) {
		super(message);
	}
}
