/*
 * Form values are held URL-encoded in the body, so requiresUrlEncoding is always true for this
 * field.
 */
package com.dalvinia.net.http.parsing;

/** One "name=value" of an application/x-www-form-urlencoded body. */
public class FormField extends Field {

	private static final long serialVersionUID = 1L;

	public FormField(String name, int start, int length, int value_start, int value_length) {
		super(name, start, length, value_start, value_length);
	}

	@Override
	public boolean requiresUrlEncoding() {
		return true;
	}
}
