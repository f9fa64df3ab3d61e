/*
 * Holds a field's offsets inside decoded content, and those of its value when it has one, all
 * fixed at construction. Subclasses only say whether the value is URL-encoded, and FileUploadField
 * adds a filename.
 */
package com.dalvinia.net.http.parsing;

/**
 * A region of a message's content that a parser recognised as one field. Offsets count bytes in
 * the decoded content. A name-value field also knows the region of its value.
 */
public abstract class Field implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	protected Field(String name, int start, int length, int value_start, int value_length) {
		_name = name;
		_start = start;
		_length = length;
		_value_start = value_start;
		_value_length = value_length;
	}

	/** The field's name, or null for an unnamed field. */
	public String getName() {
		return _name;
	}

	public int getFieldStart() {
		return _start;
	}

	public int getFieldLength() {
		return _length;
	}

	public boolean isFieldNameValuePair() {
		// A negative value start, such as the -1 from CumulativeBodyField, marks a field with no
		// separate value. Its value offsets then carry no meaning.
		return _value_start >= 0;
	}

	public int getFieldValueStart() {
		return _value_start;
	}

	public int getFieldValueLength() {
		return _value_length;
	}

	/** True when the value is held URL-encoded in the content. */
	public abstract boolean requiresUrlEncoding();

	private final String _name;
	private final int _start;
	private final int _length;
	private final int _value_start;
	private final int _value_length;
}
