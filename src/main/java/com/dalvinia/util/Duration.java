/*
 * A time amount kept in the unit it was given in, plus conversions and formatting. Comparison,
 * equality and hashing all go through milliseconds. So 60 seconds equals 1 minute even though
 * toString shows "60 seconds" and "1 minutes". millisecondsToDuration picks the largest unit that
 * divides the amount exactly.
 */
package com.dalvinia.util;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import com.webperfcenter.util.TextFactory;

/**
 * A span of time as a whole number of one unit, such as 2 minutes. Durations are equal and ordered
 * by their length in milliseconds, whatever their units.
 */
public class Duration implements Serializable, Comparable<Duration> {
	private static final long serialVersionUID = 1L;

	/**
	 * The units a duration is counted in, smallest first.
	 */
	public enum Unit {
		MILLISECONDS(TimeUnit.MILLISECONDS), SECONDS(TimeUnit.SECONDS), MINUTES(TimeUnit.MINUTES), HOURS(TimeUnit.HOURS);

		public final TimeUnit time_unit;

		Unit(TimeUnit time_unit) {
			this.time_unit = time_unit;
		}

		/**
		 * @return the amount given in the other unit, in this unit; truncated toward zero.
		 */
		public long convert(long amount, Unit unit) {
			// Goes through TimeUnit.convert, so 90 seconds converts to 1 minute, and the result
			// saturates at Long.MAX_VALUE or Long.MIN_VALUE on overflow.
			return time_unit.convert(amount, unit.time_unit);
		}

		@Override
		public String toString() {
			return TextFactory.getText(name().toLowerCase());
		}
	}

	/**
	 * Shared immutable constants: zero time, and a cap of 9999 hours.
	 */
	public static final Duration NO_DELAY = new Duration(0, Unit.MILLISECONDS);
	public static final Duration HOURS_9999 = new Duration(9999, Unit.HOURS);

	public final long value;
	public final Unit units;

	public Duration(long value, Unit units) {
		// The unit is checked at once, since every conversion would fail on it later.
		if (units == null)
			throw new NullPointerException("units");
		this.value = value;
		this.units = units;
	}

	/**
	 * @return the duration in the largest unit that holds it exactly.
	 */
	public static Duration millisecondsToDuration(long milliseconds) {
		Unit[] units = Unit.values();
		// Tries HOURS, MINUTES and SECONDS in turn; u > 0 skips MILLISECONDS, the fallback below.
		// For 90000 ms an hour and a minute don't divide it, a second does, giving 90 seconds.
		// Zero gives 0 hours, and -120000 ms gives -2 minutes.
		for (int u = units.length - 1; u > 0; u--) {
			long one = Unit.MILLISECONDS.convert(1, units[u]);
			if (milliseconds % one == 0)
				return new Duration(milliseconds / one, units[u]);
		}
		return new Duration(milliseconds, Unit.MILLISECONDS);
	}

	/**
	 * @return the shorter of the two; the first when they are equal.
	 */
	public static Duration min(Duration a, Duration b) {
		// Compares by milliseconds, so for 60 seconds and 1 minute the first argument is returned.
		return b.compareTo(a) < 0 ? b : a;
	}

	/**
	 * @return this duration times the factor, to the nearest millisecond.
	 */
	public Duration scale(double factor) {
		// 2 minutes scaled by 1.5 is 180000 ms, which comes back as 3 minutes, not 180 seconds.
		return millisecondsToDuration(Math.round(toMilliSeconds() * factor));
	}

	public long toMilliSeconds() {
		return getValue(Unit.MILLISECONDS);
	}

	/**
	 * @return the duration in the unit, truncated toward zero.
	 */
	public long getValue(Unit unit) {
		return unit.convert(value, units);
	}

	public long getValue(TimeUnit unit) {
		// Converts with TimeUnit directly, truncating like getValue(Unit).
		return unit.convert(value, units.time_unit);
	}

	@Override
	public int compareTo(Duration other) {
		// Long.compare avoids the overflow that subtracting two millisecond counts could cause.
		return Long.compare(toMilliSeconds(), other.toMilliSeconds());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Duration && ((Duration) o).toMilliSeconds() == toMilliSeconds();
	}

	@Override
	public int hashCode() {
		return Long.hashCode(toMilliSeconds());
	}

	@Override
	public String toString() {
		return value + " " + units;
	}
}
