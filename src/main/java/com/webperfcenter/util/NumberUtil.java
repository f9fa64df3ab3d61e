/*
 * Wraps NumberFormat instances of the default locale, made anew on each call, to show integers,
 * percentages and byte sizes.
 */
package com.webperfcenter.util;

import java.text.NumberFormat;

/**
 * Formats numbers for the user, in the user's locale.
 */
public class NumberUtil {
	private static final String[] BYTE_UNITS = { "B", "KB", "MB", "GB", "TB" };

	private NumberUtil() {
	}

	public static String formatInteger(Integer value) {
		// A null value makes NumberFormat throw IllegalArgumentException.
		return NumberFormat.getIntegerInstance().format(value);
	}

	/**
	 * @return the fraction as a whole percentage: 0.25 gives "25%".
	 */
	public static String formatFractionAsPercent(double fraction) {
		// The percent format shows no decimals and rounds half-even, so 0.125 gives "12%".
		return NumberFormat.getPercentInstance().format(fraction);
	}

	/**
	 * @return the fraction as a percentage with one decimal when it has one: 0.125 gives "12.5%",
	 *         0.12 gives "12%".
	 */
	public static String formatFractionAsPercent1DecimalDigitOptional(float fraction) {
		NumberFormat format = NumberFormat.getPercentInstance();
		format.setMaximumFractionDigits(1);
		return format.format(fraction);
	}

	/**
	 * @return the size in the largest unit (B, KB, MB, GB, TB of 1024) that keeps it at 1 or more,
	 *         with one decimal above bytes.
	 */
	public static String formatBytes(long bytes) {
		double value = bytes;
		int unit = 0;
		// Example: 1,572,864 bytes divides twice to 1.5 and shows "1.5 MB". Sizes beyond TB stay
		// in TB, and negative sizes scale by their absolute value.
		while (Math.abs(value) >= 1024 && unit < BYTE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(unit == 0 ? 0 : 1);
		return format.format(value) + " " + BYTE_UNITS[unit];
	}
}
