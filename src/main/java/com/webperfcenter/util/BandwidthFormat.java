/*
 * Formats a bandwidth by dividing it down through unit steps until it falls below one step or the
 * units run out, then prints it in the default locale with a unit name. Bits step by 1000 and
 * bytes by 1024.
 */
package com.webperfcenter.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Formats a bandwidth as it is given, in bits per second (bps, Kbps, Mbps, Gbps of 1000) or in
 * bytes per second (B/s, KB/s, MB/s, GB/s of 1024). Parsing is not supported.
 */
public class BandwidthFormat extends Format {
	private static final long serialVersionUID = 1L;

	private static final String[] BIT_UNITS = { "bps", "Kbps", "Mbps", "Gbps" };
	private static final String[] BYTE_UNITS = { "B/s", "KB/s", "MB/s", "GB/s" };

	private final boolean _bits;

	/**
	 * @param bits true: the value is given and shown in bits per second; false: in bytes per second.
	 */
	public BandwidthFormat(boolean bits) {
		_bits = bits;
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer to_append_to, FieldPosition pos) {
		// Anything that is not a Number appends nothing.
		if (!(obj instanceof Number))
			return to_append_to;
		double value = ((Number) obj).doubleValue();
		String[] units = _bits ? BIT_UNITS : BYTE_UNITS;
		int step = _bits ? 1000 : 1024;
		int unit = 0;
		// Example: 1,500,000 bits gives 1,500 Kbps and then 1.5 Mbps, and 2,048 bytes gives 2
		// KB/s. The loop stops at the last unit, so 5e12 bits gives 5,000 Gbps.
		while (Math.abs(value) >= step && unit < units.length - 1) {
			value /= step;
			unit++;
		}
		NumberFormat format = NumberFormat.getNumberInstance();
		// Base units show whole numbers; larger units show one fraction digit.
		format.setMaximumFractionDigits(unit == 0 ? 0 : 1);
		return to_append_to.append(format.format(value)).append(' ').append(units[unit]);
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		// Always null, leaving the position as it was.
		return null;
	}
}
