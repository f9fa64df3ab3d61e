/*
 * Unchecked exception telling that an engine's removal completes only in the background.
 * CloudEngineStateManager catches it and logs its message.
 */
package com.webperfcenter.trainer.controller.engines;

/**
 * Thrown when an engine is removed while it still runs: it is shut down in the background.
 */
public class AsychronousShutdownException extends RuntimeException {

	public AsychronousShutdownException(String message) {
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
