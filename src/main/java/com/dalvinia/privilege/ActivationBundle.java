/*
 * Holds the four values that identify an activation and writes them out as a Java properties file.
 */
package com.dalvinia.privilege;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/** What the licence server needs to activate a licence on this machine for this user. */
public class ActivationBundle {

	/** The serial of the licence. */
	public final String _license;
	public final String _username;
	public final String _hostname;
	public final String _user_id;

	public ActivationBundle(String license, String username, String hostname, String user_id) {
		_license = license;
		_username = username;
		_hostname = hostname;
		_user_id = user_id;
	}

	/** Writes the bundle, to be sent to the licence server by other means. */
	public void save(File file) throws IOException {
		Properties bundle = new Properties();
		// Properties rejects a null value, so every field must be non-null, or save throws a
		// NullPointerException before the file is opened.
		bundle.setProperty("license", _license);
		bundle.setProperty("username", _username);
		bundle.setProperty("hostname", _hostname);
		bundle.setProperty("user_id", _user_id);
		// An existing file is overwritten, and the stream is closed even when store fails.
		try (OutputStream out = new FileOutputStream(file)) {
			bundle.store(out, null);
		}
	}
}
