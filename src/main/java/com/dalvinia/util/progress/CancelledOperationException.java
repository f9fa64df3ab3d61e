/*
 * Unchecked exception that ProgressListener.checkForCancellation throws to stop an operation; both
 * constructors only pass on to RuntimeException.
 */
package com.dalvinia.util.progress;

/**
 * Thrown when the user cancelled the operation in progress. It is unchecked, so it can leave
 * callbacks that declare no exceptions, such as progress listeners.
 */
public class CancelledOperationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CancelledOperationException() {
		super();
	}

	public CancelledOperationException(String message) {
		super(message);
	}
}
