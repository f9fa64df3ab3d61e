/*
 * Holds the one shared thread group, created at class load, and formats stack frames as text.
 */
package com.dalvinia.util.threads;

/**
 * Thread helpers.
 */
public class ThreadUtils {
	private static final ThreadGroup WPI_UTILS_GROUP = new ThreadGroup("WpiUtils Threads");

	private ThreadUtils() {
	}

	/**
	 * @return the group of the threads the utilities start.
	 */
	public static ThreadGroup getWpiUtilsGroup() {
		return WPI_UTILS_GROUP;
	}

	/**
	 * @return the stack, one frame a line.
	 */
	public static String printStackTrace(StackTraceElement[] stack) {
		StringBuilder result = new StringBuilder();
		for (StackTraceElement frame : stack)
			result.append("\tat ").append(frame).append(System.lineSeparator());
		return result.toString();
	}
}
