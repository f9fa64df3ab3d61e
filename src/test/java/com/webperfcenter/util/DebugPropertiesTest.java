/*
 * Checks that debug flags go on and off through DebugProperties. A plain name changes only the
 * state that getDebugState reports, while a name qualified by class sets the named static field.
 */
package com.webperfcenter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DebugPropertiesTest {
	/**
	 * Must be public and static: the qualified flag in the second test names this field, and
	 * activating or deactivating that flag sets it.
	 */
	public static boolean _debug_probe = false;

	@Test
	void activatedFlagIsOnUntilDeactivated() {
		ClassLoader loader = getClass().getClassLoader();
		assertFalse(DebugProperties.getDebugState("DebugPropertiesTest.progress"));
		// The count is the number of flags that actually changed: 1 the first time and 0 for a
		// repeat.
		assertEquals(1, DebugProperties.activateSettings(Arrays.asList("DebugPropertiesTest.progress"), loader));
		assertTrue(DebugProperties.getDebugState("DebugPropertiesTest.progress"));
		// a second activation changes nothing
		assertEquals(0, DebugProperties.activateSettings(Arrays.asList("DebugPropertiesTest.progress"), loader));
		assertEquals(1, DebugProperties.deactivateSettings(Arrays.asList("DebugPropertiesTest.progress"), loader));
		assertFalse(DebugProperties.getDebugState("DebugPropertiesTest.progress"));
	}

	@Test
	void qualifiedFlagSetsTheStaticFieldOfARunningClass() {
		String flag = DebugPropertiesTest.class.getName() + "._debug_probe";
		DebugProperties.activateSettings(Arrays.asList(flag), getClass().getClassLoader());
		assertTrue(_debug_probe);
		DebugProperties.deactivateSettings(Arrays.asList(flag), getClass().getClassLoader());
		assertFalse(_debug_probe);
	}
}
