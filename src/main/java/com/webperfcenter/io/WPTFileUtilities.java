/*
 * Holds the path of the preferences folder, built once when the class loads from the location
 * SystemProperties reports; the browser settings files are placed in it.
 */
package com.webperfcenter.io;

import java.io.File;

import com.dalvinia.filing.SimpleFilePath;
import com.webperfcenter.trainer.model.SystemProperties;

/**
 * The folders of the program's own files.
 */
public class WPTFileUtilities {
	/** The preferences folder, which holds the user's settings, licences and logs. */
	public static final SimpleFilePath PREFS_FOLDER_PATH = new SimpleFilePath(new File(SystemProperties.getPreferencesFileLocation()));

	private WPTFileUtilities() {
	}
}
