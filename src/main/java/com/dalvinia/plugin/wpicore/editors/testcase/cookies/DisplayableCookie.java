/*
 * Keeps a cookie's name and value bytes, decodes them to strings on demand, and treats two cookies
 * with equal bytes as equal.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.cookies;

import com.webperfcenter.net.Cookie;

import java.util.Arrays;

public class DisplayableCookie {
	private final byte[] _name;
	private final byte[] _value;

	public DisplayableCookie(Cookie cookie) {
		_name = cookie.getName();
		_value = cookie.getValue();
	}

	public String getName() {
		return new String(_name);
	}

	public String getValue() {
		if (_value == null)
			return null;
		return new String(_value);
	}

	@Override
	public int hashCode() {
		// XOR binds looser than +, so the class hash is XORed with the sum of both array hashes; a
		// null value adds 0.
		return DisplayableCookie.class.hashCode() ^ Arrays.hashCode(_name) + Arrays.hashCode(_value);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof DisplayableCookie))
			return false;
		final DisplayableCookie that = (DisplayableCookie) obj;
		if (Arrays.equals(_name, that._name))
			if (Arrays.equals(_value, that._value))
				return true;
		return false;
	}
}
