/*
 * Holds a browser name and its proxy settings in memory and moves them to and from a properties
 * file in the settings folder. setBrowser fills the record, save writes it under the key browser
 * and the prefix settings., and open reads it back; saveEmpty writes a file with no keys, which
 * open then reports as nothing saved.
 */
package com.webperfcenter.browser;

import com.webperfcenter.util.Debug;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * The proxy settings a browser had before the tool changed them, kept in the settings so that
 * they can be put back after a crash. An empty record means there is nothing to put back.
 */
public class SavedBrowserConfig {

	static final String FILE_NAME = "saved-browser-config.properties";

	private final File _file;
	private String _browser_name;
	private BrowserProxySettings _settings;

	public SavedBrowserConfig() {
		this(SettingsFile.get(FILE_NAME));
	}

	SavedBrowserConfig(File file) {
		_file = file;
	}

	public void setBrowser(String browser_name, BrowserProxySettings settings) {
		_browser_name = browser_name;
		_settings = settings;
	}

	public String getBrowserName() {
		return _browser_name;
	}

	public BrowserProxySettings getSettings() {
		return _settings;
	}

	/** @return whether a saved configuration was read */
	public boolean open() {
		try {
			Properties properties = SettingsFile.read(_file);
			// No file and no browser key both mean nothing to put back, so a file written by
			// saveEmpty reads as false and leaves the fields unchanged.
			if (properties == null || properties.getProperty("browser") == null)
				return false;
			_browser_name = properties.getProperty("browser");
			_settings = BrowserProxySettings.load(properties, "settings.");
			return true;
		}
		catch (IOException | RuntimeException e) {
			Debug.log.out("SavedBrowserConfig.open() - unreadable " + _file, e);
			return false;
		}
	}

	public void save() throws IOException {
		Properties properties = new Properties();
		// Without a browser name nothing is stored, so the file ends up empty, the same as after
		// saveEmpty.
		if (_browser_name != null) {
			properties.setProperty("browser", _browser_name);
			if (_settings != null)
				_settings.store(properties, "settings.");
		}
		write(properties);
	}

	/** Records that there is nothing to put back. */
	public void saveEmpty() throws IOException {
		write(new Properties());
	}

	private void write(Properties properties) throws IOException {
		SettingsFile.write(_file, properties);
	}
}
