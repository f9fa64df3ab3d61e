/*
 * Holds one cookie as the jar parsed it: the name, value and domain stay raw bytes and the path
 * stays a String, all fixed at construction. The arrays are kept as passed in, not copied, so
 * callers must not change them afterwards.
 */
package com.webperfcenter.net;

/**
 * A cookie: its name and value as raw bytes, and the domain and path it belongs to. A cookie
 * without '=' has a null value, which is not the same as an empty one.
 */
public class Cookie implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public Cookie(byte[] name, byte[] value, byte[] domain, String path) {
		_name = name;
		_value = value;
		_domain = domain;
		_path = path;
	}

	public byte[] getName() {
		return _name;
	}

	public byte[] getValue() {
		return _value;
	}

	public byte[] getDomain() {
		return _domain;
	}

	/** The path given by the Set-Cookie header, or null. */
	public String getPath() {
		return _path;
	}

	@Override
	public String toString() {
		// A null value prints only the name, so "a" and "a=" stay distinct.
		return new String(_name) + (_value == null ? "" : "=" + new String(_value));
	}

	private final byte[] _name;
	private final byte[] _value;
	private final byte[] _domain;
	private final String _path;
}
