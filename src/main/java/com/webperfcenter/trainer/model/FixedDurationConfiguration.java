/*
 * Configures a fixed test duration stored as a count of units, where the unit is minutes, hours or
 * seconds. A Duration is converted to the coarsest unit that represents it exactly, and
 * getEstimatedDuration turns the count back into milliseconds. The count and the unit are set
 * separately and are never converted into each other.
 */
package com.webperfcenter.trainer.model;

import com.dalvinia.util.Duration;

/** The test runs for a fixed time, a number of run units (minutes, hours or seconds). */
public class FixedDurationConfiguration extends TestDurationConfiguration {

	private static final long serialVersionUID = 1L;

	/**
	 * These values are stored in _units; getEstimatedDuration treats any value other than hours or
	 * seconds as minutes.
	 */
	public static final int UNITS_MINUTES = 0;
	public static final int UNITS_HOURS = 1;
	public static final int UNITS_SECONDS = 2;

	public FixedDurationConfiguration() {
		setDefaultRunConfiguration();
	}

	public FixedDurationConfiguration(Duration duration) {
		setRunDuration(duration);
	}

	public void setDefaultRunConfiguration() {
		_units = UNITS_MINUTES;
		_run_duration = DEFAULT_RUN_MINUTES;
	}

	/** The time in the current run units. */
	public void setRunDuration(int duration) {
		// The number is read in whatever unit is current. For example, 2 with UNITS_HOURS means
		// two hours, and switching to minutes afterwards makes it two minutes.
		_run_duration = duration;
	}

	/** The time as a duration; kept in minutes, or hours when it is whole hours, or seconds when it is not whole minutes. */
	public void setRunDuration(Duration duration) {
		// Milliseconds below a whole second are dropped, e.g. 90500 ms becomes 90 s; that is not a
		// whole minute, so it is stored as seconds, 90.
		long seconds = duration.toMilliSeconds() / 1000;
		long minutes = seconds / 60;
		if (seconds % 60 != 0) {
			_units = UNITS_SECONDS;
			_run_duration = (int) seconds;
		} else if (minutes > 0 && minutes % 60 == 0) {
			_units = UNITS_HOURS;
			_run_duration = (int) (minutes / 60);
		} else {
			_units = UNITS_MINUTES;
			_run_duration = (int) minutes;
		}
	}

	public void setRunUnits(int units) {
		_units = units;
	}

	@Override
	public Duration getEstimatedDuration(LoadProfile profile) {
		if (_units == UNITS_SECONDS)
			return Duration.millisecondsToDuration(_run_duration * 1000L);
		// For example, 3 hours becomes 180 minutes and then 10800000 ms.
		long minutes = _units == UNITS_HOURS ? _run_duration * 60L : _run_duration;
		return Duration.millisecondsToDuration(minutes * MILLIS_PER_MINUTE);
	}

	private static final long MILLIS_PER_MINUTE = 60000L;
	private static final int DEFAULT_RUN_MINUTES = 10;

	private int _run_duration;
	private int _units;
}
