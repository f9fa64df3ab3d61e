package com.webperfcenter.browser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Google Chrome (or Chromium), found among the usual places of its executable. Its recording
 * extension, and launching it for a recording, come with the browser driver.
 */
public class Chrome extends Browser {

	private static final String NAME = "Chrome";
	private static final String NO_DRIVER = " needs the browser driver, which this build doesn't have";

	/** Whether the recording extension is set up. */
	public static boolean SETUP_COMPLETE = false;

	public Chrome(String path, String version) {
		super(NAME, path, version);
	}

	@Override
	public Type getType() {
		return Type.CHROME;
	}

	@Override
	public List<String> getProcessNames() {
		return Arrays.asList("chrome", "chromium");
	}

	/** @return the Chrome executables of this machine */
	public static List<Browser> findInstallations() {
		Set<String> candidates = new LinkedHashSet<String>();
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.contains("win")) {
			for (String root : new String[] { System.getenv("ProgramFiles"), System.getenv("ProgramFiles(x86)"), System.getenv("LOCALAPPDATA") })
				if (root != null)
					candidates.add(root + "\\Google\\Chrome\\Application\\chrome.exe");
		}
		else if (os.contains("mac"))
			candidates.add("/Applications/Google Chrome.app/Contents/MacOS/Google Chrome");
		else {
			String path = System.getenv("PATH");
			if (path != null)
				for (String folder : path.split(File.pathSeparator))
					for (String name : new String[] { "google-chrome", "google-chrome-stable", "chromium", "chromium-browser" })
						candidates.add(new File(folder, name).getPath());
		}
		List<Browser> found = new ArrayList<Browser>();
		for (String candidate : candidates)
			if (new File(candidate).canExecute())
				found.add(new Chrome(candidate, null));
		return found;
	}

	public static void setupBrowserExtensions(String bundle_path) {
		throw new UnsupportedOperationException("Installing the Chrome recording extension" + NO_DRIVER);
	}

	public static String getBrowserExtensionLocation() {
		throw new UnsupportedOperationException("The Chrome recording extension" + NO_DRIVER);
	}

	public static void ensureDeveloperModeEnabled() {
		throw new UnsupportedOperationException("Enabling the developer mode of Chrome" + NO_DRIVER);
	}

	public static boolean isDeveloperModeEnabled() {
		throw new UnsupportedOperationException("Reading the developer mode of Chrome" + NO_DRIVER);
	}

	public static void injectRecorderUrl() {
		throw new UnsupportedOperationException("Handing the recorder's URL to the Chrome extension" + NO_DRIVER);
	}

	public static void injectRealBrowserRecorderUrl() {
		throw new UnsupportedOperationException("Handing the recorder's URL to the Chrome extension" + NO_DRIVER);
	}
}
