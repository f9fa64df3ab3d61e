package com.dalvinia.net;

import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.TransactionTimingInfo;

/**
 * Measures the speed a transaction's response was received at: its size over the time from
 * first to last byte (the server's thinking time before the first byte is not transfer time).
 */
public class EffectiveSpeedMeasurement {

	public static final EffectiveSpeedMeasurement INSTANCE = new EffectiveSpeedMeasurement();

	/** The smallest response (bytes) whose transfer time tells anything of the bandwidth. */
	public static final long MINIMUM_MEASURABLE_SIZE = 8 * 1024;

	/** Bits per second, or 0 when the transaction can't be measured (too small, no timing). */
	public double measure(HttpTransaction txn) {
		TransactionTimingInfo timing = txn.getMetrics();
		if (timing == null || timing.getResponseSize() < MINIMUM_MEASURABLE_SIZE)
			return 0;
		long transfer_ms = timing.getDuration() - timing.getTimeToFirstByte();
		if (transfer_ms <= 0)
			return 0;
		return 8.0 * timing.getResponseSize() * 1000.0 / transfer_ms;
	}
}
