package com.dalvinia.util;

public class Age {
	public enum Unit {
		MILLISECONDS, SECONDS, MINUTES, HOURS, DAYS
	}

	public static class AgeComponent {
	}
}
