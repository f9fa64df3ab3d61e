/*
 * Checks that SystemProperties written by save() are read back by a fresh instance through load(),
 * including a null hostname lookup TTL and the format upgrade ignore list, that the system
 * password is left out of the file and the portal credentials are not written in plain text, and
 * that a malformed value falls back to its default. Each test works in a new temporary workspace
 * and the previous workspace property is restored afterwards.
 */
package com.webperfcenter.trainer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.util.Duration;

class SystemPropertiesTest {

	@BeforeEach
	void useTemporaryWorkspace() throws Exception {
		// Kept so restoreWorkspace() can put back the value the property had, or clear it if there
		// was none.
		_old_workspace = System.getProperty("wpicore.workspace");
		System.setProperty("wpicore.workspace", Files.createTempDirectory("wpicore").toString());
	}

	@AfterEach
	void restoreWorkspace() {
		if (_old_workspace == null)
			System.clearProperty("wpicore.workspace");
		else
			System.setProperty("wpicore.workspace", _old_workspace);
	}

	@Test
	void settingsSavedAreReadBackOnTheNextStart() throws Exception {
		SystemProperties props = new SystemProperties();
		props.setPort(8123);
		props.setShowErrorViewAfterReplay(false);
		props.setReplayMaxThinkTime(Duration.millisecondsToDuration(2500));
		// A null TTL must come back as null, not as a default number.
		props.setHostnameLookupTTL(null);
		props.addRepositoryToFormatUpgradeIgnoreList("/repos/a.wpt");
		props.setSystemPassword("secret");
		props.setPortalCredentials(new FixedIdentity("ann@example.com", "pw-4711", null, null));
		props.save();

		SystemProperties next = new SystemProperties();
		// A new instance loaded from the preferences file shows what a later start would see, not
		// what the first instance holds in memory.
		next.load(new File(SystemProperties.getPreferencesFile("system.properties")));
		assertEquals(8123, next.getPort());
		assertFalse(next.showErrorViewAfterReplay());
		assertEquals(2500, next.getReplayMaxThinkTime().toMilliSeconds());
		assertNull(next.getHostnameLookupTTL());
		assertTrue(next.isRepositoryOnFormatUpgradeIgnoreList("/repos/a.wpt"));
		assertFalse(next.isRepositoryOnFormatUpgradeIgnoreList("/repos/b.wpt"));
		assertFalse(next.isPasswordSet(), "the system password is never written to the file");
		assertEquals("pw-4711", next.getPortalCredentials().getPassword());
		String saved = new String(Files.readAllBytes(new File(SystemProperties.getPreferencesFile("system.properties")).toPath()));
		// Reads the raw file and checks that neither the password nor the account name appears in
		// it.
		assertFalse(saved.contains("pw-4711") || saved.contains("ann@example.com"), "the portal account is stored encrypted");
	}

	@Test
	void aMalformedValueGivesTheDefault() throws Exception {
		// Writes straight into the preferences location, bypassing save(), to place a value save()
		// would never produce.
		File file = new File(SystemProperties.getPreferencesFileLocation(), "system.properties");
		try (FileWriter out = new FileWriter(file)) {
			out.write("recorder.port=not-a-number\n");
		}
		SystemProperties props = new SystemProperties();
		props.load(file);
		// The port that cannot be parsed leaves the default of 0 rather than failing the load.
		assertEquals(0, props.getPort());
	}

	private String _old_workspace;
}
