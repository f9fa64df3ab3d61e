/*
 * Wraps one licence or none and answers functional-test questions by reading its privileges on
 * each call; null means unlicensed throughout.
 */
package com.dalvinia.privilege;

import java.util.Date;

/** The replay and test-suite privileges of one licence; with no licence, the unlicensed limits. */
public class FunctionalTestPrivileges implements IFunctionalTestPrivileges {

	/** Testcases run together without a test-suite licence. */
	public static final int UNLICENSED_TEST_SUITE_SIZE = 3;

	private final PrivilegeSet _set;

	private FunctionalTestPrivileges(PrivilegeSet set) {
		_set = set;
	}

	/** @param set a licence, or null for the unlicensed mode */
	public static IFunctionalTestPrivileges getFunctionalTestPrivileges(PrivilegeSet set) {
		return new FunctionalTestPrivileges(set);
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
	public boolean hasTestSuitePrivilege() {
		// Only the presence of the TEST_SUITE privilege counts, not its value.
		return _set != null && _set.getPrivilege(Privileges.TEST_SUITE) != null;
	}

	@Override
	public Integer getTestSuiteSizeLimit() {
		// Null means no limit: a suite with the privilege is unlimited, and without it the limit
		// is 3.
		return hasTestSuitePrivilege() ? null : Integer.valueOf(UNLICENSED_TEST_SUITE_SIZE);
	}
}
