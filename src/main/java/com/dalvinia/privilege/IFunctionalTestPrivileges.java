/*
 * Read-only view of functional-test grants; FunctionalTestPrivileges returns a null backing set
 * and expiry when unlicensed.
 */
package com.dalvinia.privilege;

import java.util.Date;

/** What a licence allows for replays and test suites. */
public interface IFunctionalTestPrivileges {

	PrivilegeSet getBackingPrivilegeSet();

	Date getExpirationDate();

	boolean hasTestSuitePrivilege();

	/** @return the most testcases run together, or null for no limit */
	Integer getTestSuiteSizeLimit();
}
