/*
 * Thrown by HttpAssembler when the bytes lack a start line or headers, or hold no valid request or
 * status line.
 */
package com.dalvinia.net.http.parsing;

/** Raw data that doesn't form an HTTP message. */
public class ParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParsingException(String message) {
		super(message);
	}
}
