/*
 * Collects one description per conflict while rules are assigned. All methods are synchronized, so
 * threads can add and read together.
 */
package com.dalvinia.net.http.validator.global;

import java.util.ArrayList;
import java.util.List;

import com.dalvinia.net.http.HttpTransaction;

/**
 * The rules that a recorded transaction already fails, so that they were not applied to it.
 */
public class RuleConflictCollector {

	public synchronized void addConflict(ValidationRule rule, HttpTransaction txn, String reason) {
		// Each entry reads "message: transaction (reason)", with the transaction shown by its
		// toString.
		_conflicts.add(rule.getMessage() + ": " + txn + " (" + reason + ")");
	}

	public synchronized int getConflictCount() {
		return _conflicts.size();
	}

	/** One line per conflict. */
	public synchronized String getConflictDescription() {
		return String.join("\n", _conflicts);
	}

	private final List<String> _conflicts = new ArrayList<String>();
}
