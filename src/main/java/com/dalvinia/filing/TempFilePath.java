/*
 * Creates the temporary file on the first getFile call and returns that same file afterwards. Only
 * the prefix is serialized, so a copy makes its own file.
 */
package com.dalvinia.filing;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A temporary file, named from a prefix. The file is created on the machine where it is first
 * asked for; a copy sent to another machine makes its own file there.
 */
public class TempFilePath implements IFilePath {
	private static final long serialVersionUID = 1L;

	private final String _prefix;
	private transient File _file = null;

	public TempFilePath(String prefix) {
		_prefix = prefix;
	}

	@Override
	public synchronized File getFile() {
		// getFile is synchronized, so two threads asking at once share one file.
		if (_file == null) {
			try {
				_file = File.createTempFile(_prefix, ".tmp");
				_file.deleteOnExit();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return _file;
	}

	@Override
	public String toString() {
		// Before the first getFile call, the prefix is shown instead of a path.
		return _file == null ? _prefix : _file.getPath();
	}
}
