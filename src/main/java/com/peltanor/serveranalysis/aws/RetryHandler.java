package com.peltanor.serveranalysis.aws;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;

/**
 * Provides retry logic with exponential backoff for AWS API calls
 * Helps handle:
 * - AWS API throttling
 * - Transient network failures
 * - Service unavailability errors
 *
 * Features:
 * - Configurable max retries
 * - Exponential backoff with jitter
 * - Retry decision based on exception type
 * - Logging of retry attempts
 */
public class RetryHandler {
	private static final Logger logger = Logger.getLogger(RetryHandler.class.getName());

	// Default configuration
	public static final int DEFAULT_MAX_RETRIES = 3;
	/**
	 * With the defaults, retries wait about 1000, 2000 and 4000 ms, each within ±20%.
	 */
	public static final int DEFAULT_INITIAL_DELAY_MS = 1000;
	public static final int DEFAULT_MAX_DELAY_MS = 10000;
	public static final double DEFAULT_BACKOFF_MULTIPLIER = 2.0;
	public static final double DEFAULT_JITTER_FACTOR = 0.2;

	private final int maxRetries;
	private final int initialDelayMs;
	private final int maxDelayMs;
	private final double backoffMultiplier;
	private final double jitterFactor;
	private final Random random;

	/**
	 * Create retry handler with default settings
	 */
	public RetryHandler() {
		this(DEFAULT_MAX_RETRIES, DEFAULT_INITIAL_DELAY_MS, DEFAULT_MAX_DELAY_MS,
			DEFAULT_BACKOFF_MULTIPLIER, DEFAULT_JITTER_FACTOR);
	}

	/**
	 * Create retry handler with custom settings
	 *
	 * @param maxRetries Maximum number of retry attempts
	 * @param initialDelayMs Initial delay before first retry
	 * @param maxDelayMs Maximum delay between retries
	 * @param backoffMultiplier Multiplier for exponential backoff
	 * @param jitterFactor Random jitter factor (0.0-1.0)
	 */
	public RetryHandler(int maxRetries, int initialDelayMs, int maxDelayMs,
						double backoffMultiplier, double jitterFactor) {
		if (maxRetries < 0) {
			throw new IllegalArgumentException("maxRetries must be >= 0");
		}
		if (initialDelayMs < 0) {
			throw new IllegalArgumentException("initialDelayMs must be >= 0");
		}
		// This keeps the cap from pulling the first delay below initialDelayMs.
		if (maxDelayMs < initialDelayMs) {
			throw new IllegalArgumentException("maxDelayMs must be >= initialDelayMs");
		}
		if (backoffMultiplier < 1.0) {
			throw new IllegalArgumentException("backoffMultiplier must be >= 1.0");
		}
		if (jitterFactor < 0.0 || jitterFactor > 1.0) {
			throw new IllegalArgumentException("jitterFactor must be between 0.0 and 1.0");
		}

		this.maxRetries = maxRetries;
		this.initialDelayMs = initialDelayMs;
		this.maxDelayMs = maxDelayMs;
		this.backoffMultiplier = backoffMultiplier;
		this.jitterFactor = jitterFactor;
		this.random = new Random();
	}

	/**
	 * Execute a callable with retry logic
	 *
	 * @param operation The operation to execute
	 * @param <T> Return type of the operation
	 * @return Result of the operation
	 * @throws Exception if all retry attempts fail
	 */
	public <T> T executeWithRetry(Callable<T> operation) throws Exception {
		return executeWithRetry(operation, this::isRetriableException);
	}

