/*
 * A multipart part's value is raw bytes in the body, so requiresUrlEncoding is false;
 * FileUploadField extends it with a filename.
 */
package com.dalvinia.net.http.parsing;

/** One part of a multipart body; its value is the part's content after the part headers. */
public class PartField extends Field {

	private static final long serialVersionUID = 1L;

	public PartField(String name, int start, int length, int value_start, int value_length) {
		super(name, start, length, value_start, value_length);
	}

	@Override
	public boolean requiresUrlEncoding() {
		return false;
	}
}
