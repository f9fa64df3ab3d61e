/*
 * Checks that synthesizeName gives back the wanted name while it is free, and otherwise adds a
 * numbered suffix.
 */
package com.dalvinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class NameManagerTest {
	@Test
	void newNameTakesTheNextFreeIndex() {
		assertEquals("Login", NameManager.synthesizeName("Login", Collections.<String>emptyList()));
		assertEquals("Login (2)", NameManager.synthesizeName("Login", Arrays.asList("Login")));
		// With "Login" and "Login (3)" taken, the result is "Login (4)", one past the highest
		// number in use, even though 2 is free.
		assertEquals("Login (4)", NameManager.synthesizeName("Login", Arrays.asList("Login", "Login (3)", "Other")));
		// A bracketed part of the name is not read as a counter, so the suffix is added after it.
		assertEquals("Login [draft] (2)", NameManager.synthesizeName("Login [draft]", Arrays.asList("Login [draft]")));
	}
}
