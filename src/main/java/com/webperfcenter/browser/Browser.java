/*
 * Holds the settings every configured browser shares (name, executable, version, default flags,
 * cache and cookie clearing, proxy settings) and launches and ends its process. Subclasses supply
 * the type, the process names, a recording profile folder and the recording command; the base
 * class gives neutral answers (no profile, no preferences, no certificate store of its own) for
 * them to override. store and load write and read the flags under a per-browser key prefix chosen
 * by the configuration manager, which builds the object from the stored type, path and version
 * before it calls load. displayURL keeps the launched process so that close can end it and its
 * child processes.
 */
package com.webperfcenter.browser;

import com.webperfcenter.net.ssl.SystemCertificateStore;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A browser the tool can record with or replay in, as configured in the settings: its kind, its
 * executable, its version and its options. A browser launched for a recording runs with a
 * profile of its own, whose cache and cookies it clears as configured.
 */
public abstract class Browser {

	/** The kinds of browser. */
	public enum Type {
		/**
		 * CHROME is the only kind load tests can drive; NONE also turns recording off in
		 * isRecordingSupported.
		 */
		CHROME(true),
		NONE(false);

		private final boolean _load_testing_supported;

		private Type(boolean load_testing_supported) {
			_load_testing_supported = load_testing_supported;
		}

		/** Whether load tests can run this kind of browser. */
		public boolean isLoadTestingSupported() {
			return _load_testing_supported;
		}
	}

	private String _name;
	private String _path;
	private String _version;
	private boolean _is_default;
	private boolean _is_web_driver_default;
	private boolean _clear_cache;
	private boolean _clear_cookies;
	private BrowserProxySettings _proxy_settings;
	/**
	 * The settings to restore later; reinitializeOriginalProxySettings and
	 * setCurrentProxySettings(null) both copy the present settings into it.
	 */
	private BrowserProxySettings _original_proxy_settings;
	private BrowserLaunchContext _current_proxy_context;
	/**
	 * The last process started by displayURL, null before a launch and after close; both methods
	 * guard it with the instance lock.
	 */
	private Process _process;

	protected Browser(String name, String path, String version) {
		_name = name;
		_path = path;
		_version = version;
	}

	public abstract Type getType();

	/** @return the names of the browser's processes, as the system lists them */
	public abstract List<String> getProcessNames();

	public String getName() {
		return _name;
	}

	/** @return the browser's executable, or null when there is none */
	public String getPath() {
		return _path;
	}

	public String getVersion() {
		return _version;
	}

	public boolean getIsDefault() {
		return _is_default;
	}

	void setIsDefault(boolean is_default) {
		_is_default = is_default;
	}

	public boolean getIsWebDriverDefault() {
		return _is_web_driver_default;
	}

	void setIsWebDriverDefault(boolean is_default) {
		_is_web_driver_default = is_default;
	}

	/** Whether the browser uses the system's proxy settings rather than its own. */
	public boolean getUseSystemSettings() {
		return false;
	}

	public boolean isRecordingSupported() {
		return getType() != Type.NONE;
	}

	public boolean isRealBrowsersSupported() {
		return getType().isLoadTestingSupported();
	}

	/** Whether the installed version is too old to record with. */
	public boolean needsSoftwareUpdate() {
		return false;
	}

	/** Whether the browser can be set up for recording while it is running. */
	public boolean allowConfigureWhileRunning(boolean real_browser) {
		return false;
	}

	/** Whether a recording goes on when the browser's process ends. */
	public boolean getContinueRecordingAfterProcessExit() {
		return false;
	}

	public boolean getClearCache() {
		return _clear_cache;
	}

	public boolean getClearCookies() {
		return _clear_cookies;
	}

	/** Empties the cache of the browser's recording profile. */
	public void clearCache() {
		// The paths are relative to the profile folder, e.g. for Chrome
		// <workspace>/chrome-recording-profile/Default/Cache; without a profile folder nothing is
		// deleted.
		deleteProfileFiles("Default/Cache", "Default/Code Cache", "Default/GPUCache");
	}

	/** Deletes the cookies of the browser's recording profile. */
	public void clearCookies() {
		deleteProfileFiles("Default/Cookies", "Default/Cookies-journal", "Default/Network/Cookies", "Default/Network/Cookies-journal");
	}

	/** The profile the browser records in, or null when it has none of its own. */
	protected File getProfileFolder() {
		return null;
	}

	/**
	 * Each name is deleted on its own, so a missing path is skipped and the rest are still tried.
	 */
	private void deleteProfileFiles(String... names) {
		File profile = getProfileFolder();
		if (profile == null)
			return;
		for (String name : names)
			delete(new File(profile, name));
	}

