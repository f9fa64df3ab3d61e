/*
 * Builds the text of an engine's version file: the version's string form followed by a single
 * newline.
 */
package com.webperfcenter.trainer.controller.engines;

import com.dalvinia.util.Version;

/**
 * The file that tells an engine or agent which software version it was upgraded to.
 */
public class EngineVersionFile {

	private EngineVersionFile() {
	}

	/** The content of the version file for the version. */
	public static String toVersionString(Version version) {
		return version.toString() + "\n";
	}
}
