/*
 * Keeps a per-thread text naming the replay place now being worked on. UserState.setVariable reads
 * it to stamp each VariableSnapshot with where the value was set.
 */
package com.dalvinia.net.http;

/**
 * Where in a replay the current thread is working (for example the page and URL being
 * processed), so that a variable set now can be shown with where it was set. The replay sets
 * it around the work it does; elsewhere it is null.
 */
public class ReplayVariableTraceContext {

	private static final ThreadLocal<String> CURRENT = new ThreadLocal<String>();

	/** Where the current thread is, or null outside a replay. */
	public static String current() {
		return CURRENT.get();
	}

	/** Sets the place for the current thread; null clears it. */
	public static void set(String where) {
		// Removing the entry, rather than storing null, drops the thread's slot entirely, so a
		// reused thread keeps nothing behind.
		if (where == null)
			CURRENT.remove();
		else
			CURRENT.set(where);
	}
}
