/*
 * Formats a Number of seconds as a duration string through java.text.Format, by way of
 * DateUtil.toDurationString.
 */
package com.dalvinia.chart.swt;

import com.webperfcenter.util.DateUtil;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Format implementation that converts Number seconds to a human-readable duration string.
 */
public class ElapsedTimeFormat extends Format {
	private static final long serialVersionUID = 1L;

	public static final ElapsedTimeFormat INSTANCE = new ElapsedTimeFormat();

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		if (obj instanceof Number) {
			long seconds = ((Number) obj).longValue();
			// Seconds are truncated, then scaled to milliseconds. For example, 90.7 becomes 90 and
			// then 90000 before DateUtil formats it with 4 as its second argument.
			long millis = seconds * 1000;
			toAppendTo.append(DateUtil.toDurationString(millis, 4));
		}
		return toAppendTo;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		return null;
	}
}
