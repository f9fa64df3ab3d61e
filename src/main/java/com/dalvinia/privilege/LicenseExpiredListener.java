/*
 * Called synchronously by PrivilegeManager.setLicenseExpiredListener, once per licence already
 * expired at registration.
 */
package com.dalvinia.privilege;

/** Told once for each installed licence found expired. */
public interface LicenseExpiredListener {

	void licenseExpired(PrivilegeSet license);
}
