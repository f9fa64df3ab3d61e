/*
 * Checks that elapsed-time strings keep milliseconds through a round trip: 1500 ms becomes "1.5"
 * and parses back to 1500, and even 1 ms survives. It also checks that non-numeric, out-of-range
 * and empty durations throw NumberFormatException.
 */
package com.webperfcenter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DateUtilTest {
	@Test
	void elapsedTimeStringKeepsMillisecondsSoThinkTimesSurviveEditing() {
		assertEquals("1.5", DateUtil.toElapsedTimeString(1500, 0));
		assertEquals("12.0", DateUtil.toElapsedTimeString(12000, 1));
		assertEquals(1500, DateUtil.parseDurationString(DateUtil.toElapsedTimeString(1500, 0)));
		assertEquals(1, DateUtil.parseDurationString(DateUtil.toElapsedTimeString(1, 0)));
	}

	@Test
	void malformedDurationIsRejected() {
		assertThrows(NumberFormatException.class, () -> DateUtil.parseDurationString("abc"));
		assertThrows(NumberFormatException.class, () -> DateUtil.parseDurationString("1:75"));
		assertThrows(NumberFormatException.class, () -> DateUtil.parseDurationString(""));
	}
}
