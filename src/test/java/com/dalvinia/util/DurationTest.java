package com.dalvinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class DurationTest {
	@Test
	void millisecondsTakeTheLargestExactUnit() {
		assertEquals(Duration.Unit.MINUTES, Duration.millisecondsToDuration(120000).units);
		assertEquals(2, Duration.millisecondsToDuration(120000).value);
		assertEquals(Duration.Unit.MILLISECONDS, Duration.millisecondsToDuration(1500).units);
		assertEquals(Duration.Unit.SECONDS, Duration.millisecondsToDuration(90000).units);
		assertEquals(new Duration(2, Duration.Unit.MINUTES), new Duration(120, Duration.Unit.SECONDS));
		assertEquals(2200, new Duration(2, Duration.Unit.SECONDS).scale(1.1).toMilliSeconds());
		assertEquals(1, new Duration(90, Duration.Unit.SECONDS).getValue(Duration.Unit.MINUTES));
	}

	@Test
	void minKeepsTheShorterInstance() {
		Duration d = new Duration(20000, Duration.Unit.HOURS);
		assertSame(Duration.HOURS_9999, Duration.min(d, Duration.HOURS_9999));
		Duration s = new Duration(5, Duration.Unit.SECONDS);
		assertSame(s, Duration.min(s, Duration.HOURS_9999));
		assertSame(d, Utils.max(d, Duration.HOURS_9999));
	}
}
