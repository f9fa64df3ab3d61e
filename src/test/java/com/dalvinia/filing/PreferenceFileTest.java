/*
 * Checks PreferenceFile. It reads from an installed file until a user copy is written to its
 * destination, then reads the copy, and returns to the installed file once the copy is deleted. A
 * preference with no installed file counts as removable; one with an installed file does not.
 */
package com.dalvinia.filing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreferenceFileTest {
	@TempDir
	Path _folder;

	private static String read(PreferenceFile file) throws Exception {
		try (InputStream in = file.getSource().openStream()) {
			// Bytes are decoded with the platform default charset; the texts written below are
			// plain ASCII.
			return new String(in.readAllBytes());
		}
	}

	@Test
	void userCopyHidesTheInstalledFileUntilDeleted() throws Exception {
		File installed = _folder.resolve("config/DynamicFieldNames.txt").toFile();
		installed.getParentFile().mkdirs();
		Files.write(installed.toPath(), "shipped".getBytes());
		// Only the config folder exists here; the prefs folder for the destination is not created
		// by the test.
		PreferenceFile file = new PreferenceFile(installed.toURI().toURL(), _folder.resolve("prefs/DynamicFieldNames.txt").toFile());
		assertEquals("shipped", read(file));
		assertFalse(file.isRemovable());
		try (OutputStream out = file.openDestination()) {
			out.write("mine".getBytes());
		}
		assertTrue(file.isDestinationCurrentSource());
		assertEquals("mine", read(file));
		assertTrue(file.deleteDestination());
		assertEquals("shipped", read(file));
		assertTrue(new PreferenceFile(null, _folder.resolve("prefs/custom.txt").toFile()).isRemovable());
	}
}
