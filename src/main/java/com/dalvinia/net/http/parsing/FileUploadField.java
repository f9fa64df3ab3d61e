/*
 * Adds the uploaded file's name to a part's offsets. Like any part, its value is taken as it is,
 * without URL encoding.
 */
package com.dalvinia.net.http.parsing;

/** A multipart part that carries a file (its Content-Disposition names a filename). */
public class FileUploadField extends PartField {

	private static final long serialVersionUID = 1L;

	public FileUploadField(String name, String filename, int start, int length, int value_start, int value_length) {
		super(name, start, length, value_start, value_length);
		_filename = filename;
	}

	public String getFilename() {
		return _filename;
	}

	private final String _filename;
}
