package com.dalvinia.net;

public class EffectiveSpeedMeasurement {
	public static final EffectiveSpeedMeasurement INSTANCE = new EffectiveSpeedMeasurement();
}
