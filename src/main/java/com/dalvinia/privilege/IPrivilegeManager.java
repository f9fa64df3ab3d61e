/*
 * Covers listing, adding and removing licences by serial and building an activation bundle;
 * PrivilegeManager implements it, and importPrivilegeSet works through it.
 */
package com.dalvinia.privilege;

import java.util.List;

/** The installed licences. */
public interface IPrivilegeManager {

	List<PrivilegeSet> getPrivilegeSets();

	/** Checks and installs a licence; a licence with a serial already installed is refused. */
	PrivilegeSet addPrivilegeSet(byte[] content) throws LicenseException;

	void destroyPrivilegeSet(String serial);

	ActivationBundle createActivationBundle(String serial) throws IdentifierLookupException;
}
