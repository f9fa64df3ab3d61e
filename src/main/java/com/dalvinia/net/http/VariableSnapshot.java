/*
 * An immutable record, built by from() when a user variable is set, that keeps a bounded text
 * preview instead of the value's bytes.
 */
package com.dalvinia.net.http;

import java.nio.charset.StandardCharsets;

/**
 * What a user variable held at one moment: a text preview of its value, the value's length and
 * where in the replay it was set.
 */
public class VariableSnapshot implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private static final int PREVIEW_LENGTH = 200;

	public static VariableSnapshot from(byte[] value, String where_set) {
		// A null value gives an empty preview and a length of 0.
		if (value == null)
			return new VariableSnapshot("", 0, where_set);
		// At most the first 200 bytes are decoded as UTF-8; a 250-byte value gives 200 bytes of
		// text plus "..." and a length of 250.
		int n = Math.min(value.length, PREVIEW_LENGTH);
		String preview = new String(value, 0, n, StandardCharsets.UTF_8);
		if (value.length > PREVIEW_LENGTH)
			preview += "...";
		return new VariableSnapshot(preview, value.length, where_set);
	}

	public VariableSnapshot(String preview, int length, String where_set) {
		_preview = preview;
		_length = length;
		_where_set = where_set;
	}

	public String getValuePreview() {
		return _preview;
	}

	public int getValueLength() {
		return _length;
	}

	/** Where the value was set, or null when not known. */
	public String getWhereSet() {
		return _where_set;
	}

	private final String _preview;
	private final int _length;
	private final String _where_set;
}
