/*
 * Wraps DateUtil.toDurationString in java.text.Format, so a Number of milliseconds can be
 * formatted wherever a Format is accepted.
 */
package com.dalvinia.chart.swt;

import com.webperfcenter.util.DateUtil;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Simple Format implementation that formats Number millis to a duration string.
 *
 */
public class DurationFormat extends Format {
	private static final long serialVersionUID = 1L;

	public static final DurationFormat INSTANCE = new DurationFormat();

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		// Any other input appends nothing. Fractions are truncated by longValue, so 1500.9 is
		// formatted as 1500 ms.
		if (obj instanceof Number) {
			long millis = ((Number) obj).longValue();
			toAppendTo.append(DateUtil.toDurationString(millis, 2));
		}
		return toAppendTo;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		return null;
	}
}
