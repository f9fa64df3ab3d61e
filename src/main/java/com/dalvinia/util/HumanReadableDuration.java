/*
 * Splits a millisecond count into minutes, the seconds and the milliseconds left, for display, and
 * can round to whole seconds.
 */
package com.dalvinia.util;

/**
 * A duration split into whole minutes, the seconds and the milliseconds left over.
 */
public class HumanReadableDuration {
	public final long minutes;
	public final long seconds;
	public final long milliseconds;

	private HumanReadableDuration(long total_milliseconds) {
		// 125500 ms gives 2 minutes, 5 seconds and 500 ms.
		minutes = total_milliseconds / 60000;
		seconds = (total_milliseconds % 60000) / 1000;
		milliseconds = total_milliseconds % 1000;
	}

	public static HumanReadableDuration fromDuration(Duration duration) {
		return new HumanReadableDuration(duration.toMilliSeconds());
	}

	/**
	 * @return the duration rounded to the nearest whole second, half a second rounding up.
	 */
	public HumanReadableDuration roundToSeconds() {
		long total = minutes * 60000 + seconds * 1000 + milliseconds;
		// Rebuilds the total and rounds it: 125500 ms is 125.5 s, which rounds to 126 s, so 2
		// minutes, 6 seconds and 0 ms.
		return new HumanReadableDuration(Math.round(total / 1000.0) * 1000);
	}
}
