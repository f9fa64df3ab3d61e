/*
 * Registers the bundled Inter regular and bold font files with the default SWT Display at most
 * once. It reports success only if both loaded.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.modernheader;

import java.io.File;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Loads the bundled Inter typeface into the SWT {@link Display} so
 * that {@code new Font(display, "Inter", ...)} resolves regardless of whether
 * Inter is installed as a system font.
 */
public final class InterFontLoader {

	public static final String FONT_FAMILY = "Inter"; //$NON-NLS-1$

	/**
	 * Null means not yet tried; afterwards it holds the outcome, failure included, so a failed
	 * load is never retried. Volatile lets the unlocked check see the value written inside the
	 * lock.
	 */
	private static volatile Boolean loadResult;

	private InterFontLoader() {
	}

	public static boolean ensureLoaded() {
		if (loadResult != null)
			return loadResult;
		synchronized (InterFontLoader.class) {
			if (loadResult != null)
				return loadResult;
			loadResult = doLoad();
			return loadResult;
		}
	}

	private static boolean doLoad() {
		final Display display = Display.getDefault();
		if (display == null)
			return false;
		final boolean regular = loadOne(display, "fonts/Inter-Regular.ttf"); //$NON-NLS-1$
		// Both faces are attempted before combining, so a failed regular face does not skip bold.
		final boolean bold = loadOne(display, "fonts/Inter-Bold.ttf"); //$NON-NLS-1$
		return regular && bold;
	}

	private static boolean loadOne(Display display, String bundlePath) {
		try {
			final Bundle bundle = FrameworkUtil.getBundle(InterFontLoader.class);
			if (bundle == null)
				return false;
			final URL url = FileLocator.find(bundle, new Path(bundlePath), null);
			if (url == null)
				return false;
			// Display.loadFont needs a file path on disk, which toFileURL provides for the bundle
			// entry.
			final URL fileUrl = FileLocator.toFileURL(url);
			final File fontFile = new File(fileUrl.toURI());
			if (!fontFile.isFile())
				return false;
			return display.loadFont(fontFile.getAbsolutePath());
		} catch (Exception e) {
			return false;
		}
	}
}
