/*
 * Stores the path string of a File and builds a new File from it on each getFile call, so
 * equality, hash and text all come from that string alone.
 */
package com.dalvinia.filing;

import java.io.File;

/**
 * A path given as it is, resolved to the same path on every machine.
 */
public class SimpleFilePath implements IFilePath {
	private static final long serialVersionUID = 1L;

	private final String _path;

	public SimpleFilePath(File file) {
		_path = file.getPath();
	}

	@Override
	public File getFile() {
		return new File(_path);
	}

	@Override
	public boolean equals(Object o) {
		// The exact class must match, so a subclass with the same path is not equal.
		return o != null && o.getClass() == getClass() && ((SimpleFilePath) o)._path.equals(_path);
	}

	@Override
	public int hashCode() {
		return _path.hashCode();
	}

	@Override
	public String toString() {
		return _path;
	}
}
