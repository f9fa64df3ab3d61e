/*
 * Checks that min and max give back one of their arguments, the same instance, and not a new
 * Duration.
 */
package com.dalvinia.util;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class DurationTest {
	@Test
	void minKeepsTheShorterInstance() {
		// Twenty thousand hours is longer than HOURS_9999, so min keeps the constant and max keeps
		// d.
		Duration d = new Duration(20000, Duration.Unit.HOURS);
		assertSame(Duration.HOURS_9999, Duration.min(d, Duration.HOURS_9999));
		Duration s = new Duration(5, Duration.Unit.SECONDS);
		assertSame(s, Duration.min(s, Duration.HOURS_9999));
		assertSame(d, Utils.max(d, Duration.HOURS_9999));
	}
}
