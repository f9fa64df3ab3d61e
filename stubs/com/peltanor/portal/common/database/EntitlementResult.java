/*
 * Stand-in for the account/licence portal, a sign-in and licence server that can't be had.
 * It always refuses: no sign-in, no entitlement, no seat, no activation.
 */
package com.peltanor.portal.common.database;

/** An entitlement that is never active. */
public class EntitlementResult {

	public boolean isActive() {
		return false;
	}

	public String getSource() {
		return null;
	}

	public String getSubscriptionLabel() {
		return null;
	}

	public int getConcurrentLimit() {
		return 0;
	}

	public boolean isUnlimited() {
		return false;
	}

	public int getVusLimit() {
		return 0;
	}

	public String getSupportType() {
		return null;
	}

	public long getExpiration() {
		return 0L;
	}
}
