/*
 * Tests how the privilege manager treats license files. With none, it falls back to demo mode and
 * the unlicensed limits. A license whose signature cannot be verified is refused on import and
 * left out when found in the license folder. Each test uses a new temporary folder as the
 * manager's license store.
 */
package com.dalvinia.privilege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class PrivilegeManagerTest {

	/**
	 * A license with serial, version, privilege lines and a signature, so it gets past the parsing
	 * checks of the last test; the other tests expect its verification to fail.
	 */
	private static final String LICENSE = "serial=TEST-123\nversion=1\nprivilege.users=500\nprivilege.realbrowsers=yes\nprivilege.remote=yes\n"
		+ "signature=" + Base64.getEncoder().encodeToString(new byte[256]) + "\n";

	/**
	 * Each call makes a new, distinct folder, so the import test's source file and the manager's
	 * store never share a folder.
	 */
	private static File emptyFolder() throws Exception {
		return Files.createTempDirectory("licenses").toFile();
	}

	@Test
	void unlicensedModeAppliesEveryLimit() throws Exception {
		PrivilegeManager manager = new PrivilegeManager(emptyFolder());

		assertEquals(ApplicationMode.Mode.DEMO, ApplicationMode.getBestLicensedMode(manager));
		assertEquals(LoadTestPrivileges.UNLICENSED_MAX_USERS, manager.getLoadTestPrivileges().getMaxUsers());
		assertFalse(manager.getLoadTestPrivileges().hasRealBrowserSupport());
		assertFalse(manager.getLoadTestPrivileges().hasServerMonitoringSupport());
		// Boxed so assertEquals compares it with the Integer object the getter returns.
		assertEquals(Integer.valueOf(FunctionalTestPrivileges.UNLICENSED_TEST_SUITE_SIZE), manager.getFunctionalTestPrivileges().getTestSuiteSizeLimit());
		assertFalse(manager.hasRemoteEnginePrivileges());
		// Without a license, the remote engine check reports a required subscription as a status
		// rather than throwing.
		assertEquals(PrivilegeCheckResult.Status.REQUIRES_SUBSCRIPTION, manager.checkRemoteEnginePrivileges().getStatus());
		assertEquals(0, manager.getOnlineVirtualUserLimit());
		assertEquals(SupportForm.DEMO, manager.getActiveSupportStatus().getSupportType());
	}

	@Test
	void unverifiableLicenseIsRefusedOnImport() throws Exception {
		File folder = emptyFolder();
		PrivilegeManager manager = new PrivilegeManager(folder);
		// The license is written into a second folder, so after the refused import the manager's
		// own folder can be checked for being empty.
		File license = new File(emptyFolder(), "TEST-123.license");
		Files.write(license.toPath(), LICENSE.getBytes(StandardCharsets.UTF_8));

		assertThrows(LicenseException.class, () -> PrivilegeManager.importPrivilegeSet(manager, license));
		assertTrue(manager.getPrivilegeSets().isEmpty());
		// The refused file is not copied into the store.
		assertEquals(0, folder.list().length);
		assertEquals(ApplicationMode.Mode.DEMO, ApplicationMode.getBestLicensedMode(manager));
	}

	@Test
	void unverifiableLicenseInTheSettingsIsLeftOut() throws Exception {
		File folder = emptyFolder();
		// The unverifiable license is placed in the store before the manager is built, so the
		// manager meets it while reading the folder.
		Files.write(new File(folder, "TEST-123.license").toPath(), LICENSE.getBytes(StandardCharsets.UTF_8));

		PrivilegeManager manager = new PrivilegeManager(folder);

		assertFalse(manager.hasActualLicenseFiles());
		assertEquals(LoadTestPrivileges.UNLICENSED_MAX_USERS, manager.getLoadTestPrivileges().getMaxUsers());
	}

	@Test
	void licenseWithoutSerialOrSignatureIsRefused() {
		// Parsing fails without a serial and signature; the second input shows that a serial and a
		// privilege line alone do not make a license.
		assertThrows(LicenseException.class, () -> PrivilegeSet.parse("version=1\n".getBytes(StandardCharsets.UTF_8)));
		assertThrows(LicenseException.class, () -> PrivilegeSet.parse("serial=A\nprivilege.users=5000\n".getBytes(StandardCharsets.UTF_8)));
	}
}
