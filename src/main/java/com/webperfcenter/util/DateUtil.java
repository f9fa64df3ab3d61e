/*
 * Converts between milliseconds and the text forms the program shows and reads. toDurationString
 * builds the clock form and toElapsedTimeString the seconds form; both hand the fraction to
 * appendFraction. parseDurationString reads either form back into milliseconds. The other methods
 * format dates in the locale, check creation times against a fixed earliest instant and the
 * current clock, and count calendar days through startOfDay. No state is kept between calls.
 */
package com.webperfcenter.util;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/**
 * Formats and parses durations and dates.
 * <p>
 * A duration string is a clock: "m:ss" or "h:mm:ss", with a fraction of the second when asked
 * for ("1:05.25"). An elapsed time string is a number of seconds ("1.5").
 */
public class DateUtil {
	/** Objects of the program were not created before this time (2000-01-01 UTC). */
	private static final long EARLIEST_CREATION_DATE = 946684800000L;
	/** How far in the future a creation time may be, for clocks that are a little off. */
	private static final long CLOCK_TOLERANCE = TimeUnit.DAYS.toMillis(1);
	/**
	 * appendFraction can show milliseconds at most, so a request for more digits is capped at 3.
	 */
	private static final int MAX_FRACTION_DIGITS = 3;

	private DateUtil() {
	}

	/**
	 * @param fraction_digits how many digits of the second's fraction are shown (at most 3);
	 *        the fraction is truncated.
	 */
	public static String toDurationString(long milliseconds, int fraction_digits) {
		return toDurationString(milliseconds, fraction_digits, new StringBuffer()).toString();
	}

	/**
	 * Appends the duration string to the buffer.
	 * @return the buffer.
	 */
	public static StringBuffer toDurationString(long milliseconds, int fraction_digits, StringBuffer result) {
		if (milliseconds < 0) {
			result.append('-');
			milliseconds = -milliseconds;
		}
		// Example: 3,725,250 ms gives 1 hour, 2 minutes, 5 seconds and 250 ms, shown as "1:02:05"
		// before any fraction. Below an hour the minutes are not padded, so 65,000 ms is "1:05".
		long hours = milliseconds / 3600000;
		long minutes = (milliseconds / 60000) % 60;
		long seconds = (milliseconds / 1000) % 60;
		if (hours > 0)
			result.append(hours).append(':').append(twoDigits(minutes));
		else
			result.append(minutes);
		result.append(':').append(twoDigits(seconds));
		// The fraction is cut, not rounded: 1999 ms with one digit shows "0:01.9".
		appendFraction(result, milliseconds % 1000, fraction_digits);
		return result;
	}

	/**
	 * @return the time as a number of seconds, with at least the given digits of fraction and as
	 *         many more (up to milliseconds) as it takes to show it exactly.
	 */
	public static String toElapsedTimeString(long milliseconds, int fraction_digits) {
		StringBuffer result = new StringBuffer();
		if (milliseconds < 0) {
			result.append('-');
			milliseconds = -milliseconds;
		}
		result.append(milliseconds / 1000);
		long millis = milliseconds % 1000;
		// Digits beyond those asked for are added only when the milliseconds need them. With 0
		// digits asked, 1500 ms gives "1.5", 1250 ms gives "1.25", 1001 ms gives "1.001" and 2000
		// ms gives "2".
		int digits = Math.min(fraction_digits, MAX_FRACTION_DIGITS);
		if (millis % 10 != 0)
			digits = 3;
		else if (millis % 100 != 0)
			digits = Math.max(digits, 2);
		else if (millis != 0)
			digits = Math.max(digits, 1);
		appendFraction(result, millis, digits);
		return result.toString();
	}

	private static void appendFraction(StringBuffer result, long millis, int digits) {
		digits = Math.min(digits, MAX_FRACTION_DIGITS);
		if (digits <= 0)
			return;
		// Adding 1000 pads to three digits before the leading 1 is cut off: 5 ms becomes "1005",
		// then "005", and its first digits are kept.
		String fraction = String.valueOf(1000 + millis).substring(1);
		result.append('.').append(fraction, 0, digits);
	}

