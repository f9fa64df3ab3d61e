package com.webperfcenter.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ArrayUtilsTest {
	@Test
	void changesMakeNewArraysAndNoChangeKeepsTheArray() {
		String[] a = { "x", "y" };
		String[] added = ArrayUtils.addTo(a, "z");
		assertArrayEquals(new String[] { "x", "y" }, a);
		assertArrayEquals(new String[] { "x", "y", "z" }, added);
		assertSame(added, ArrayUtils.removeFrom(added, "missing"));
		assertArrayEquals(new String[] { "x", "z" }, ArrayUtils.removeFrom(added, "y"));
		assertArrayEquals(new String[] { "z", "x", "y" }, ArrayUtils.rotateToIndex(added, "z", 0));
		assertArrayEquals(new String[] { "q", "r", "x", "y" }, ArrayUtils.insert(a, new String[] { "q", "r" }, 0));
	}
}
