package com.dalvinia.net;

public class RecordedBandwidthEstimator {
}
