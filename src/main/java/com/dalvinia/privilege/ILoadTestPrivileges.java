/*
 * Read-only view of load-test grants; LoadTestPrivileges answers with the unlicensed limits when
 * no licence backs it.
 */
package com.dalvinia.privilege;

import java.util.Date;

/** What a licence allows for load tests. */
public interface ILoadTestPrivileges {

	PrivilegeSet getBackingPrivilegeSet();

	Date getExpirationDate();

	int getMaxUsers();

	boolean hasRealBrowserSupport();

	boolean hasServerMonitoringSupport();

	boolean hasDynatraceSupport();
}
