/*
 * Wraps one licence or none and answers load-test questions by reading its privileges on each
 * call. Null means unlicensed, where users are capped at 10 and every optional feature is off.
 */
package com.dalvinia.privilege;

import java.util.Date;

/** The load-test privileges of one licence; with no licence, the unlicensed limits. */
public class LoadTestPrivileges implements ILoadTestPrivileges {

	/** Virtual users allowed without a licence. */
	public static final int UNLICENSED_MAX_USERS = 10;

	private final PrivilegeSet _set;

	private LoadTestPrivileges(PrivilegeSet set) {
		_set = set;
	}

	/** @param set a licence, or null for the unlicensed mode */
	public static ILoadTestPrivileges getLoadTestPrivileges(PrivilegeSet set) {
		return new LoadTestPrivileges(set);
	}

	@Override
	public PrivilegeSet getBackingPrivilegeSet() {
		return _set;
	}

	@Override
	public Date getExpirationDate() {
		return _set == null ? null : _set.getExpiration();
	}

	@Override
	public int getMaxUsers() {
		// A licence reads MAX_USERS with 0 passed as the fallback, so it can report fewer users
		// than the unlicensed 10; PrivilegeManager counts a set as a load-test licence only above
		// 0.
		return _set == null ? UNLICENSED_MAX_USERS : _set.getIntPrivilege(Privileges.MAX_USERS, 0);
	}

	@Override
	public boolean hasRealBrowserSupport() {
		// The feature checks need only the privilege to be present; its value is never read.
		return _set != null && _set.getPrivilege(Privileges.REAL_BROWSERS) != null;
	}

	@Override
	public boolean hasServerMonitoringSupport() {
		return _set != null && _set.getPrivilege(Privileges.SERVER_MONITORING) != null;
	}

	@Override
	public boolean hasDynatraceSupport() {
		return _set != null && _set.getPrivilege(Privileges.DYNATRACE) != null;
	}
}
