/*
 * Reads and changes the macOS web and secure web proxy settings by running networksetup for each
 * listed network service, and keeps a backup of replaced settings in a properties file of the
 * settings folder. Reading builds one BrowserProxySettings per service, with the first service as
 * the main record and the rest as its alternate connections keyed by service name. Writing picks
 * each service's own record, falling back to the main one, and runs every change through sudo with
 * the administrator password from SystemProperties fed on standard input. Every command goes
 * through run, which collects merged output and exit code, and check turns a nonzero exit into an
 * IOException.
 */
package com.webperfcenter.browser;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * The proxy settings of macOS, read and changed with the system's networksetup tool for each
 * enabled network service (the first is the main one, the others its alternate connections).
 * Changing them takes the administrator password of the settings, handed to sudo. The ones the
 * tool replaced are backed up in the settings.
 */
public class OSXProxySettings {

	static final String BACKUP_FILE_NAME = "osx-proxy-backup.properties";
	private static final String NETWORKSETUP = "/usr/sbin/networksetup";

	private OSXProxySettings() {
	}

	static File getBackupFile() {
		return SettingsFile.get(BACKUP_FILE_NAME);
	}

	/** @return the backed-up settings, or null when there is no backup */
	public static BrowserProxySettings readProxySettingsFromDisk() throws IOException {
		// SettingsFile.read gives null for a missing file, which becomes the null return; keys
		// carry no prefix, matching saveProxySettingsToDisk.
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
		// A missing backup is not an error; a failed delete is only logged, so the file stays and
		// readProxySettingsFromDisk still finds it.
		if (backup.exists() && !backup.delete())
			Debug.log.out("OSXProxySettings - unable to delete " + backup);
	}

	/** Whether sudo takes the password as the administrator's. */
	public static boolean checkSystemPassword(String password) {
		try {
			// -S reads the password from standard input, -k ignores any cached credentials so the
			// password itself is tested, and -v only validates; exit 0 means accepted, and a
			// timeout or start failure gives false.
			return run(password, "/usr/bin/sudo", "-S", "-k", "-v").exit == 0;
		}
		catch (IOException e) {
			Debug.log.out("OSXProxySettings.checkSystemPassword()", e);
			return false;
		}
	}

	/** The present proxy settings of the system, read with networksetup; null when unreadable. */
	public static BrowserProxySettings getOriginalOSXSystemProxySettings() {
		try {
			List<String> services = listServices();
			// With no services there is nothing to read, so an empty record is returned rather
			// than null.
			if (services.isEmpty())
				return new BrowserProxySettings();
			BrowserProxySettings main = readService(services.get(0));
			Map<String, BrowserProxySettings> alternates = new LinkedHashMap<String, BrowserProxySettings>();
			// Services after the first become alternates; the LinkedHashMap keeps the system's
			// order.
			for (String service : services.subList(1, services.size()))
				alternates.put(service, readService(service));
			main.setAlternateConnectionSettings(alternates);
			return main;
		}
		catch (IOException e) {
			Debug.log.out("OSXProxySettings.getOriginalOSXSystemProxySettings()", e);
			return null;
		}
	}

	/** Sets the web and secure web proxies of every network service (off when the settings use none). */
	public static void setOSXSystemHTTPProxy(BrowserProxySettings settings) {
		String password = SystemProperties.getInstance().getSystemPassword();
		try {
			for (String service : listServices()) {
				// A service without its own alternate record takes the main settings; for example
				// the first service, which getOriginalOSXSystemProxySettings never puts among the
				// alternates.
				BrowserProxySettings own = settings.getAlternateConnections().getOrDefault(service, settings);
				setProxy(password, service, "-setwebproxy", "-setwebproxystate", own.getHttpProxyHost(), own.getHttpProxyPort());
				setProxy(password, service, "-setsecurewebproxy", "-setsecurewebproxystate", own.getHttpsProxyHost(), own.getHttpsProxyPort());
				List<String> bypass = new ArrayList<String>(Arrays.asList(NETWORKSETUP, "-setproxybypassdomains", service));
				// The single argument Empty tells networksetup to clear the bypass list when there
				// are no exceptions.
				bypass.addAll(own.getProxyExceptions().isEmpty() ? Arrays.asList("Empty") : own.getProxyExceptions());
				check(runAsAdmin(password, bypass));
			}
		}
		catch (IOException e) {
			Debug.log.out("OSXProxySettings.setOSXSystemHTTPProxy()", e);
			// Any failed step stops the remaining services and is rethrown unchecked, so services
			// already changed stay changed.
			throw new IllegalStateException("Unable to set the system proxy: " + e.getMessage(), e);
		}
	}

