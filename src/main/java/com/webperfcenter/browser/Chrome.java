/*
 * Represents a Chrome or Chromium executable and prepares and launches it for recording.
 * findInstallations probes the usual install locations for each operating system.
 * setupBrowserExtensions copies the recording extension into the workspace and creates the profile
 * folder, and the inject methods write recorder.json into that extension folder. The
 * developer-mode methods edit the profile's Preferences JSON, and getRecordingCommand assembles
 * the launch arguments that tie together the profile, the extension and, while the recorder
 * records, its proxy ports. Every location is derived from the workspace folder in
 * SystemProperties, so all of them move with it.
 */
package com.webperfcenter.browser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.openqa.selenium.json.Json;

import com.dalvinia.realbrowsers.RealBrowserIntegration;
import com.webperfcenter.net.ssl.ServerCertificateManager;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.recorder.Recorder;
import com.webperfcenter.util.Debug;

/**
 * Google Chrome (or Chromium), found among the usual places of its executable. For a recording
 * it runs with a profile of its own in the workspace folder ({@value #PROFILE_FOLDER}), with
 * the recording extension (shipped in the bundle's resources/chrome-extension, copied to
 * {@value #EXTENSION_FOLDER} of the workspace folder) and, while the recorder records, through
 * the recording proxy, whose certificate authority it trusts.
 */
public class Chrome extends Browser {

	private static final String NAME = "Chrome";
	static final String PROFILE_FOLDER = "chrome-recording-profile";
	static final String EXTENSION_FOLDER = "chrome-extension";
	static final String BUNDLE_EXTENSION_FOLDER = "resources/chrome-extension";
	/** The file of the extension that tells it the recorder's address. */
	static final String RECORDER_FILE = "recorder.json";
	/** Extra options for Chrome, separated by spaces (e.g. --headless=new). */
	public static final String ARGS_PROPERTY = "wpicore.chrome.args";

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

	/** Whether this program runs as root, where Chrome starts only with --no-sandbox. */
	public static boolean runsAsRoot() {
		return "root".equals(System.getProperty("user.name"));
	}

