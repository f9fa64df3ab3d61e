package com.dalvinia.util;

public class NameManager {
	public static class ParsedName {
	}
}
