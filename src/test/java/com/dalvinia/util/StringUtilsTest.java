/*
 * Checks the array encodings and natural string comparison in StringUtils.
 */
package com.dalvinia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringUtilsTest {
	@Test
	void integerArrayRejectsNamesSoOldAndNewFormatsAreTold() {
		assertArrayEquals(new int[] { 3, 10 }, StringUtils.decodeIntegerArray(StringUtils.encodeIntegerArray(new int[] { 3, 10 })));
		// Non-numeric items make decodeIntegerArray throw, so a caller can tell a list of names
		// from a list of integers.
		assertThrows(NumberFormatException.class, () -> StringUtils.decodeIntegerArray("NAME,VALUE"));
		// An empty string decodes to an empty array, not to an array holding one empty element.
		assertArrayEquals(new String[0], StringUtils.decodeArray(""));
	}

	@Test
	void naturalOrderComparesNumbersByValue() {
		assertTrue(StringUtils.naturalCompare("item2", "item10") < 0);
		// Digit runs are compared by value, so 10 is greater than 9, and this decides the order
		// even though the first letters differ in case.
		assertTrue(StringUtils.naturalCompare("Item10", "item9") > 0);
		assertTrue(StringUtils.naturalCompare("a", "b") < 0);
		assertEquals(0, StringUtils.naturalCompare("x1", "x1"));
	}
}