	/** @return the Chrome executables of this machine */
	public static List<Browser> findInstallations() {
		// The LinkedHashSet drops duplicates, such as a folder listed twice in PATH, and keeps the
		// probe order.
		Set<String> candidates = new LinkedHashSet<String>();
		String os = System.getProperty("os.name", "").toLowerCase();
		// On Windows each of the three install roots is tried, and unset variables are skipped;
		// elsewhere, other than on the Mac, every PATH folder is combined with four executable
		// names.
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

	/** Copies the recording extension from the bundle to the workspace folder and makes the profile. */
	public static void setupBrowserExtensions(String bundle_path) throws IOException {
		Path source = new File(bundle_path, BUNDLE_EXTENSION_FOLDER).toPath();
		Path target = new File(getBrowserExtensionLocation()).toPath();
		// Checked before the target is created, so a missing bundle folder fails without leaving
		// an empty extension folder behind.
		if (!Files.isDirectory(source))
			throw new IOException("no recording extension in " + source);
		Files.createDirectories(target);
		try (Stream<Path> files = Files.list(source)) {
			// Files.list isn't recursive and Files.copy creates a subfolder as an empty folder, so
			// only the top level of the extension is copied; existing files are overwritten.
			for (Path file : (Iterable<Path>)files::iterator)
				Files.copy(file, target.resolve(file.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.createDirectories(getProfileLocation().toPath());
		SETUP_COMPLETE = true;
	}

	/** The folder the recording extension is loaded from. */
	public static String getBrowserExtensionLocation() {
		return new File(SystemProperties.getWorkspaceLocation(), EXTENSION_FOLDER).getPath();
	}

	/** The profile Chrome records in. */
	public static File getProfileLocation() {
		return new File(SystemProperties.getWorkspaceLocation(), PROFILE_FOLDER);
	}

	private static File getPreferencesFile() {
		return new File(new File(getProfileLocation(), "Default"), "Preferences");
	}

	/** Turns on the developer mode of the extensions page in the recording profile's preferences. */
	@SuppressWarnings("unchecked")
	public static void ensureDeveloperModeEnabled() {
		// Returning early leaves the file untouched when the flag is already set.
		if (isDeveloperModeEnabled())
			return;
		File file = getPreferencesFile();
		try {
			// A missing file starts from an empty map; existing keys are kept, and only
			// extensions.ui.developer_mode is added or replaced.
			Map<String, Object> preferences = file.isFile()
				? new LinkedHashMap<String, Object>(new Json().toType(Files.readString(file.toPath(), StandardCharsets.UTF_8), Json.MAP_TYPE))
				: new LinkedHashMap<String, Object>();
			// The nested maps are copied into mutable maps before they change. A value there that
			// isn't a map throws ClassCastException, which the catch logs, and the file stays as
			// it was.
			Map<String, Object> extensions = new LinkedHashMap<String, Object>((Map<String, Object>)preferences.getOrDefault("extensions", new LinkedHashMap<String, Object>()));
			Map<String, Object> ui = new LinkedHashMap<String, Object>((Map<String, Object>)extensions.getOrDefault("ui", new LinkedHashMap<String, Object>()));
			ui.put("developer_mode", Boolean.TRUE);
			extensions.put("ui", ui);
			preferences.put("extensions", extensions);
			Files.createDirectories(file.getParentFile().toPath());
			// The whole file is rewritten from the parsed map.
			Files.writeString(file.toPath(), new Json().toJson(preferences), StandardCharsets.UTF_8);
		}
		catch (IOException | RuntimeException e) {
			Debug.log.out("Chrome.ensureDeveloperModeEnabled() - unable to write " + file, e);
		}
	}

	/** Whether the recording profile's preferences have the developer mode of the extensions page on. */
	@SuppressWarnings("unchecked")
	public static boolean isDeveloperModeEnabled() {
		File file = getPreferencesFile();
		if (!file.isFile())
			return false;
		try {
			Map<String, Object> preferences = new Json().toType(Files.readString(file.toPath(), StandardCharsets.UTF_8), Json.MAP_TYPE);
			Object extensions = preferences.get("extensions");
			Object ui = extensions instanceof Map ? ((Map<String, Object>)extensions).get("ui") : null;
			// True only for a Boolean true at extensions.ui.developer_mode; a missing or
			// differently typed value, or a file that can't be read or parsed, gives false.
			return ui instanceof Map && Boolean.TRUE.equals(((Map<String, Object>)ui).get("developer_mode"));
		}
		catch (IOException | RuntimeException e) {
			Debug.log.out("Chrome.isDeveloperModeEnabled() - unable to read " + file, e);
			return false;
		}
	}

	/** Tells the extension the address of the recorder, for an HTTP recording. */
	public static void injectRecorderUrl() throws IOException {
		writeRecorderFile("http");
	}

	/** Tells the extension the address of the recorder, for a real-browser recording. */
	public static void injectRealBrowserRecorderUrl() throws IOException {
		writeRecorderFile("realbrowser");
	}

	private static void writeRecorderFile(String mode) throws IOException {
		Map<String, Object> config = new LinkedHashMap<String, Object>();
		// The file holds the URL from RealBrowserIntegration and the mode, e.g. {"url": ...,
		// "mode": "http"}; the folder is created if setup hasn't run, and an existing file is
		// replaced.
		config.put("url", RealBrowserIntegration.getInstance().getUrl());
		config.put("mode", mode);
		File folder = new File(getBrowserExtensionLocation());
		Files.createDirectories(folder.toPath());
		Files.writeString(new File(folder, RECORDER_FILE).toPath(), new Json().toJson(config), StandardCharsets.UTF_8);
	}

	@Override
	protected File getProfileFolder() {
		// Returning the profile folder makes the inherited clearCache and clearCookies act on the
		// recording profile.
		return getProfileLocation();
	}

	/**
	 * Chrome with the recording profile and extension, through the recording proxy while it
	 * records, with the proxy's certificates trusted.
	 */
	@Override
	protected List<String> getRecordingCommand(String url) throws IOException {
		// The executable comes first, then the profile and extension folders as absolute paths,
		// and switches that suppress the first-run and default-browser prompts, sync, background
		// networking and component updates.
		List<String> command = new ArrayList<String>(Arrays.asList(getPath(), "--user-data-dir=" + getProfileLocation().getAbsolutePath(),
			"--no-first-run", "--no-default-browser-check", "--disable-background-networking", "--disable-component-update",
			"--disable-sync", "--disable-features=DisableLoadExtensionCommandLineSwitch",
			"--load-extension=" + new File(getBrowserExtensionLocation()).getAbsolutePath()));
		if (runsAsRoot())
			command.add("--no-sandbox");
		Recorder recorder = Recorder.getInstance();
		// The proxy is added only while the recorder records and has a positive HTTP port;
		// otherwise Chrome uses its own connection settings. HTTP requests go to the recorder's
		// HTTP port and HTTPS requests to its SSL port, both on 127.0.0.1.
		if (recorder.getRecording() && recorder.getInUseHttpPort() > 0) {
			command.add("--proxy-server=http=127.0.0.1:" + recorder.getInUseHttpPort() + ";https=127.0.0.1:" + recorder.getInUseSslPort());
			// <-loopback> removes Chrome's built-in bypass for loopback addresses, so local pages
			// go through the proxy too.
			command.add("--proxy-bypass-list=<-loopback>");
			try {
				// Certificates whose public-key hashes are in this list are accepted, so pages
				// signed by the recording proxy load without certificate errors. A
				// GeneralSecurityException becomes an IOException, so displayURL fails instead of
				// starting Chrome without the list.
				command.add("--ignore-certificate-errors-spki-list=" + ServerCertificateManager.getInstance().getPublicKeyHashes());
			}
			catch (java.security.GeneralSecurityException e) {
				throw new IOException("the recording proxy's certificate authority is unusable: " + e.getMessage(), e);
			}
		}
		// The property is trimmed and split on runs of whitespace, e.g. " --headless=new
		// --window-size=800,600 " gives two arguments; an argument can't contain a space.
		String extra = System.getProperty(ARGS_PROPERTY, "").trim();
		if (!extra.isEmpty())
			command.addAll(Arrays.asList(extra.split("\\s+")));
		// The URL goes last, after every switch.
		command.add(url);
		return command;
	}
}
