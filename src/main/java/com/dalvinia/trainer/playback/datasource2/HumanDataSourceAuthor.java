/*
 * Names a person by a string; equality, hash and text form all use only that name.
 */
package com.dalvinia.trainer.playback.datasource2;

/**
 * A person who configured a data source: the user logged in when it was made.
 */
public class HumanDataSourceAuthor implements DataSourceAuthor {
	public HumanDataSourceAuthor() {
		// Takes the JVM's user.name property, or the empty string when it is unset.
		this(System.getProperty("user.name", ""));
	}

	public HumanDataSourceAuthor(String name) {
		_name = name;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HumanDataSourceAuthor && ((HumanDataSourceAuthor)o)._name.equals(_name);
	}

	@Override
	public int hashCode() {
		return _name.hashCode();
	}

	@Override
	public String toString() {
		return _name;
	}

	private final String _name;
	private static final long serialVersionUID = 1L;
}
