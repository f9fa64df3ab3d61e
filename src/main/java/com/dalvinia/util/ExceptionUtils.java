/*
 * Walks cause chains to find a message to show, or a cause of a given type.
 */
package com.dalvinia.util;

import java.lang.reflect.InvocationTargetException;

/**
 * Helpers for exceptions.
 */
public class ExceptionUtils {
	private ExceptionUtils() {
	}

	/**
	 * @return the message to show the user for the exception: the message of the exception, or
	 *         of the first cause that has one, with the wrappers of invocations left out; the
	 *         name of the exception when none has a message.
	 */
	public static String getMessageForUser(Throwable t) {
		Throwable current = t;
		// Skips reflection wrappers, which carry no message of their own, to reach the exception
		// the invoked code threw.
		while (current instanceof InvocationTargetException && current.getCause() != null)
			current = current.getCause();
		for (Throwable cause = current; cause != null; cause = cause.getCause()) {
			String message = cause.getLocalizedMessage();
			// A blank message counts as none and the walk goes on to the cause.
			if (message != null && message.trim().length() > 0)
				return message;
			// Stops on a throwable that is its own cause, which would otherwise loop forever.
			if (cause.getCause() == cause)
				break;
		}
		// When no message is found, the name is of the unwrapped exception, not of a wrapper or a
		// deeper cause.
		return current.getClass().getSimpleName();
	}

	/**
	 * @return the throwable itself or the first of its causes that is of the type, or null.
	 */
	public static <T extends Throwable> T findCause(Throwable t, Class<T> type) {
		for (Throwable cause = t; cause != null; cause = cause.getCause()) {
			if (type.isInstance(cause))
				return type.cast(cause);
			if (cause.getCause() == cause)
				break;
		}
		return null;
	}
}