	private static String twoDigits(long value) {
		// Callers pass 0 to 59, so one leading zero is enough.
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	/**
	 * Parses a duration string or an elapsed time string.
	 * @return the duration in milliseconds.
	 * @throws NumberFormatException when the text is neither.
	 */
	public static long parseDurationString(String text) {
		// A null text throws NullPointerException, not NumberFormatException.
		String value = text.trim();
		boolean negative = value.startsWith("-");
		if (negative)
			value = value.substring(1);
		if (value.length() == 0)
			throw new NumberFormatException("empty duration: \"" + text + "\"");
		// The limit -1 keeps empty parts, so "1:" or ":30" yields an empty part that the digit
		// checks reject rather than drop.
		String[] parts = value.split(":", -1);
		if (parts.length > 3)
			throw new NumberFormatException("not a duration: \"" + text + "\"");
		long result = 0;
		// Hours and minutes are folded in base 60 without a range check: "90:00" is 90 minutes,
		// 5,400,000 ms.
		for (int i = 0; i < parts.length - 1; i++) {
			if (!parts[i].matches("\\d+"))
				throw new NumberFormatException("not a duration: \"" + text + "\"");
			result = result * 60 + Long.parseLong(parts[i]);
		}
		String seconds = parts[parts.length - 1];
		if (!seconds.matches("\\d+(\\.\\d*)?|\\.\\d+"))
			throw new NumberFormatException("not a duration: \"" + text + "\"");
		// In clock form the seconds must be below 60: "1:05.25" gives 60,000 + 5,250 = 65,250 ms.
		// A bare number of seconds, such as "75.5", may be any size.
		if (parts.length > 1 && !seconds.matches("[0-5]?\\d(\\.\\d*)?"))
			throw new NumberFormatException("not a duration: \"" + text + "\"");
		// Digits past the millisecond are rounded away here.
		long millis = Math.round(Double.parseDouble(seconds) * 1000);
		result = result * 60000 + millis;
		return negative ? -result : result;
	}

	/**
	 * Writes a measured time given in nanoseconds as milliseconds with three decimals.
	 */
	public static void writeMeasuredNanoTime(long nanoseconds, PrintWriter out) {
		// Dividing by a double keeps the part below a millisecond. String.format uses the default
		// locale, so the decimal mark may be a comma.
		out.print(String.format("%.3f ms", nanoseconds / 1000000.0));
	}

	/**
	 * @return whether the time can be when an object of the program was created: not before
	 *         2000 and not more than a day ahead of this computer's clock.
	 */
	public static boolean isValidCreationDateForLoadTesterObject(long timestamp) {
		// The upper bound moves with the current clock, so a timestamp rejected now may be
		// accepted later.
		return timestamp >= EARLIEST_CREATION_DATE && timestamp <= System.currentTimeMillis() + CLOCK_TOLERANCE;
	}

	/**
	 * @return the time and then the date, in the user's locale.
	 */
	public static String toTimeDateString(Date date) {
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(date) + " "
				+ DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	/**
	 * @return the date and then the time, in the user's locale.
	 */
	public static String toDateTimeString(Date date) {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
	}

	/**
	 * @return the number of calendar days from the first date to the second; negative when the
	 *         second is earlier.
	 */
	public static long getDays(Date from, Date to) {
		// rounded, since a day with a daylight saving change is an hour longer or shorter
		return Math.round((startOfDay(to) - startOfDay(from)) / (double) TimeUnit.DAYS.toMillis(1));
	}

	/**
	 * A new GregorianCalendar uses the default time zone, so getDays compares local midnights.
	 */
	private static long startOfDay(Date date) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		// HOUR_OF_DAY, not HOUR, so afternoon times also go back to midnight.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
}
