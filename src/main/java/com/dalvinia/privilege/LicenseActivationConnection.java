package com.dalvinia.privilege;

/** The licence server that activates and deactivates licences. */
public interface LicenseActivationConnection {

	/** @return the activated licence */
	byte[] activateLicense(ActivationBundle activation_bundle) throws Exception;

	/** @return the deactivated licence */
	byte[] deactivateLicense(PrivilegeSet privileges) throws Exception;
}
