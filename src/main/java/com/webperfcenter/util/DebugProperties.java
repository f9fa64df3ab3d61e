/*
 * Keeps named boolean debug flags in a concurrent map that takes precedence over system
 * properties. getDebugState looks in the map first and falls back to the "debug."-prefixed system
 * property. activateSettings and deactivateSettings record the new state of each flag. When a name
 * has the form of class plus field, they also write that static field through reflection. The map
 * is shared by all threads and never cleared, so once set, a flag no longer follows its system
 * property.
 */
package com.webperfcenter.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Debug flags. A flag is named "Area.detail" (for example "AsyncUpdater.updates"); it is on when
 * the system property {@link #PROPERTY_PREFIX} + name is "true", or after it was activated. Classes
 * read a flag once into a static field; a flag written as "qualified.ClassName.fieldName" sets that
 * static boolean field directly, so a running class sees the change.
 */
public class DebugProperties {
	public static final String PROPERTY_PREFIX = "debug.";

	/**
	 * Holds only flags set at run time; a flag absent from it is decided by the system property.
	 */
	private static final Map<String, Boolean> STATES = new ConcurrentHashMap<String, Boolean>();

	private DebugProperties() {
	}

	/**
	 * @return whether the flag is on.
	 */
	public static boolean getDebugState(String flag) {
		Boolean state = STATES.get(flag);
		if (state == null)
			return Boolean.getBoolean(PROPERTY_PREFIX + flag);
		return state.booleanValue();
	}

	/**
	 * Turns the flags on.
	 * @return how many of the flags were changed.
	 */
	public static int activateSettings(List<String> flags, ClassLoader loader) {
		return setSettings(flags, loader, true);
	}

	/**
	 * Turns the flags off.
	 * @return how many of the flags were changed.
	 */
	public static int deactivateSettings(List<String> flags, ClassLoader loader) {
		return setSettings(flags, loader, false);
	}

	private static int setSettings(List<String> flags, ClassLoader loader, boolean state) {
		int changed = 0;
		for (String flag : flags) {
			// A flag counts when its state differs from before or when a field was written.
			// Activating "Area.detail" twice counts once, while a field flag counts on every call.
			boolean was = getDebugState(flag);
			STATES.put(flag, Boolean.valueOf(state));
			boolean field_set = setStaticField(flag, loader, state);
			if (was != state || field_set)
				changed++;
		}
		return changed;
	}

	/**
	 * Sets the static boolean field that a "qualified.ClassName.fieldName" flag names.
	 * @return whether the flag named such a field.
	 */
	private static boolean setStaticField(String flag, ClassLoader loader, boolean state) {
		int dot = flag.lastIndexOf('.');
		// Needs at least two dots. "Area.detail" has one and stays a map entry only.
		// "pkg.Cls.flag" splits at its last dot into class "pkg.Cls" and field "flag".
		if (dot <= 0 || flag.indexOf('.') == dot)
			return false;
		try {
			// Initializing the class runs its static initializer, which may read the flag into the
			// field; the field is set after that, so this value wins.
			Class<?> type = Class.forName(flag.substring(0, dot), true, loader);
			Field field = type.getDeclaredField(flag.substring(dot + 1));
			// Final fields are passed over, since setBoolean on a static final field throws.
			if (field.getType() != boolean.class || !Modifier.isStatic(field.getModifiers())
					|| Modifier.isFinal(field.getModifiers()))
				return false;
			field.setAccessible(true);
			field.setBoolean(null, state);
			return true;
		} catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | RuntimeException | LinkageError e) {
			// Any failure to find, load or write the field leaves the flag as a map entry only.
			return false;
		}
	}
}
