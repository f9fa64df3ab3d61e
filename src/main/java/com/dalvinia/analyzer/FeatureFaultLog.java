package com.dalvinia.analyzer;

public class FeatureFaultLog {
	public enum Feature {
		EMBEDDED_CONTENT_COMPARE
	}
}
