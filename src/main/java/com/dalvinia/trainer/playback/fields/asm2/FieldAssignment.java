/*
 * Holds one detected assignment: the request field's name, the earlier transaction whose response
 * holds the value, and the text just before and just after the value there. It is created only
 * within this package, by FieldAssignmentDetector.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpTransaction;

/**
 * A request field whose value comes from an earlier response, between a prefix and a suffix.
 */
public class FieldAssignment {
	FieldAssignment(String field_name, HttpTransaction source, String prefix, String suffix) {
		_field_name = field_name;
		_source = source;
		_prefix = prefix;
		_suffix = suffix;
	}

	public String getFieldName() {
		return _field_name;
	}

	public HttpTransaction getSource() {
		return _source;
	}

	public String getPrefix() {
		return _prefix;
	}

	public String getSuffix() {
		return _suffix;
	}

	private final String _field_name;
	private final HttpTransaction _source;
	private final String _prefix;
	private final String _suffix;
}