	/**
	 * Execute a callable with retry logic and custom retry predicate
	 *
	 * @param operation The operation to execute
	 * @param shouldRetry Predicate to determine if exception is retriable
	 * @param <T> Return type of the operation
	 * @return Result of the operation
	 * @throws Exception if all retry attempts fail
	 */
	public <T> T executeWithRetry(Callable<T> operation, Predicate<Exception> shouldRetry) throws Exception {
		Exception lastException = null;

		// maxRetries counts retries, not calls: 3 allows up to 4 calls, and 0 means a single call
		// with no retry.
		for (int attempt = 0; attempt <= maxRetries; attempt++) {
			try {
				T result = operation.call();
				if (attempt > 0) {
					logRetrySuccess(attempt);
				}
				return result;
			} catch (Exception e) {
				lastException = e;

				// If this is the last attempt or not retriable, throw immediately
				if (attempt >= maxRetries || !shouldRetry.test(e)) {
					// The original exception is rethrown unchanged, not wrapped.
					throw e;
				}

				// Calculate delay with exponential backoff and jitter
				long delay = calculateDelay(attempt);
				logRetryAttempt(attempt, delay, e);

				// Sleep before next retry
				try {
					TimeUnit.MILLISECONDS.sleep(delay);
				} catch (InterruptedException ie) {
					// The interrupt flag is restored before wrapping so callers can still see it.
					// The operation's last exception is not attached.
					Thread.currentThread().interrupt();
					throw new RuntimeException("Retry interrupted", ie);
				}
			}
		}

		// Should never reach here, but throw last exception if we do
		throw lastException != null ? lastException : new RuntimeException("Retry failed");
	}

	/**
	 * Calculate delay for next retry with exponential backoff and jitter
	 */
	private long calculateDelay(int attempt) {
		// Exponential backoff: initialDelay * (multiplier ^ attempt)
		double baseDelay = initialDelayMs * Math.pow(backoffMultiplier, attempt);

		// Cap at maximum delay
		baseDelay = Math.min(baseDelay, maxDelayMs);

		// Add jitter: random value between -jitterFactor and +jitterFactor
		double jitter = (random.nextDouble() - 0.5) * 2.0 * jitterFactor;
		// Jitter is applied after the cap, so the delay can exceed maxDelayMs. With the defaults,
		// attempt 2 gives 4000 ms, which becomes 3200–4800 ms, and attempt 4 gives 16000 ms capped
		// to 10000, which becomes 8000–12000 ms.
		double delayWithJitter = baseDelay * (1.0 + jitter);

		// With jitterFactor 1.0 the delay can round down to 0.
		return Math.max(0, Math.round(delayWithJitter));
	}

	/**
	 * Determine if an exception is retriable
	 */
	private boolean isRetriableException(Exception e) {
		// Throttling exceptions - always retriable
		if (isThrottlingException(e)) {
			// Any single match makes the exception retriable, so the order of these checks does
			// not change the result.
			return true;
		}

		// Transient network errors - retriable
		if (isTransientNetworkError(e)) {
			return true;
		}

		// Service unavailable - retriable
		if (isServiceUnavailable(e)) {
			return true;
		}

		// Timeout errors - retriable
		if (isTimeoutError(e)) {
			return true;
		}

		// Default: don't retry unknown exceptions
		return false;
	}

	/**
	 * Check if exception is an AWS throttling exception
	 */
	private boolean isThrottlingException(Exception e) {
		// For AWS service exceptions only the error code is consulted, never the message. A
		// missing code compares as "" and does not match.
		if (e instanceof AwsServiceException) {
			AwsServiceException aws = (AwsServiceException) e;
			String errorCode = aws.awsErrorDetails() != null ?
				aws.awsErrorDetails().errorCode() : "";

			return "Throttling".equals(errorCode) ||
				   "ThrottlingException".equals(errorCode) ||
				   "RequestLimitExceeded".equals(errorCode) ||
				   "TooManyRequestsException".equals(errorCode);
		}

		// Check exception message for throttling indicators
		String message = e.getMessage();
		if (message != null) {
			String lowerMessage = message.toLowerCase();
			// Only the top-level message is checked, not causes. The match is case-insensitive.
			return lowerMessage.contains("throttl") ||
				   lowerMessage.contains("rate exceeded") ||
				   lowerMessage.contains("too many requests");
		}

		return false;
	}

