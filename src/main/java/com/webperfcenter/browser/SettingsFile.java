/*
 * Locates, reads and writes properties files in the preferences folder for the browser classes;
 * read returns null for a missing file so callers can tell no file from an empty one.
 */
package com.webperfcenter.browser;

import com.webperfcenter.io.WPTFileUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/** A properties file of the settings folder. */
final class SettingsFile {

	private SettingsFile() {
	}

	static File get(String name) {
		return new File(WPTFileUtilities.PREFS_FOLDER_PATH.getFile(), name);
	}

	/** @return the file's properties, or null when there is no file */
	static Properties read(File file) throws IOException {
		if (!file.exists())
			return null;
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(file.toPath())) {
			properties.load(in);
		}
		return properties;
	}

	static void write(File file, Properties properties) throws IOException {
		// The parent folders are created first, so writing works before the preferences folder
		// exists; getAbsoluteFile gives even a relative name a parent.
		Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			properties.store(out, null);
		}
	}
}
