/*
 * Searches an exception's cause chain for an AWS service exception. If one is found, it either
 * rewraps it into a message meant for the user or tests it for request throttling. Both public
 * methods share the same bounded search.
 */
package com.dalvinia.cloud.abstraction;

import software.amazon.awssdk.awscore.exception.AwsServiceException;

/**
 * Turns the exceptions of the AWS SDK into exceptions with a message for the user.
 */
public class AwsExceptionNormalizer {

	private AwsExceptionNormalizer() {
	}

	/**
	 * An AWS service error becomes an exception whose message is its error code and message, with the
	 * original as cause; other exceptions are returned as they are.
	 */
	public static Exception normalizeException(Exception e) {
		AwsServiceException service = findServiceException(e);
		if (service == null)
			return e;
		// When error details are absent, the code is null and the SDK's own message is used alone.
		// Otherwise a code InvalidParameter with the message Bad value becomes InvalidParameter:
		// Bad value.
		String code = service.awsErrorDetails() == null ? null : service.awsErrorDetails().errorCode();
		String message = service.awsErrorDetails() == null ? service.getMessage() : service.awsErrorDetails().errorMessage();
		return new Exception(code == null ? message : code + ": " + message, e);
	}

	/** True when AWS refused the request because too many were made. */
	public static boolean isRequestLimitExceeded(Exception e) {
		AwsServiceException service = findServiceException(e);
		if (service == null)
			return false;
		// Throttling is recognised either by the SDK's own test or by the RequestLimitExceeded
		// error code.
		if (service.isThrottlingException())
			return true;
		String code = service.awsErrorDetails() == null ? null : service.awsErrorDetails().errorCode();
		return "RequestLimitExceeded".equals(code);
	}

	private static AwsServiceException findServiceException(Throwable t) {
		// Walks at most ten links of the cause chain, starting with the exception itself. The
		// limit also ends the loop if the causes form a cycle.
		for (int depth = 0; t != null && depth < 10; t = t.getCause(), depth++)
			if (t instanceof AwsServiceException)
				return (AwsServiceException) t;
		return null;
	}
}
