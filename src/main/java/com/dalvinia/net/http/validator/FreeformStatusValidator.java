/*
 * Holds a sorted set of accepted status codes. validate passes a response whose code is in the set
 * and otherwise returns a message naming the code and the accepted list.
 */
package com.dalvinia.net.http.validator;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.webperfcenter.util.TextFactory;

/**
 * Passes a response whose status code is one of the given codes.
 */
public class FreeformStatusValidator extends HttpValidator {

	private static final long serialVersionUID = 1L;

	public FreeformStatusValidator(Collection<Integer> codes) {
		// Copied into a TreeSet: later changes to the caller's collection don't reach it,
		// duplicates collapse, and the codes iterate in ascending order.
		_codes = new TreeSet<Integer>(codes);
	}

	/** A validator expecting the status the transaction was recorded with (200 without one). */
	public static FreeformStatusValidator newDefaultFromTransaction(HttpTransaction txn) {
		// A recorded code of 0 or less, a missing response or a null transaction all fall back to
		// 200.
		int code = 200;
		if (txn != null && txn.getResponse() != null && txn.getResponse().getStatusLine().getStatusCode() > 0)
			code = txn.getResponse().getStatusLine().getStatusCode();
		return new FreeformStatusValidator(Collections.singleton(code));
	}

	public Set<Integer> getStatusCodes() {
		return Collections.unmodifiableSet(_codes);
	}

	/** The codes in ascending order, separated by ", ". */
	public String getStatusCodesList() {
		// For the codes {404, 200, 301} this gives "200, 301, 404".
		StringBuilder list = new StringBuilder();
		for (Integer code : _codes) {
			if (list.length() > 0)
				list.append(", ");
			list.append(code);
		}
		return list.toString();
	}

	@Override
	public String validate(HttpRequest request, HttpResponse response, UserState state) {
		// No response at all is always a failure, whatever codes are accepted.
		if (response == null)
			return TextFactory.getText("FreeformStatusValidator.no_response");
		int code = response.getStatusLine().getStatusCode();
		if (_codes.contains(code))
			return null;
		return TextFactory.getText("FreeformStatusValidator.failure", code, getStatusCodesList());
	}

	@Override
	public CharSequence getDescription() {
		return TextFactory.getText("FreeformStatusValidator.description", getStatusCodesList());
	}

	private final TreeSet<Integer> _codes;
}
