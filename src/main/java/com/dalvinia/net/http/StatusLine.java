/*
 * Parses a response start line into version and status code, keeping -1 as the code when it is
 * missing or not a number.
 */
package com.dalvinia.net.http;

/**
 * "HTTP/x.y code reason".
 */
public class StatusLine extends StartLine {

	private static final long serialVersionUID = 1L;

	public StatusLine(String line) {
		super(line);
		String[] parts = tokens();
		_version = parts[0];
		// -1 marks a missing or unparsable code, e.g. "HTTP/1.1 abc"; getStatusCodeString then
		// returns an empty string.
		int code = -1;
		try {
			if (parts.length > 1)
				code = Integer.parseInt(parts[1]);
		} catch (NumberFormatException e) {
			code = -1;
		}
		_code = code;
		_reason = parts.length > 2 ? parts[2] : "";
	}

	public StatusLine(int code, String reason) {
		// Always writes HTTP/1.1 as the version, whatever the caller needs.
		this("HTTP/1.1 " + code + " " + reason);
	}

	public int getStatusCode() {
		return _code;
	}

	public String getStatusCodeString() {
		return _code < 0 ? "" : Integer.toString(_code);
	}

	public String getVersion() {
		return _version;
	}

	private final String _version;
	private final int _code;
	private final String _reason;
}
