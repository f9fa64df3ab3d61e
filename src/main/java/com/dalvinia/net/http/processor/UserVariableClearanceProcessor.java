/*
 * Removes a fixed list of variables from a virtual user's state each time a transaction completes;
 * the same names make up the description text.
 */
package com.dalvinia.net.http.processor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.webperfcenter.util.TextFactory;

/**
 * Clears user variables once a transaction completes, so that later requests can't use stale
 * values.
 */
public class UserVariableClearanceProcessor extends TransactionProcessor {

	private static final long serialVersionUID = 1L;

	public UserVariableClearanceProcessor(Collection<String> variable_names) {
		// Copies the names, so later changes to the caller's collection don't change which
		// variables are cleared.
		_names = new ArrayList<String>(variable_names);
	}

	@Override
	public void process(HttpTransaction txn, UserState state) {
		for (String name : _names)
			state.clearVariable(name);
	}

	@Override
	public CharSequence getDescription() {
		return TextFactory.getText("UserVariableClearanceProcessor.description", String.join(", ", _names));
	}

	private final List<String> _names;
}
