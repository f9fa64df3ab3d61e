/*
 * Signals, with a message, that an engine was reached but does not suit this controller; being
 * checked, it must be caught or declared.
 */
package com.webperfcenter.trainer.controller.engines;

/**
 * Thrown when an engine answered but does not suit the controller (e.g. another version); the
 * configuration may still be kept.
 */
public class EngineValidationException extends Exception {

	public EngineValidationException(String message) {
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
