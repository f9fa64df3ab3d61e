package com.webperfcenter.browser;

import com.webperfcenter.util.Debug;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * The proxy settings of macOS. The ones the tool replaced are backed up in the settings; reading
 * and changing the system's own settings comes with the browser driver.
 */
public class OSXProxySettings {

	static final String BACKUP_FILE_NAME = "osx-proxy-backup.properties";
	private static final String NO_DRIVER = " needs the browser driver, which this build doesn't have";

	private OSXProxySettings() {
	}

	static File getBackupFile() {
		return SettingsFile.get(BACKUP_FILE_NAME);
	}

	/** @return the backed-up settings, or null when there is no backup */
	public static BrowserProxySettings readProxySettingsFromDisk() throws IOException {
		Properties properties = SettingsFile.read(getBackupFile());
		return properties == null ? null : BrowserProxySettings.load(properties, "");
	}

	public static void saveProxySettingsToDisk(BrowserProxySettings settings) throws IOException {
		Properties properties = new Properties();
		settings.store(properties, "");
		SettingsFile.write(getBackupFile(), properties);
	}

	public static void deleteBackupProxySettings() {
		File backup = getBackupFile();
		if (backup.exists() && !backup.delete())
			Debug.log.out("OSXProxySettings - unable to delete " + backup);
	}

	public static boolean checkSystemPassword(String password) {
		throw new UnsupportedOperationException("Checking the macOS administrator password" + NO_DRIVER);
	}

	public static BrowserProxySettings getOriginalOSXSystemProxySettings() {
		throw new UnsupportedOperationException("Reading the macOS system proxy" + NO_DRIVER);
	}

	public static void setOSXSystemHTTPProxy(BrowserProxySettings settings) {
		throw new UnsupportedOperationException("Changing the macOS system proxy" + NO_DRIVER);
	}
}
