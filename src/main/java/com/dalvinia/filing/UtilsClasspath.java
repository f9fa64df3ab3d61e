/*
 * Locates the installation from where the Debug class was loaded, and places the lib, webdriver
 * and version paths in the folder holding that location. Static fields initialize in declaration
 * order and installFolder reads JAR_FILE, so JAR_FILE must stay declared first or the others would
 * see null.
 */
package com.dalvinia.filing;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

import com.webperfcenter.util.Debug;

/**
 * Where the utilities library of the program is installed: its jar (or class folder), the folder
 * of the libraries it needs, the folder of the browser drivers, and the version file, all beside
 * the jar.
 */
public class UtilsClasspath {
	public static final SimpleFilePath JAR_FILE = new SimpleFilePath(locationOf(Debug.class));
	public static final SimpleFilePath UTILS_LIB_FOLDER = new SimpleFilePath(new File(installFolder(), "lib"));
	public static final SimpleFilePath UTILS_WEBDRIVER_FOLDER = new SimpleFilePath(new File(installFolder(), "webdriver"));
	public static final SimpleFilePath VERSION_FILE = new SimpleFilePath(new File(installFolder(), "version.txt"));

	private UtilsClasspath() {
	}

	/**
	 * @return the jar or class folder the class was loaded from.
	 */
	static File locationOf(Class<?> type) {
		CodeSource source = type.getProtectionDomain().getCodeSource();
		if (source != null && source.getLocation() != null) {
			try {
				// toURI turns escaped characters such as %20 back into plain ones. File(URI)
				// throws IllegalArgumentException for a URI that is not a hierarchical file URI.
				return new File(source.getLocation().toURI());
			} catch (URISyntaxException | IllegalArgumentException e) {
				// not a file location
			}
		}
		// Without a usable code location, the working directory stands for the jar.
		return new File(System.getProperty("user.dir"));
	}

	private static File installFolder() {
		File parent = JAR_FILE.getFile().getAbsoluteFile().getParentFile();
		// A location with no parent, such as a root, serves as its own install folder.
		return parent == null ? JAR_FILE.getFile() : parent;
	}
}
