package com.dalvinia.analyzer.test;

public class TestManager {
	private static final TestManager INSTANCE = new TestManager();

	public static TestManager getInstance() {
		return INSTANCE;
	}
}
