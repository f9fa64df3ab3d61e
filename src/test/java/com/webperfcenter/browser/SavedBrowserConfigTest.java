/*
 * Round-trips BrowserProxySettings through SavedBrowserConfig's file. Settings with http and https
 * proxies, exceptions and a dial-up alternate are saved for Chrome and read back by a new
 * instance, and an empty save then makes open report that nothing is saved.
 */
package com.webperfcenter.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class SavedBrowserConfigTest {

	/** The browser's proxy settings backed up at a launch are restored at the next start after a crash; a clean end leaves none. */
	@Test
	void savedProxySettingsAreReadBack() throws Exception {
		// Only the folder is temporary; the file name is the one SavedBrowserConfig uses.
		File file = new File(Files.createTempDirectory("settings").toFile(), SavedBrowserConfig.FILE_NAME);
		BrowserProxySettings settings = new BrowserProxySettings();
		settings.setProxy("http", "proxy.lan", 3128);
		settings.setProxy("https", "proxy.lan", 3129);
		settings.setProxyExceptions(Arrays.asList("localhost", "*.intranet"));
		BrowserProxySettings dialup = new BrowserProxySettings();
		dialup.setProxy("http", "dialup.lan", 8080);
		settings.setAlternateConnectionSettings(Collections.singletonMap("Dial-up", dialup));

		SavedBrowserConfig saved = new SavedBrowserConfig(file);
		saved.setBrowser("Chrome", settings);
		saved.save();

		// A fresh instance on the same file shows the values came from disk and not from memory.
		SavedBrowserConfig read = new SavedBrowserConfig(file);
		assertTrue(read.open());
		assertEquals("Chrome", read.getBrowserName());
		assertTrue(BrowserProxySettings.equivilentSettings(settings, read.getSettings()));
		// 3129 differs from the http port 3128, so this shows the https entry was read back as its
		// own.
		assertEquals(3129, read.getSettings().getHttpsProxyPort());

		read.saveEmpty();
		assertFalse(new SavedBrowserConfig(file).open());
	}
}
