/*
 * Adapts DateUtil's duration form to the NumberFormat interface. Both format overloads end in
 * toDurationString, with the fraction digits fixed at construction. parse hands the rest of the
 * source to parseDurationString.
 */
package com.webperfcenter.util;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Formats a number of milliseconds as a duration string of {@link DateUtil}, with the given digits
 * of the second's fraction, and parses such strings back.
 */
public class DurationFormat2 extends NumberFormat {
	private static final long serialVersionUID = 1L;

	private final int _fraction_digits;

	public DurationFormat2(int fraction_digits) {
		_fraction_digits = fraction_digits;
	}

	@Override
	public StringBuffer format(double milliseconds, StringBuffer to_append_to, FieldPosition pos) {
		// Fractions of a millisecond are rounded first: 1.5 becomes 2 ms.
		return format(Math.round(milliseconds), to_append_to, pos);
	}

	@Override
	public StringBuffer format(long milliseconds, StringBuffer to_append_to, FieldPosition pos) {
		// The FieldPosition is left unchanged.
		return to_append_to.append(DateUtil.toDurationString(milliseconds, _fraction_digits));
	}

	@Override
	public Number parse(String source, ParsePosition pos) {
		String text = source.substring(pos.getIndex());
		try {
			long result = DateUtil.parseDurationString(text);
			// On success the whole rest of the source is consumed, since parseDurationString takes
			// it as one value. On failure the index stays put and the error index is set to it.
			pos.setIndex(source.length());
			return Long.valueOf(result);
		} catch (NumberFormatException e) {
			pos.setErrorIndex(pos.getIndex());
			return null;
		}
	}
}
