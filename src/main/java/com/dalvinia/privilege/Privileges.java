/*
 * Holds the privilege names a licence may grant, as they appear after "privilege." in the licence
 * text, and looks up the display text for each.
 */
package com.dalvinia.privilege;

import com.webperfcenter.util.TextFactory;

/** The names of the privileges a licence grants. */
public class Privileges {

	public static final String MAX_USERS = "users";
	public static final String REAL_BROWSERS = "realbrowsers";
	public static final String SERVER_MONITORING = "monitoring";
	public static final String DYNATRACE = "dynatrace";
	public static final String REMOTE_ENGINES = "remote";
	public static final String TEST_SUITE = "testsuite";
	public static final String DYNAMIC = "dynamic";
	public static final String DISABLE_LOGGING = "dislog";

	/**
	 * Lists every constant above, for code that must go through them all; a new privilege must be
	 * added here as well as declared.
	 */
	public static final String[] PRIVILEGE_NAMES = { MAX_USERS, REAL_BROWSERS, SERVER_MONITORING, DYNATRACE, REMOTE_ENGINES, TEST_SUITE, DYNAMIC, DISABLE_LOGGING };

	private Privileges() {
	}

	public static String getPrivilegeDescription(String name) {
		// The text key is "Privileges." plus the name, so "users" looks up "Privileges.users".
		return TextFactory.getText("Privileges." + name);
	}
}
