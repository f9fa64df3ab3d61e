/*
 * Receives a message for each failed replay condition; the default refuses by throwing.
 */
package com.dalvinia.analyzer.testvalidation;

/**
 * Told when a check finds a testcase unfit to replay. This base refuses the replay; subclasses may
 * ask the user and let it go on.
 */
public abstract class ReplayInvalidationListener {

	/** @throws ReplayValidationFailure to stop the replay */
	public void replayConditionFailed(String message) {
		// Unchecked, so it passes through callers such as testCase that declare no exceptions.
		throw new ReplayValidationFailure(message);
	}
}
