/*
 * Parses a header value once, at construction, into a trimmed base value and a map of attributes
 * keyed by lowercase name and kept in header order.
 */
package com.dalvinia.net.http.parsing;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A header value split into its base value and its attributes:
 * "text/html; charset=UTF-8" gives "text/html" and {charset=UTF-8}. Attribute names compare
 * without regard to case; quotes around values are removed.
 */
public class HeaderValueAttributesMap {

	public HeaderValueAttributesMap(String value) {
		// A null value gives an empty base and no attributes.
		String[] parts = value == null ? new String[] { "" } : value.split(";");
		_base = parts[0].trim();
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i].trim();
			if (part.isEmpty())
				continue;
			int eq = part.indexOf('=');
			// A name without "=" gets an empty value. A repeated name keeps the last value but the
			// position where it first appeared.
			String name = (eq < 0 ? part : part.substring(0, eq)).trim().toLowerCase(Locale.ROOT);
			String attr = eq < 0 ? "" : part.substring(eq + 1).trim();
			// Only a value quoted at both ends loses its quotes. A value that is a single quote
			// character stays as it is.
			if (attr.length() >= 2 && attr.startsWith("\"") && attr.endsWith("\""))
				attr = attr.substring(1, attr.length() - 1);
			_attributes.put(name, attr);
		}
	}

	public String getBaseValue() {
		return _base;
	}

	/** The attribute's value, or null when the header doesn't have it. */
	public String getAttribute(String name) {
		return _attributes.get(name.toLowerCase(Locale.ROOT));
	}

	@Override
	public String toString() {
		// Prints the base followed by the map, for example text/html{charset=UTF-8}.
		return _base + _attributes;
	}

	private final String _base;
	private final Map<String, String> _attributes = new LinkedHashMap<String, String>();
}
