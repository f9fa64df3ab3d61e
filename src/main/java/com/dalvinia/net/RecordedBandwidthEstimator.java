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

	/** Takes the transaction into the estimate; true when it raised the estimate. */
	public boolean update(HttpTransaction txn) {
		double speed = _measurement.measure(txn);
		if (speed <= _best_bps)
			return false;
		_best_bps = speed;
		return true;
	}

	/** Bits per second; 0 while no transaction could be measured. */
	public double getBandwidthFromServerInBitsPerSecond() {
		return _best_bps;
	}

	private final EffectiveSpeedMeasurement _measurement;
	private double _best_bps;
}
