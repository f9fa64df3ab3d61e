// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer.util.internal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.nebula.widgets.xviewer.util.XViewerException;

/**
 * Reads the text files customizations are kept in.
 */
public final class FileUtil {

	private FileUtil() {
	}

	public static String readFile(File file) throws XViewerException {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		}
		catch (IOException e) {
			throw new XViewerException("Unable to read " + file, e);
		}
	}
}
