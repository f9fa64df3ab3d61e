/*
 * Keeps one shared instance that callers use to find the OSGi bundle holding the utility classes;
 * the bundle is looked up from the class itself on every call.
 */
package com.dalvinia;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The bundle that holds the utility classes and their resources (such as the report images under
 * /config/reports).
 */
public class WpiUtils {
	private static final WpiUtils INSTANCE = new WpiUtils();

	private WpiUtils() {
	}

	public static WpiUtils getDefault() {
		return INSTANCE;
	}

	/**
	 * @return the bundle the utility classes were loaded from; null when they don't run in OSGi.
	 */
	public Bundle getBundle() {
		return FrameworkUtil.getBundle(WpiUtils.class);
	}
}
