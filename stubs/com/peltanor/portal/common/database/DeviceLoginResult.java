/*
 * Stand-in for the account/licence portal, a sign-in and licence server that can't be had.
 * It always refuses: no sign-in, no entitlement, no seat, no activation.
 */
package com.peltanor.portal.common.database;

import java.util.Collections;
import java.util.List;

/** Never produced by the stand-in, whose device login always refuses. */
public class DeviceLoginResult {

	public String getDeviceToken() {
		return null;
	}

	public List<OrganizationInfo> getOrganizations() {
		return Collections.emptyList();
	}

	public long getPrimaryOrgId() {
		return 0L;
	}
}
