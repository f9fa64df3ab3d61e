/*
 * Maps the licensed mode onto a two-level tier; it is recomputed on every call, so it follows
 * licence changes at once.
 */
package com.dalvinia.privilege;

/** The account tier that gates the premium features: PRO only in the licensed mode. */
public class AccountTierService {

	public enum AccountTier {
		FREE,
		PRO
	}

	private AccountTierService() {
	}

	public static AccountTier getCurrentTier() {
		return ApplicationMode.getInstance().getBestLicensedMode() == ApplicationMode.Mode.LOADTESTER ? AccountTier.PRO : AccountTier.FREE;
	}
}
