package com.dalvinia.net.hostname;

import java.util.Locale;

/**
 * A host name or address as the user wrote it; names compare without regard to case.
 */
public class HostName implements Comparable<HostName>, java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public HostName(String name) {
		if (name == null || name.trim().isEmpty())
			throw new IllegalArgumentException("empty host name");
		_name = name.trim();
		if (!_name.matches("[A-Za-z0-9._\\-:\\[\\]%]+"))
			throw new IllegalArgumentException("not a host name: " + name);
	}

	public String getDisplayName() {
		return _name;
	}

	@Override
	public int compareTo(HostName other) {
		return _name.compareToIgnoreCase(other._name);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof HostName && ((HostName)obj)._name.equalsIgnoreCase(_name);
	}

	@Override
	public int hashCode() {
		return _name.toLowerCase(Locale.ROOT).hashCode();
	}

	@Override
	public String toString() {
		return _name;
	}

	private final String _name;
}
