/*
 * Checked exception thrown by extractData when the response, match, cookie or JSON value it looks
 * for is absent.
 */
package com.dalvinia.net.http.extractor;

/** The text an extractor looks for is not in the message. */
public class ExtractorSourceNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExtractorSourceNotFoundException(String message) {
		super(message);
	}
}
