/*
 * Turns the time between a date and now into whole units for display, largest first. The
 * constructor splits the span once, greedily from years down to seconds, and keeps the result as a
 * fixed list. formatTimeAgo shows only the first, largest entry, in the user's language.
 */
package com.dalvinia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.webperfcenter.util.TextFactory;

/**
 * How long ago something happened, split into whole units from the largest down: 1 day, 3 hours,
 * 2 minutes, 5 seconds.
 */
public class Age {
	/**
	 * The units of an age, smallest first.
	 */
	public enum Unit {
		/**
		 * A month counts as 30 days and a year as 365 days, so the split is an approximation of
		 * the calendar.
		 */
		SECONDS(1000L), MINUTES(60 * 1000L), HOURS(3600 * 1000L), DAYS(24 * 3600 * 1000L),
		WEEKS(7 * 24 * 3600 * 1000L), MONTHS(30 * 24 * 3600 * 1000L), YEARS(365 * 24 * 3600 * 1000L);

		final long _millis;

		Unit(long millis) {
			_millis = millis;
		}
	}

	/**
	 * A number of one unit.
	 */
	public static class AgeComponent {
		private final long _value;
		private final Unit _unit;

		AgeComponent(long value, Unit unit) {
			_value = value;
			_unit = unit;
		}

		public Unit getUnit() {
			return _unit;
		}

		public long getValue() {
			return _value;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof AgeComponent && ((AgeComponent) o)._value == _value && ((AgeComponent) o)._unit == _unit;
		}

		@Override
		public int hashCode() {
			return Long.hashCode(_value) * 31 + _unit.hashCode();
		}

		/**
		 * @return the number with its unit, in the user's language.
		 */
		@Override
		public String toString() {
			return TextFactory.getText("Age." + _unit.name().toLowerCase(), Long.valueOf(_value));
		}
	}

	private final List<AgeComponent> _values;

	private Age(long milliseconds) {
		List<AgeComponent> values = new ArrayList<AgeComponent>();
		// The sign is dropped, so a date to come gives the same breakdown as a date that far in
		// the past.
		long left = Math.abs(milliseconds);
		Unit[] units = Unit.values();
		// Walks from YEARS down to SECONDS and takes as many of each unit as fit. For example,
		// 90061000 ms is 1 day, 1 hour, 1 minute and 1 second. A unit with a count of zero is left
		// out, and less than a second left over is dropped.
		for (int u = units.length - 1; u >= 0; u--) {
			long count = left / units[u]._millis;
			if (count > 0) {
				values.add(new AgeComponent(count, units[u]));
				left -= count * units[u]._millis;
			}
		}
		// A span under one second would leave the list empty, so it becomes "0 seconds"; this
		// keeps getValues never empty and get(0) in formatTimeAgo valid.
		if (values.isEmpty())
			values.add(new AgeComponent(0, Unit.SECONDS));
		_values = Collections.unmodifiableList(values);
	}

	/**
	 * @return the time from the date to now; for a date to come, the time until it.
	 */
	public static Age measureTimeSince(Date date) {
		return new Age(System.currentTimeMillis() - date.getTime());
	}

	/**
	 * @return the units of the age, largest first; never empty.
	 */
	public List<AgeComponent> getValues() {
		return _values;
	}

	/**
	 * @return the largest unit of the time from the date to now, or until it.
	 */
	public static String formatTimeAgo(Date date) {
		// Only the largest unit is shown, so 1 day 3 hours reads as "1 day".
		return measureTimeSince(date).getValues().get(0).toString();
	}
}
