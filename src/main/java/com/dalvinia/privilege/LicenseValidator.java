/*
 * Set through PrivilegeManager.setLicenseValidator; its verdict for each serial is cached until a
 * new validator is set.
 */
package com.dalvinia.privilege;

/** A further check of an installed licence, asked before the licence is put in force. */
public interface LicenseValidator {

	boolean isLicenseValid(PrivilegeSet license);
}
