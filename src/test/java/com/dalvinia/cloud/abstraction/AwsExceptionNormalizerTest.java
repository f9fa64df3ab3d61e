/*
 * Checks how AwsExceptionNormalizer treats AWS service errors. A service error found as the cause
 * of another exception turns into one whose message is the error code, a colon and the error
 * message. The RequestLimitExceeded code is recognized as a request limit. An exception holding no
 * service error comes back as the very same object.
 */
package com.dalvinia.cloud.abstraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.awscore.exception.AwsErrorDetails;
import software.amazon.awssdk.awscore.exception.AwsServiceException;

class AwsExceptionNormalizerTest
{
	private static AwsServiceException serviceError(String code, String message)
	{
		// Builds a service error carrying only an error code and a message, the two values the
		// normalized messages below are made from.
		return (AwsServiceException) AwsServiceException.builder()
			.awsErrorDetails(AwsErrorDetails.builder().errorCode(code).errorMessage(message).build()).build();
	}

	@Test
	void aServiceErrorInsideAnotherExceptionGetsItsCodeAndMessage()
	{
		Exception wrapped = new Exception("launch failed", serviceError("InvalidAMIID.NotFound", "The image does not exist"));

		Exception normalized = AwsExceptionNormalizer.normalizeException(wrapped);

		assertEquals("InvalidAMIID.NotFound: The image does not exist", normalized.getMessage());
		// The wrapped code is not RequestLimitExceeded, so this is false even though a service
		// error is present.
		assertFalse(AwsExceptionNormalizer.isRequestLimitExceeded(wrapped));
	}

	@Test
	void theRequestLimitIsRecognizedAndOtherExceptionsPassUnchanged()
	{
		IllegalStateException plain = new IllegalStateException("no network");

		assertTrue(AwsExceptionNormalizer.isRequestLimitExceeded(serviceError("RequestLimitExceeded", "Slow down")));
		assertSame(plain, AwsExceptionNormalizer.normalizeException(plain));
		assertFalse(AwsExceptionNormalizer.isRequestLimitExceeded(plain));
	}
}
