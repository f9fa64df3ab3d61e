/*
 * Spans bytes 0 to length with no name. A value start of -1 makes isFieldNameValuePair false.
 */
package com.dalvinia.net.http.parsing;

/** The whole content as one field, for content that isn't split into fields. */
public class CumulativeBodyField extends Field {

	private static final long serialVersionUID = 1L;

	public CumulativeBodyField(int length) {
		super(null, 0, length, -1, -1);
	}

	@Override
	public boolean requiresUrlEncoding() {
		return false;
	}
}
