/*
 * Checks the think time generators: a proportional range draws within its percentage bounds and,
 * with distinct paces on, reuses one drawn factor; a capped generator limits a recorded time; and
 * NoTTG always gives zero.
 */
package com.webperfcenter.trainer.model.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dalvinia.util.Duration;

class ThinkTimeGeneratorTest {

	@Test
	void generatorsStayWithinTheirBounds() {
		// Bounds of 50 and 150 percent of a recorded 1000 ms allow 500 to 1500 ms; two hundred
		// draws test them repeatedly.
		ProportionalRangeTTG range = new ProportionalRangeTTG(50, 150);
		for (int i = 0; i < 200; i++) {
			long think = range.getThinkTime(1000);
			assertTrue(think >= 500 && think <= 1500, "think time " + think);
		}
		range.setDistinctPaces(true);
		long pace = range.getThinkTime(1000);
		// With distinct paces on, the factor is drawn once and kept, so a recorded time twice as
		// long gives exactly twice the think time.
		assertEquals(pace * 2, range.getThinkTime(2000), "a distinct pace is drawn once");

		// 10000 ms is cut to the 3000 ms cap, while 1200 ms below the cap passes unchanged.
		assertEquals(3000, new CappedTTG(Duration.millisecondsToDuration(3000)).getThinkTime(10000));
		assertEquals(1200, new CappedTTG(Duration.millisecondsToDuration(3000)).getThinkTime(1200));
		assertEquals(0, new NoTTG().getThinkTime(1200));
	}
}
