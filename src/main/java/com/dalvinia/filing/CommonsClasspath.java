/*
 * Holds the location of the library containing Utils, computed once when the class loads; the
 * private constructor keeps the class from being instantiated.
 */
package com.dalvinia.filing;

import com.dalvinia.util.Utils;

/**
 * Where the common library of the program is installed: its jar, or class folder.
 */
public class CommonsClasspath {
	public static final SimpleFilePath JAR_FILE = new SimpleFilePath(UtilsClasspath.locationOf(Utils.class));

	private CommonsClasspath() {
	}
}
