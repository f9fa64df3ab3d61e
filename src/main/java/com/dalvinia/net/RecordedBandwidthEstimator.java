package com.dalvinia.net;

import com.dalvinia.net.http.HttpTransaction;

/**
 * Estimates the bandwidth from a server at recording time: the best speed any of its recorded
 * transactions was received at.
 */
public class RecordedBandwidthEstimator {

	public RecordedBandwidthEstimator() {
		this(EffectiveSpeedMeasurement.INSTANCE);
	}

	public RecordedBandwidthEstimator(EffectiveSpeedMeasurement measurement) {
		_measurement = measurement;
	}

	/** Takes the transaction into the estimate; true when it is the largest measurable response so far. */
	public boolean update(HttpTransaction txn) {
		double speed = _measurement.measure(txn);
		if (speed <= 0)
			return false;
		_best_bps = Math.max(_best_bps, speed);
		long size = txn.getMetrics().getResponseSize();
		if (size <= _largest_size)
			return false;
		_largest_size = size;
		return true;
	}

	/** Bits per second; 0 while no transaction could be measured. */
	public double getBandwidthFromServerInBitsPerSecond() {
		return _best_bps;
	}

	private final EffectiveSpeedMeasurement _measurement;
	private double _best_bps;
	private long _largest_size;
}
