// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer.util.internal;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * File and image helpers of the viewer library.
 */
public final class XViewerLib {

	private XViewerLib() {
	}

	/**
	 * The names of the files in the folder that the filter accepts, sorted; without their
	 * extension unless keep_extension.
	 */
	public static List<String> readListFromDir(File dir, FilenameFilter filter, boolean keep_extension) {
		List<String> names = new ArrayList<String>();
		String[] files = dir.list(filter);
		if (files == null) {
			return names;
		}
		Arrays.sort(files);
		for (String name : files) {
			int dot = name.lastIndexOf('.');
			names.add(keep_extension || dot < 0 ? name : name.substring(0, dot));
		}
		return names;
	}

	public static void writeStringToFile(String text, File file) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The library's images: "clear.gif" is the workbench's clear icon. Null when the workbench
	 * isn't running or the name is unknown.
	 */
	public static Image getImage(String name) {
		if ("clear.gif".equals(name) && PlatformUI.isWorkbenchRunning()) {
			return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_ETOOL_CLEAR);
		}
		return null;
	}
}
