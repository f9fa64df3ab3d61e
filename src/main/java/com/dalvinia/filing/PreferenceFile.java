/*
 * Decides which copy of a settings file is read, the user's or the shipped one, and manages the
 * user's copy: writing replaces it, and deleting falls back to the shipped file. The choice is
 * made on each call, from whether the destination exists as a regular file.
 */
package com.dalvinia.filing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A settings file that may ship with the program (its installed source) and that the user may
 * change (its destination, in the preferences folder). It is read from the destination once that
 * exists, otherwise from the installed source.
 */
public class PreferenceFile {
	private final URL _installed_source;
	private final File _destination;

	/**
	 * @param installed_source the file shipped with the program; null when there is none.
	 * @param destination the user's copy.
	 */
	public PreferenceFile(URL installed_source, File destination) {
		_installed_source = installed_source;
		_destination = destination;
	}

	/**
	 * @return the shipped file, or null when the file doesn't ship with the program.
	 */
	public URL getInstalledSource() {
		return _installed_source;
	}

	/**
	 * @return the file to read: the user's copy when it exists, else the shipped file; null when
	 *         neither is there.
	 */
	public URL getSource() {
		if (isDestinationCurrentSource()) {
			try {
				return _destination.toURI().toURL();
			} catch (MalformedURLException e) {
				throw new IllegalStateException(e);
			}
		}
		// Null when there is no user's copy and nothing ships with the program.
		return _installed_source;
	}

	/**
	 * @return whether the user's copy exists, so it is what is read.
	 */
	public boolean isDestinationCurrentSource() {
		// A folder at the destination path doesn't count, so the shipped file is read in that
		// case.
		return _destination.isFile();
	}

	/**
	 * @return whether the file is the user's own, with no shipped file behind it.
	 */
	public boolean isRemovable() {
		return _installed_source == null;
	}

	/**
	 * Opens the user's copy for writing, replacing what it held.
	 */
	public OutputStream openDestination() throws IOException {
		// The path is made absolute first, so a bare file name still has a parent folder to
		// create.
		File folder = _destination.getAbsoluteFile().getParentFile();
		if (folder != null && !folder.isDirectory() && !folder.mkdirs())
			throw new IOException("unable to create " + folder);
		// Opening truncates an existing copy, and the caller must close the stream.
		return new FileOutputStream(_destination);
	}

	/**
	 * Deletes the user's copy, so the shipped file is read again.
	 * @return whether there is no user's copy left.
	 */
	public boolean deleteDestination() {
		// True when nothing was there or the deletion worked. A failed delete returns false, and
		// the user's copy stays the one that is read.
		return !_destination.exists() || _destination.delete();
	}
}
