/*
 * Base of the validation rules: an enabled flag common to all, plus abstract hooks saying whether
 * a rule is a default, whether it is usable, how it reads and which validator it gives a
 * transaction.
 */
package com.dalvinia.net.http.validator.global;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.HttpValidator;

/**
 * A rule that gives the transactions of a testcase a validator, for example "every response has
 * the status it was recorded with". A rule can be switched off.
 */
public abstract class ValidationRule {

	public boolean getEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	/** True for the rules every installation starts with. */
	public abstract boolean isDefault();

	/** False when the rule can't be applied as written (for example a bad expression). */
	public abstract boolean isValid();

	/** What the rule checks, for the user. */
	public abstract CharSequence getMessage();

	/** The validator the rule gives the transaction, or null when it doesn't apply to it. */
	public abstract HttpValidator createValidator(HttpTransaction txn);


	/**
	 * New rules start enabled; the rules-file loader switches off those marked with '-'.
	 */
	private boolean _enabled = true;
}
