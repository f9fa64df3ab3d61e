/*
 * Unchecked, so it can leave listener and enumeration callbacks that declare no exceptions and
 * reach whoever started the check.
 */
package com.dalvinia.analyzer.testvalidation;

/**
 * Thrown when a testcase or load profile is found unfit to replay, or the user declined to go on.
 */
public class ReplayValidationFailure extends RuntimeException {

	public ReplayValidationFailure(String message) {
		super(message);
	}

	public ReplayValidationFailure(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Needed because RuntimeException is serializable.
	 */
	private static final long serialVersionUID = 1L;
}
