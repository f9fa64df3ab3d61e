/*
 * Set through PrivilegeManager.setLicenseDisabledListener and called outside the manager's lock.
 */
package com.dalvinia.privilege;

/** Told when a licence is taken out of force because its validator refused it. */
public interface LicenseDisabledListener {

	void licenseDisabled(PrivilegeSet license);
}
