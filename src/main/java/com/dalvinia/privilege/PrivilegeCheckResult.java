/*
 * Immutable result of a privilege check; isAllowed is true only for ALLOWED.
 */
package com.dalvinia.privilege;

/** Whether a privilege is granted, and if not, what would grant it. */
public class PrivilegeCheckResult {

	public enum Status {
		ALLOWED,
		REQUIRES_LOGIN,
		REQUIRES_SUBSCRIPTION,
		REQUIRES_UPGRADE
	}

	private final Status _status;

	public PrivilegeCheckResult(Status status) {
		_status = status;
	}

	public Status getStatus() {
		return _status;
	}

	public boolean isAllowed() {
		return _status == Status.ALLOWED;
	}
}