	private static void setProxy(String password, String service, String set, String state, String host, int port) throws IOException {
		// A null host switches the proxy off through its state option instead of setting a server;
		// the port is then ignored.
		if (host == null)
			check(runAsAdmin(password, Arrays.asList(NETWORKSETUP, state, service, "off")));
		else
			check(runAsAdmin(password, Arrays.asList(NETWORKSETUP, set, service, host, Integer.toString(port))));
	}

	/** The enabled network services, in the system's order. */
	private static List<String> listServices() throws IOException {
		// Listing needs no password, so it runs without sudo; a failed listing throws, which the
		// public callers turn into null or an IllegalStateException.
		Result result = check(run(null, NETWORKSETUP, "-listallnetworkservices"));
		List<String> services = new ArrayList<String>();
		// Lines starting with an asterisk mark disabled services and are skipped, as is the
		// explanatory header line, so only enabled service names remain.
		for (String line : result.output.split("\\R"))
			if (!line.isBlank() && !line.startsWith("*") && !line.startsWith("An asterisk"))
				services.add(line.trim());
		return services;
	}

	private static BrowserProxySettings readService(String service) throws IOException {
		BrowserProxySettings settings = new BrowserProxySettings();
		settings.setName(service);
		readProxy(settings, "http", check(run(null, NETWORKSETUP, "-getwebproxy", service)).output);
		readProxy(settings, "https", check(run(null, NETWORKSETUP, "-getsecurewebproxy", service)).output);
		List<String> exceptions = new ArrayList<String>();
		// A line starting with There aren't any is the message for an empty list, so it adds no
		// exception.
		for (String line : check(run(null, NETWORKSETUP, "-getproxybypassdomains", service)).output.split("\\R"))
			if (!line.isBlank() && !line.startsWith("There aren't any"))
				exceptions.add(line.trim());
		settings.setProxyExceptions(exceptions);
		return settings;
	}

	/** Reads "Enabled: Yes", "Server: host" and "Port: 8080" lines into the protocol's proxy. */
	static void readProxy(BrowserProxySettings settings, String protocol, String output) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (String line : output.split("\\R")) {
			// Splits at the first colon only, so a value containing colons keeps them; lines
			// without a colon, or starting with one, are skipped.
			int colon = line.indexOf(':');
			if (colon > 0)
				values.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		String server = values.get("Server");
		// Example: Enabled: Yes, Server: proxy.local and Port: 8080 set the protocol's proxy to
		// proxy.local port 8080; a disabled proxy or empty server sets nothing, a missing Port
		// gives 0, and a non-numeric one throws NumberFormatException.
		if ("Yes".equalsIgnoreCase(values.get("Enabled")) && server != null && !server.isEmpty())
			settings.setProxy(protocol, server, Integer.parseInt(values.getOrDefault("Port", "0")));
	}

	/**
	 * Exit code and the combined standard output and error of one command.
	 */
	private static class Result {
		int exit;
		String output;
	}

	private static Result check(Result result) throws IOException {
		if (result.exit != 0)
			throw new IOException("networksetup failed (" + result.exit + "): " + result.output);
		return result;
	}

	private static Result runAsAdmin(String password, List<String> command) throws IOException {
		// -p with an empty prompt keeps sudo's prompt out of the output that check puts in its
		// message; -S takes the password that run writes to the input.
		List<String> sudo = new ArrayList<String>(Arrays.asList("/usr/bin/sudo", "-S", "-p", ""));
		sudo.addAll(command);
		return run(password, sudo.toArray(new String[0]));
	}

	/** Runs the command, with the password (if any) on its input; waits up to a minute. */
	private static Result run(String password, String... command) throws IOException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The input is closed right after the password, so a command that reads standard input
		// sees its end instead of waiting.
		try (OutputStream in = process.getOutputStream()) {
			if (password != null)
				in.write((password + "\n").getBytes(StandardCharsets.UTF_8));
		}
		Result result = new Result();
		// Output is read to its end before waiting, so the process cannot stall on a full pipe;
		// error output is merged in, so this one read gets both.
		result.output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (!process.waitFor(60, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				throw new IOException("timed out: " + String.join(" ", command));
			}
		}
		catch (InterruptedException e) {
			process.destroyForcibly();
			// The interrupt flag is restored so callers further up still see the interruption.
			Thread.currentThread().interrupt();
			throw new IOException("interrupted: " + String.join(" ", command), e);
		}
		result.exit = process.exitValue();
		return result;
	}
}
