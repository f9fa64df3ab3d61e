/*
 * Holds an HTTP start line both as text and as ISO-8859-1 bytes ending in CRLF. RequestLine and
 * StatusLine parse the text into fields through tokens(), while the bytes are what gets compared
 * and measured.
 */
package com.dalvinia.net.http;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The first line of an HTTP message, held as its bytes including the line terminator.
 */
public abstract class StartLine implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	protected StartLine(String line) {
		// Each character becomes one byte, so "GET / HTTP/1.1" (14 characters) gives 16 bytes once
		// the CRLF is added.
		_bytes = (line + CRLF).getBytes(StandardCharsets.ISO_8859_1);
		_line = line;
	}

	public byte[] peekBytes() {
		return _bytes;
	}

	public int getLengthWithLineTerminators() {
		return _bytes.length;
	}

	/** The line as text, without its terminator. */
	public String getDisplayValue() {
		return _line;
	}

	/** Two lines are equal when both are null or their bytes are the same. */
	public static boolean isEqual(StartLine a, StartLine b) {
		if (a == null || b == null)
			return a == b;
		return Arrays.equals(a._bytes, b._bytes);
	}

	/** Splits the line into at most three space-separated tokens. */
	protected String[] tokens() {
		// The limit of 3 keeps any later spaces inside the last part, so "HTTP/1.1 404 Not Found"
		// gives "HTTP/1.1", "404" and "Not Found"; an empty line gives one empty token.
		return _line.trim().split(" ", 3);
	}

	@Override
	public String toString() {
		return _line;
	}

	static final String CRLF = "\r\n";

	private final byte[] _bytes;
	private final String _line;
}
