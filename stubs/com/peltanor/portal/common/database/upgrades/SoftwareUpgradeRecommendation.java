/*
 * Stand-in for the account/licence portal, a sign-in and licence server that can't be had.
 * It always refuses: no sign-in, no entitlement, no seat, no activation.
 */
package com.peltanor.portal.common.database.upgrades;

public class SoftwareUpgradeRecommendation {

	public enum Action {
		LOGIN,
		PURCHASE,
		UPGRADE
	}

	public String _release_name;
	public Action _action;
	public int _update_version;
}
