/*
 * The default rule: always valid, and for each transaction with a recorded response it gives a
 * FreeformStatusValidator that accepts only the recorded status code.
 */
package com.dalvinia.net.http.validator.global;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.FreeformStatusValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.webperfcenter.util.TextFactory;

/**
 * Each response must have the status code it was recorded with.
 */
public class StatusCodeValidationRule extends ValidationRule {

	static final String TYPE = "status";

	@Override
	public boolean isDefault() {
		return true;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public CharSequence getMessage() {
		return TextFactory.getText("StatusCodeValidationRule.message");
	}

	/** Applies to transactions that have a recorded response. */
	@Override
	public HttpValidator createValidator(HttpTransaction txn) {
		if (txn.getResponse() == null)
			return null;
		// In newDefaultFromTransaction, a recorded status of 0 or less is replaced by 200.
		return FreeformStatusValidator.newDefaultFromTransaction(txn);
	}

}
