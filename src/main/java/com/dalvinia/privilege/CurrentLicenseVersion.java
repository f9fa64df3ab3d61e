/*
 * Exposes one fixed licence version through a static getter; the class can't be instantiated.
 */
package com.dalvinia.privilege;

/** The licence version this release runs with; a licence of an older version is obsolete. */
public class CurrentLicenseVersion {

	private static final int VERSION = 1;

	private CurrentLicenseVersion() {
	}

	public static int get() {
		return VERSION;
	}
}
