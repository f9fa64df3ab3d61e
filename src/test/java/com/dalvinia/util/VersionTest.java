package com.dalvinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {
	@Test
	void versionsCompareNumberByNumber() {
		assertTrue(new Version("5.10").compareTo(new Version("5.9")) > 0);
		assertEquals(0, new Version("5.2").compareTo(new Version("5.2.0")));
		assertEquals(new Version("5.2"), new Version("5.2.0"));
		assertEquals(new Version("5.2").hashCode(), new Version("5.2.0").hashCode());
		assertThrows(IllegalArgumentException.class, () -> new Version("5.x"));
	}
}
