/*
 * Compares objects by a name taken from iNamed.getName or String.valueOf, and orders the names
 * with StringUtils.naturalCompare.
 */
package com.webperfcenter.util;

import java.util.Comparator;

import com.dalvinia.util.StringUtils;

/**
 * Orders {@link iNamed} objects by name, in natural order; other objects by their text.
 */
public class NameComparator implements Comparator<Object> {
	@Override
	public int compare(Object a, Object b) {
		return StringUtils.naturalCompare(nameOf(a), nameOf(b));
	}

	private static String nameOf(Object o) {
		String name = o instanceof iNamed ? ((iNamed) o).getName() : String.valueOf(o);
		// A null name sorts as the empty string, so naturalCompare never gets null.
		return name == null ? "" : name;
	}
}
