package com.dalvinia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * Named settings stored as strings, saved to and read from the properties text format. Lists of
 * strings are stored with {@link StringUtils#encodeArray(String[])}.
 */
public class PropertyMap implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final Properties _values = new Properties();

	public String getString(String key) {
		return _values.getProperty(key);
	}

	public void setString(String key, String value) {
		if (value == null)
			_values.remove(key);
		else
			_values.setProperty(key, value);
	}

	/**
	 * @return the strings stored under the key, or null when there is none.
	 */
	public String[] getStringArray(String key) {
		String value = getString(key);
		return value == null ? null : StringUtils.decodeArray(value);
	}

	public void setStringArray(String key, String[] values) {
		setString(key, values == null ? null : StringUtils.encodeArray(values));
	}

	private String require(String key) {
		String value = getString(key);
		if (value == null)
			throw new NoSuchElementException(key);
		return value;
	}

	/**
	 * @throws NoSuchElementException when nothing is stored under the key.
	 * @throws NumberFormatException when the value is not an integer.
	 */
	public int getInt(String key) {
		return Integer.parseInt(require(key).trim());
	}

	public void setInt(String key, int value) {
		setString(key, Integer.toString(value));
	}

	/**
	 * @return the stored value, or the default when none is stored or it is not a number.
	 */
	public long getLong(String key, long default_value) {
		String value = getString(key);
		if (value == null)
			return default_value;
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return default_value;
		}
	}

	/**
	 * @return whether the value stored under the key is "true"; false when none is stored.
	 */
	public boolean getBoolean(String key) {
		String value = getString(key);
		return value != null && Boolean.parseBoolean(value.trim());
	}

	public void setLong(String key, long value) {
		setString(key, Long.toString(value));
	}

	public void setBoolean(String key, boolean value) {
		setString(key, Boolean.toString(value));
	}

	public void clear() {
		_values.clear();
	}

	/**
	 * Adds the settings read from the stream (properties format); the stream is closed.
	 */
	public void load(InputStream in) throws IOException {
		try {
			_values.load(in);
		} finally {
			in.close();
		}
	}

	/**
	 * @return the settings in the properties text format.
	 */
	public String saveToString() {
		StringWriter out = new StringWriter();
		try {
			_values.store(out, null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toString();
	}

	/**
	 * Adds the settings of a {@link #saveToString()} text.
	 */
	public void loadFromString(String text) {
		try {
			_values.load(new StringReader(text));
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
