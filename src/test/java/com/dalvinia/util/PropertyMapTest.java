/*
 * Checks that a PropertyMap keeps strings, ints, string arrays and booleans through saveToString
 * and loadFromString, and that a missing key gives the default.
 */
package com.dalvinia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PropertyMapTest {
	@Test
	void settingsAreSavedAndReadBack() {
		PropertyMap map = new PropertyMap();
		// The backslashes and the '=' in this value must survive the text format unchanged.
		map.setString("repository", "C:\\tests\\a=b.wpt");
		map.setInt("rows", 3);
		// The elements hold a comma, a backslash and an empty string, and all three must come back
		// as they were.
		map.setStringArray("views", new String[] { "a,b", "c\\d", "" });
		map.setBoolean("enabled", true);
		PropertyMap read = new PropertyMap();
		read.loadFromString(map.saveToString());
		assertEquals("C:\\tests\\a=b.wpt", read.getString("repository"));
		assertEquals(3, read.getInt("rows"));
		assertArrayEquals(new String[] { "a,b", "c\\d", "" }, read.getStringArray("views"));
		assertEquals(-1L, read.getLong("timestamp", -1L));
		assertEquals(true, read.getBoolean("enabled"));
	}
}