	/**
	 * Check if exception is a transient network error
	 */
	private boolean isTransientNetworkError(Exception e) {
		// Socket timeout
		if (e instanceof SocketTimeoutException) {
			return true;
		}

		// Connection issues
		if (e instanceof ConnectException) {
			return true;
		}

		// No route to host
		if (e instanceof NoRouteToHostException) {
			return true;
		}

		// Check message for common connection errors
		String message = e.getMessage();
		if (message != null) {
			String lowerMessage = message.toLowerCase();
			// As with throttling, wrapped causes are not inspected.
			return lowerMessage.contains("connection reset") ||
				   lowerMessage.contains("connection refused") ||
				   lowerMessage.contains("broken pipe") ||
				   lowerMessage.contains("network unreachable");
		}

		return false;
	}

	/**
	 * Check if exception indicates service unavailability
	 */
	private boolean isServiceUnavailable(Exception e) {
		if (e instanceof SdkException) {
			String message = e.getMessage();
			if (message != null) {
				// Unlike the other message checks, this one is case-sensitive. Any SdkException
				// whose message contains "503" counts.
				return message.contains("Service Unavailable") ||
					   message.contains("503") ||
					   message.contains("Service is currently unavailable");
			}
		}

		return false;
	}

	/**
	 * Check if exception is a timeout error
	 */
	private boolean isTimeoutError(Exception e) {
		if (e instanceof TimeoutException) {
			return true;
		}

		// A SocketTimeoutException is already accepted by isTransientNetworkError, so this check
		// repeats it.
		if (e instanceof SocketTimeoutException) {
			return true;
		}

		String message = e.getMessage();
		if (message != null) {
			String lowerMessage = message.toLowerCase();
			// Any message containing "timeout" matches, whatever the exception type.
			return lowerMessage.contains("timeout") ||
				   lowerMessage.contains("timed out");
		}

		return false;
	}

	/**
	 * Log retry attempt
	 */
	private void logRetryAttempt(int attempt, long delay, Exception exception) {
		// The first retry is logged as "1/3" with the defaults.
		String message = String.format(
			"Retry attempt %d/%d after %dms delay. Error: %s",
			attempt + 1, maxRetries, delay,
			exception.getMessage() != null ? exception.getMessage() : exception.getClass().getSimpleName()
		);
		// Retries are logged at FINE, while success after retries is logged at INFO.
		logger.log(Level.FINE, message, exception);
	}

	/**
	 * Log successful retry
	 */
	private void logRetrySuccess(int attempts) {
		logger.info("Operation succeeded after " + attempts + " retry attempts");
	}

	// Builder pattern for configuration
	public static class Builder {
		private int maxRetries = DEFAULT_MAX_RETRIES;
		private int initialDelayMs = DEFAULT_INITIAL_DELAY_MS;
		private int maxDelayMs = DEFAULT_MAX_DELAY_MS;
		private double backoffMultiplier = DEFAULT_BACKOFF_MULTIPLIER;
		private double jitterFactor = DEFAULT_JITTER_FACTOR;

		public Builder withMaxRetries(int maxRetries) {
			this.maxRetries = maxRetries;
			return this;
		}

		public Builder withInitialDelay(int initialDelayMs) {
			this.initialDelayMs = initialDelayMs;
			return this;
		}

		public Builder withMaxDelay(int maxDelayMs) {
			this.maxDelayMs = maxDelayMs;
			return this;
		}

		public Builder withBackoffMultiplier(double backoffMultiplier) {
			this.backoffMultiplier = backoffMultiplier;
			return this;
		}

		public Builder withJitterFactor(double jitterFactor) {
			this.jitterFactor = jitterFactor;
			return this;
		}

		/**
		 * The builder setters do not validate. The constructor's IllegalArgumentException checks
		 * run only here.
		 */
		public RetryHandler build() {
			return new RetryHandler(maxRetries, initialDelayMs, maxDelayMs,
				backoffMultiplier, jitterFactor);
		}
	}

	/**
	 * Create a builder for custom configuration
	 */
	public static Builder builder() {
		return new Builder();
	}
}
