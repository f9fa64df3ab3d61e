/*
 * Stand-in for the account/licence portal, a sign-in and licence server that can't be had.
 * It always refuses: no sign-in, no entitlement, no seat, no activation.
 */
package com.peltanor.portal.common.database;

import java.util.Collections;
import java.util.List;

/** A seat that is never granted. */
public class AcquireSeatResult {

	public boolean isGranted() {
		return false;
	}

	public String getLeaseId() {
		return null;
	}

	public int getHeartbeatIntervalSeconds() {
		return 0;
	}

	public List<SeatHolder> getHolders() {
		return Collections.emptyList();
	}
}
