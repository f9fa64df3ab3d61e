/*
 * Keeps a snapshot of process names, lowercased with the root locale, and answers case-insensitive
 * substring questions about them.
 */
package com.dalvinia.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * The names (commands) of the processes running at one time.
 */
public class RunningProcessList {
	private final List<String> _names;

	public RunningProcessList(Collection<String> names) {
		_names = new ArrayList<String>(names.size());
		// Lowercasing once here, with Locale.ROOT so the result doesn't depend on the default
		// locale, leaves each lookup to lowercase only the text it is given.
		for (String name : names)
			_names.add(name.toLowerCase(Locale.ROOT));
	}

	/**
	 * @return whether a process name holds the text, ignoring case.
	 */
	public boolean containsProcessNameContaining(String text) {
		String wanted = text.toLowerCase(Locale.ROOT);
		for (String name : _names) {
			if (name.contains(wanted))
				return true;
		}
		return false;
	}
}