	private static void delete(File file) {
		// listFiles returns null for a plain or missing file, which ends the recursion. A folder's
		// contents go first because File.delete fails on a folder that isn't empty. Failures are
		// only logged.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		if (file.exists() && !file.delete())
			com.webperfcenter.util.Debug.log.out("Browser - unable to delete " + file);
	}

	/** @return the preferences the browser gets for a recording */
	public Map<String, String> getUserPreferencesForRecording() {
		return Collections.emptyMap();
	}

	/** @return the browser's own store of trusted root certificates, or null when it uses the system's */
	public SystemCertificateStore getRootCertificateStore() {
		return null;
	}

	public BrowserProxySettings getProxySettings() {
		return _proxy_settings;
	}

	public void setProxySettings(BrowserProxySettings settings) {
		_proxy_settings = settings;
	}

	/** @return the proxy settings the browser had before the tool changed them */
	public BrowserProxySettings getOriginalProxySettings() {
		return _original_proxy_settings;
	}

	/** Takes the browser's present proxy settings as the ones to restore. */
	public void reinitializeOriginalProxySettings() {
		_original_proxy_settings = _proxy_settings;
	}

	/** @param context the launch the present proxy settings were made for, null when none need restoring */
	public void setCurrentProxySettings(BrowserLaunchContext context) {
		_current_proxy_context = context;
		if (context == null)
			_original_proxy_settings = _proxy_settings;
	}

	/**
	 * Opens the URL in the browser, in a process of its own.
	 * @return the browser's process, or null when there is no browser to launch
	 */
	public synchronized Process displayURL(String url, BrowserLaunchContext context) throws IOException {
		if (_path == null)
			return null;
		// Only a recording launch uses the subclass's recording command; every other context runs
		// the executable with the URL as its single argument.
		ProcessBuilder builder = new ProcessBuilder(context == BrowserLaunchContext.REAL_BROWSER_RECORDING ? getRecordingCommand(url) : Arrays.asList(_path, url));
		// Output and errors are discarded so the child never blocks on a full pipe that nobody
		// reads.
		builder.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
		// A second launch replaces the stored process, so a later close ends only the latest one.
		_process = builder.start();
		return _process;
	}

	/** The command that launches the browser at the URL for a recording. */
	protected List<String> getRecordingCommand(String url) throws IOException {
		return Arrays.asList(_path, url);
	}

	/** Ends the process the browser was launched in, and the processes it started, if it runs. */
	public synchronized void close(boolean force) {
		if (_process == null)
			return;
		// The descendants are collected into an array before the parent is destroyed, because they
		// are found through the parent's process tree and its end can break that tree. force
		// chooses destroyForcibly over the normal termination request, for the children and the
		// parent alike.
		for (ProcessHandle child : _process.descendants().toArray(ProcessHandle[]::new))
			if (force)
				child.destroyForcibly();
			else
				child.destroy();
		if (force)
			_process.destroyForcibly();
		else
			_process.destroy();
		// Cleared so that a second close does nothing.
		_process = null;
	}

	/**
	 * Writes type, name, path and version for the configuration manager's loader, plus the four
	 * flags; path and version are left out when they are null. The manager writes the
	 * system-settings flag itself.
	 */
	void store(Properties properties, String prefix) {
		properties.setProperty(prefix + "type", getType().name());
		properties.setProperty(prefix + "name", _name);
		if (_path != null)
			properties.setProperty(prefix + "path", _path);
		if (_version != null)
			properties.setProperty(prefix + "version", _version);
		properties.setProperty(prefix + "default", Boolean.toString(_is_default));
		properties.setProperty(prefix + "webdriver_default", Boolean.toString(_is_web_driver_default));
		properties.setProperty(prefix + "clear_cache", Boolean.toString(_clear_cache));
		properties.setProperty(prefix + "clear_cookies", Boolean.toString(_clear_cookies));
	}

	/**
	 * Reads only the four flags, and a missing key parses as false; name, path and version were
	 * already set by the constructor the manager chose from the stored type.
	 */
	void load(Properties properties, String prefix) {
		_is_default = Boolean.parseBoolean(properties.getProperty(prefix + "default"));
		_is_web_driver_default = Boolean.parseBoolean(properties.getProperty(prefix + "webdriver_default"));
		_clear_cache = Boolean.parseBoolean(properties.getProperty(prefix + "clear_cache"));
		_clear_cookies = Boolean.parseBoolean(properties.getProperty(prefix + "clear_cookies"));
	}

	@Override
	public String toString() {
		// The name alone when no version is known (as for the Chrome installations found on the
		// machine), otherwise the name and the version separated by a space.
		return _version == null ? _name : _name + " " + _version;
	}
}
