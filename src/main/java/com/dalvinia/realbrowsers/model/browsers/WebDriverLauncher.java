/*
 * Starts and stops Chrome under WebDriver with a throwaway profile folder for each browser. launch
 * creates the folder, passes it as the user data dir and records it in PROFILES against the
 * returned driver. quit closes the browser, then removes the entry and deletes the folder it
 * names, so drivers from launch are meant to be closed through quit.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.browser.Chrome;
import com.webperfcenter.util.Debug;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * Launches a configured Chrome (or Chromium) under WebDriver, with the machine's chromedriver and a
 * fresh profile, for real-browser recordings and replays. The system property
 * wpicore.browser.headless=true starts it without a window.
 */
public class WebDriverLauncher {

	/**
	 * Maps each driver to its profile folder; a ConcurrentHashMap, so concurrent launch and quit
	 * calls can both use it.
	 */
	private static final Map<WebDriver, Path> PROFILES = new ConcurrentHashMap<WebDriver, Path>();

	private WebDriverLauncher() {
	}

	/** @throws IOException when the browser or its WebDriver server can't be found or started */
	public static WebDriver launch(Browser browser) throws IOException {
		if (browser == null || browser.getPath() == null)
			throw new IOException("no browser to drive: " + browser);
		File driver = BrowserConfigurationManager.getWebDriverExecutable();
		if (driver == null)
			throw new IOException("chromedriver not found (install chromium-driver or set webdriver.chrome.driver)");
		// The folder is made before the driver starts, so a failure after this point has to remove
		// it.
		Path profile = Files.createTempDirectory("wpicore-browser");
		ChromeOptions options = new ChromeOptions();
		options.setBinary(browser.getPath());
		options.addArguments("--disable-gpu", "--disable-background-networking", "--disable-component-update",
			"--disable-sync", "--no-first-run", "--no-default-browser-check", "--user-data-dir=" + profile);
		// The sandbox is turned off only when the process runs as root.
		if (Chrome.runsAsRoot())
			options.addArguments("--no-sandbox");
		// Boolean.getBoolean is true only when the property equals "true", ignoring case; when it
		// is unset, the browser opens a window.
		if (Boolean.getBoolean("wpicore.browser.headless"))
			options.addArguments("--headless=new", "--window-size=1280,900");
		// Any free port lets several browsers launched side by side each get their own driver
		// server.
		ChromeDriverService service = new ChromeDriverService.Builder().usingDriverExecutable(driver).usingAnyFreePort().build();
		try {
			WebDriver web_driver = new ChromeDriver(service, options);
			PROFILES.put(web_driver, profile);
			return web_driver;
		}
		catch (RuntimeException e) {
			delete(profile);
			throw new IOException("unable to start " + browser.getPath() + " with " + driver + ": " + e.getMessage(), e);
		}
	}

	/** Closes the browser and removes its profile. */
	public static void quit(WebDriver driver) {
		if (driver == null)
			return;
		// A failed quit is only logged, so the profile is still removed below.
		try {
			driver.quit();
		}
		catch (RuntimeException e) {
			Debug.log.out("WebDriverLauncher.quit() - the browser did not close cleanly", e);
		}
		// Null for a driver that launch didn't make or that was already quit, so a second quit
		// leaves the profile step alone.
		Path profile = PROFILES.remove(driver);
		if (profile != null)
			delete(profile);
	}

	private static void delete(Path folder) {
		try (Stream<Path> paths = Files.walk(folder)) {
			// Reverse order lists each path before its parent, for example profile/a/b before
			// profile/a before profile, so each folder is empty when its turn comes; a path that
			// can't be removed is left in place and the rest still go.
			paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
		catch (IOException e) {
			Debug.log.out("WebDriverLauncher - unable to remove " + folder, e);
		}
	}
}
