/*
 * A simple file path that can also express itself relative to another path.
 */
package com.dalvinia.filing;

import java.io.File;
import java.nio.file.Path;

/**
 * A path of a file kept by the program, such as a file for uploads.
 */
public class FilePath extends SimpleFilePath {
	private static final long serialVersionUID = 1L;

	public FilePath(File file) {
		super(file);
	}

	/**
	 * @return the path of this file relative to the folder of the base.
	 */
	public Path getNameRelativeTo(IFilePath base) {
		// Both sides are made absolute first. With base /data/uploads and file
		// /data/uploads/x/y.bin, the result is x/y.bin.
		return base.getFile().getAbsoluteFile().toPath().relativize(getFile().getAbsoluteFile().toPath());
	}
}
