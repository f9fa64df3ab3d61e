/*
 * Checks that a measured speed maps to the fastest predefined setting it reaches: slow speeds fall
 * to MODEM_56K and infinity to UNLIMITED. Also checks that RecordedBandwidthEstimator takes its
 * bandwidth only from large enough responses.
 */
package com.dalvinia.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.TransactionTimingInfo;

class NetworkSpeedTest {

	@Test
	void aSpeedMapsToTheFastestSettingNotAboveIt() {
		NetworkSpeedSettingManager manager = NetworkSpeedSettingManager.getInstance();
		// 57344 is 56 × 1024. The next line's 10 is below every setting yet still gets MODEM_56K,
		// the slowest.
		assertEquals(NetworkSpeedSettingManager.MODEM_56K, manager.getSettingForValue(57344));
		assertEquals(NetworkSpeedSettingManager.MODEM_56K, manager.getSettingForValue(10));
		assertEquals(NetworkSpeedSettingManager.ETHERNET_SPEED, manager.getSettingForValue(50 * 1024 * 1024));
		assertEquals(NetworkSpeedSettingManager.UNLIMITED, manager.getSettingForValue(Double.POSITIVE_INFINITY));
	}

	@Test
	void bandwidthIsTheBestTransferSpeedOfLargeEnoughResponses() {
		RecordedBandwidthEstimator estimator = new RecordedBandwidthEstimator();
		HttpTransaction small = new HttpTransaction();
		small.setMetrics(new TransactionTimingInfo(0, 0, 10, 20, 1000));
		HttpTransaction large = new HttpTransaction();
		// 100000 bytes between first byte (100 ms) and last (900 ms): 1,000,000 bits per second
		large.setMetrics(new TransactionTimingInfo(0, 0, 100, 900, 100000));
		// update returns false for the 1000-byte response and true for the large one, whose speed
		// becomes the estimate.
		assertFalse(estimator.update(small));
		assertTrue(estimator.update(large));
		assertEquals(1000000.0, estimator.getBandwidthFromServerInBitsPerSecond(), 0.001);
		// at twice the speed the transfer takes half as long; the 100 ms wait stays
		assertEquals(500, large.estimateDuration(2000000, 1000000));
	}
}
