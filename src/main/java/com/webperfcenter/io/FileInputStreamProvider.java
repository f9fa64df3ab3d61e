/*
 * Opens a new FileInputStream on the same file at each call, so each caller gets its own stream; a
 * missing file fails at that call, not at construction.
 */
package com.webperfcenter.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Streams the content of a file.
 */
public class FileInputStreamProvider implements InputStreamProvider {
	private final File _file;

	public FileInputStreamProvider(File file) {
		_file = file;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(_file);
	}
}
