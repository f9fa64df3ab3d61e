/*
 * Pairs a support type of any kind with its end date in a holder that can't change; both values
 * come back exactly as given, nulls included.
 */
package com.dalvinia.privilege;

import java.util.Date;

/** A kind of support and when it ends (null: no end). */
public class SupportStatus<T> {

	private final T _support_type;
	private final Date _expiration;

	public SupportStatus(T support_type, Date expiration) {
		_support_type = support_type;
		_expiration = expiration;
	}

	public T getSupportType() {
		return _support_type;
	}

	public Date getExpiration() {
		return _expiration;
	}
}
