/*
 * Manages JVM system properties for the next launch, kept as two layers: installed defaults from
 * the configuration folder under user settings from the preferences folder. getInstance builds the
 * layered Properties once, and setProperty followed by saveCustomProperties writes the user layer
 * back. The static SNI helpers report whether the running JVM supports server name indication and
 * whether a property set leaves it enabled.
 */
package com.dalvinia.vm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

/**
 * System properties that the user sets for the Java VM of the program. They are saved in
 * {@link #FILE_NAME} in the preferences folder and read with the program's next start; the file
 * of the same name in the configuration folder holds the ones installed with the program.
 */
public class VmProperties {
	public static final String FILE_NAME = "vm.properties";
	private static final String SNI_PROPERTY = "jsse.enableSNIExtension";

	private static VmProperties _instance = null;

	/**
	 * Holds the user's own entries, with the installed file as defaults, so lookups fall back to
	 * installed values.
	 */
	private final Properties _custom;

	private VmProperties(Properties custom) {
		_custom = custom;
	}

	public static synchronized VmProperties getInstance() {
		if (_instance == null) {
			// The installed file becomes the defaults and the preference file is loaded on top, so
			// a user value overrides an installed one with the same key.
			Properties custom = new Properties(peekInstalled());
			load(custom, new File(SystemProperties.getPreferencesFile(FILE_NAME)));
			_instance = new VmProperties(custom);
		}
		return _instance;
	}

	private static Properties peekInstalled() {
		Properties installed = new Properties();
		load(installed, new File(SystemProperties.getConfigFile(FILE_NAME)));
		return installed;
	}

	private static void load(Properties properties, File file) {
		// A missing file is skipped without a message, leaving the properties empty; a read error
		// is only logged.
		if (!file.isFile())
			return;
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			Debug.log.out("VmProperties - unable to read " + file, e);
		}
	}

	/**
	 * @return the properties installed with the program, before the user changed any.
	 */
	public Properties peekInstalledCustomProperties() {
		// The configuration file is read again on every call, so the result reflects the file as
		// it is now.
		return peekInstalled();
	}

	/**
	 * Sets a property for the next start; {@link #saveCustomProperties()} keeps it.
	 */
	public synchronized void setProperty(String name, boolean value) {
		// Values are stored as the text "true" or "false".
		_custom.setProperty(name, Boolean.toString(value));
	}

	/**
	 * Saves the properties the user set.
	 */
	public synchronized void saveCustomProperties() throws IOException {
		File file = new File(SystemProperties.getPreferencesFile(FILE_NAME));
		try (OutputStream out = new FileOutputStream(file)) {
			// Properties.store writes only the table's own entries and not its defaults, so
			// installed values are not copied into the preference file.
			_custom.store(out, null);
		}
	}

	/**
	 * @return whether this VM can send the server name in the TLS handshake.
	 */
	public static boolean isSNISupported() {
		try {
			// Support is judged by whether the JVM has the SNIHostName class.
			Class.forName("javax.net.ssl.SNIHostName");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * @return whether the running VM sends the server name.
	 */
	public static boolean isSNIEnabled() {
		return isSNIEnabled(System.getProperties());
	}

	/**
	 * @return whether the properties have the server name sent; it is unless turned off.
	 */
	public static boolean isSNIEnabled(Properties properties) {
		// A missing property counts as "true"; only a value that does not parse as true, such as
		// "false", turns it off.
		return isSNISupported() && Boolean.parseBoolean(properties.getProperty(SNI_PROPERTY, "true"));
	}
}
