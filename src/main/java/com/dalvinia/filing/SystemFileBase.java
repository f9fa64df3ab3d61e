/*
 * Holds one constant path to the configuration folder, resolved once at class load from the
 * location SystemProperties reports.
 */
package com.dalvinia.filing;

import java.io.File;

import com.webperfcenter.trainer.model.SystemProperties;

/**
 * The folders of the installed program.
 */
public class SystemFileBase {
	/** The folder of the configuration files that ship with the program. */
	public static final SimpleFilePath CONFIG = new SimpleFilePath(new File(SystemProperties.getConfigFileLocation()));

	private SystemFileBase() {
	}
}
