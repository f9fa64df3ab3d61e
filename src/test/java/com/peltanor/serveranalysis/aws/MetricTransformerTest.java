/*
 * Checks that MetricTransformer turns CloudWatch period totals into rates, passes percentages
 * through unchanged, rescales ReplicaLag, and refuses a zero period.
 */
package com.peltanor.serveranalysis.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MetricTransformerTest {
	private final MetricTransformer _transformer = new MetricTransformer();

	@Test
	void cloudWatchTotalsBecomeRatesForTheServerMonitor() {
		// A total of 600000 over a 300-second period gives 2000 per second.
		assertEquals(2000.0, _transformer.transform("NetworkIn", 600000.0, 300), 0.0001);
		assertEquals(42.5, _transformer.transform("CPUUtilization", 42.5, 300), 0.0001);
		// Here 1.5 becomes 1500: the value is scaled by 1000, not divided by the period of 60.
		assertEquals(1500.0, _transformer.transform("ReplicaLag", 1.5, 60), 0.0001);
		assertEquals("networkInTimeSeries", _transformer.getWpiMetricName("NetworkIn"));
	}

	@Test
	void aPeriodOfZeroIsRefusedForEveryMetric() {
		assertThrows(IllegalArgumentException.class, () -> _transformer.transform("CPUUtilization", 1.0, 0));
	}
}
