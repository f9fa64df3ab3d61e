/*
 * Keeps the process-wide list of configured browsers and persists it to a properties file as a
 * count plus browser.<index>. keys. The constructor loads the file when it exists and parses;
 * otherwise it detects the Chrome installations, adds two NoBrowser entries (built with true and
 * with false) and saves. Every change made through the public methods is saved at once, and all
 * access goes through the instance lock; getBrowsers hands out a copy of the list that holds the
 * same Browser objects.
 */
package com.webperfcenter.browser;

import com.webperfcenter.util.Debug;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The browsers configured in the settings. On the first use the Chrome installations of the
 * machine are found and configured, beside the two ways of recording without a launched browser.
 */
public class BrowserConfigurationManager {

	static final String FILE_NAME = "browsers.properties";

	private static BrowserConfigurationManager INSTANCE;

	private final File _file;
	private final List<Browser> _browsers = new ArrayList<Browser>();

	BrowserConfigurationManager(File file) {
		_file = file;
		// A null result from the settings file counts as no saved settings. A read or parse error,
		// such as a count that isn't a number, empties the partly loaded list so that the fresh
		// detection below starts from nothing.
		try {
			Properties properties = SettingsFile.read(file);
			if (properties != null) {
				load(properties);
				return;
			}
		}
		catch (IOException | RuntimeException e) {
			Debug.log.out("BrowserConfigurationManager - unreadable " + file, e);
			_browsers.clear();
		}
		// autoDetect may already save; the save below writes the list again, now with both
		// NoBrowser entries.
		autoDetect();
		_browsers.add(new NoBrowser(true));
		_browsers.add(new NoBrowser(false));
		save();
	}

	public static synchronized BrowserConfigurationManager getInstance() {
		if (INSTANCE == null)
			INSTANCE = new BrowserConfigurationManager(SettingsFile.get(FILE_NAME));
		return INSTANCE;
	}

	public synchronized List<Browser> getBrowsers() {
		return new ArrayList<Browser>(_browsers);
	}

	/** @return the browser of the name, or null */
	public synchronized Browser getBrowser(String name) {
		for (Browser browser : _browsers)
			if (browser.getName().equals(name))
				return browser;
		return null;
	}

	public synchronized Browser getChromeBrowser() {
		for (Browser browser : _browsers)
			if (browser instanceof Chrome)
				return browser;
		return null;
	}

	/** @return the browser marked default, else the first launchable one, else the system settings */
	public synchronized Browser getDefaultBrowser() {
		// Three tiers: the browser flagged as default, then the first entry with an executable,
		// then the system-settings entry.
		for (Browser browser : _browsers)
			if (browser.getIsDefault())
				return browser;
		for (Browser browser : _browsers)
			if (browser.getPath() != null)
				return browser;
		return getSystemDefaultBrowser();
	}

	/** @return the entry that stands for the system's own settings */
	public synchronized Browser getSystemDefaultBrowser() {
		for (Browser browser : _browsers)
			if (browser instanceof NoBrowser && browser.getUseSystemSettings())
				return browser;
		// When no such entry exists, one is created and added to the list; it is written with the
		// next save.
		NoBrowser system = new NoBrowser(true);
		_browsers.add(system);
		return system;
	}

	/** @return the browser real-browser replays use, or null when none can */
	public synchronized Browser getWebDriverDefaultBrowser() {
		for (Browser browser : _browsers)
			if (browser.getIsWebDriverDefault())
				return browser;
		for (Browser browser : _browsers)
			if (browser.isRealBrowsersSupported())
				return browser;
		return null;
	}

	/**
	 * @return the WebDriver server of Chrome (chromedriver): the one the system property
	 *         webdriver.chrome.driver names, else the first found on the PATH or beside Chromium, or null
	 */
	public static File getWebDriverExecutable() {
		// The property wins only when it names an executable file. Otherwise the PATH folders are
		// searched in order, and /usr/bin and /usr/lib/chromium last.
		String configured = System.getProperty("webdriver.chrome.driver");
		if (configured != null && new File(configured).canExecute())
			return new File(configured);
		List<String> folders = new ArrayList<String>();
		String path = System.getenv("PATH");
		if (path != null)
			folders.addAll(java.util.Arrays.asList(path.split(File.pathSeparator)));
		folders.add("/usr/bin");
		folders.add("/usr/lib/chromium");
		// Windows is recognised by "win" in os.name, which selects the .exe name.
		String name = System.getProperty("os.name", "").toLowerCase().contains("win") ? "chromedriver.exe" : "chromedriver";
		for (String folder : folders)
			if (new File(folder, name).canExecute())
				return new File(folder, name);
		return null;
	}

	public synchronized void setWebDriverDefaultBrowser(Browser default_browser) {
		// Only the passed object, compared by identity, becomes the default; passing null or a
		// browser that isn't in the list clears the flag on all of them.
		for (Browser browser : _browsers)
			browser.setIsWebDriverDefault(browser == default_browser);
		save();
	}

	/** Adds the Chrome installations of the machine that aren't configured yet. */
	public synchronized void autoDetect() {
		boolean added = false;
		for (Browser found : Chrome.findInstallations()) {
			boolean known = false;
			for (Browser browser : _browsers)
				if (browser.getPath() != null && canonical(found.getPath()).equals(canonical(browser.getPath())))
					known = true;
			if (!known) {
				_browsers.add(found);
				added = true;
			}
		}
		if (added)
			save();
	}

	/** @return the path with its links resolved (the same executable is found as /bin/x and /usr/bin/x) */
	private static String canonical(String path) {
		try {
			return new File(path).getCanonicalPath();
		}
		catch (IOException e) {
			// A path that can't be resolved is compared as written.
			return path;
		}
	}

	public synchronized void addBrowser(Browser browser) {
		_browsers.add(browser);
		save();
	}

	public synchronized void delete(Browser browser) {
		_browsers.remove(browser);
		save();
	}

	private void load(Properties properties) {
		int count = Integer.parseInt(properties.getProperty("count", "0"));
		// Entries are read in index order from 0 to count-1, so the list order, and with it the
		// default fallback order, survives a save and a reload.
		for (int i = 0; i < count; i++) {
			String prefix = "browser." + i + ".";
			Browser browser;
			// Any type other than CHROME, a missing one included, yields a NoBrowser built from
			// the stored system_settings flag.
			if (Browser.Type.CHROME.name().equals(properties.getProperty(prefix + "type")))
				browser = new Chrome(properties.getProperty(prefix + "path"), properties.getProperty(prefix + "version"));
			else
				browser = new NoBrowser(Boolean.parseBoolean(properties.getProperty(prefix + "system_settings")));
			browser.load(properties, prefix);
			_browsers.add(browser);
		}
	}

	private synchronized void save() {
		Properties properties = new Properties();
		properties.setProperty("count", Integer.toString(_browsers.size()));
		for (int i = 0; i < _browsers.size(); i++) {
			String prefix = "browser." + i + ".";
			_browsers.get(i).store(properties, prefix);
			// Browser.store doesn't write this flag, so it is added here for load to choose the
			// NoBrowser variant.
			properties.setProperty(prefix + "system_settings", Boolean.toString(_browsers.get(i).getUseSystemSettings()));
		}
		try {
			SettingsFile.write(_file, properties);
		}
		catch (IOException e) {
			// A write failure is only logged; the list in memory keeps the change.
			Debug.log.out("BrowserConfigurationManager - unable to write " + _file, e);
		}
	}
}
