/*
 * Gives header names an identity that ignores case: each ID keeps the name as spelled for output
 * and a lower-cased key that equality, hashing and matching all use, so IDs work as map keys and
 * can be tested against names read from a message.
 */
package com.dalvinia.net.http;

import java.util.Locale;

/**
 * Identifies a header by its name. Header names compare without regard to case, so the IDs
 * below match any spelling of their names.
 */
public final class HeaderID implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public static final HeaderID ACCEPT_ENCODING = new HeaderID("Accept-Encoding");
	public static final HeaderID AUTHORIZATION = new HeaderID("Authorization");
	public static final HeaderID CONTENT_ENCODING = new HeaderID("Content-Encoding");
	public static final HeaderID CONTENT_LENGTH = new HeaderID("Content-Length");
	public static final HeaderID CONTENT_TYPE = new HeaderID("Content-Type");
	public static final HeaderID COOKIE = new HeaderID("Cookie");
	public static final HeaderID HOST = new HeaderID("Host");
	public static final HeaderID LOCATION = new HeaderID("Location");
	public static final HeaderID PROXY_AUTHENTICATE = new HeaderID("Proxy-Authenticate");
	public static final HeaderID PROXY_AUTHORIZATION = new HeaderID("Proxy-Authorization");
	public static final HeaderID REFERER = new HeaderID("Referer");
	public static final HeaderID REFRESH = new HeaderID("Refresh");
	public static final HeaderID SET_COOKIE = new HeaderID("Set-Cookie");
	public static final HeaderID TRANSFER_ENCODING = new HeaderID("Transfer-Encoding");
	public static final HeaderID WWW_AUTHENTICATE = new HeaderID("WWW-Authenticate");

	/**
	 * The key is lower-cased with Locale.ROOT so the result doesn't depend on the default locale,
	 * where a Turkish default would turn 'I' into a dotless i; name must not be null.
	 */
	public HeaderID(String name) {
		_name = name;
		_key = name.toLowerCase(Locale.ROOT);
	}

	public String getName() {
		return _name;
	}

	/** True when the given header name is this ID's name, in any case. */
	public boolean matches(String name) {
		// The argument is lower-cased on every call, and a null name never matches.
		return name != null && _key.equals(name.toLowerCase(Locale.ROOT));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof HeaderID && ((HeaderID)obj)._key.equals(_key);
	}

	@Override
	public int hashCode() {
		return _key.hashCode();
	}

	@Override
	public String toString() {
		return _name;
	}

	private final String _name;
	private final String _key;
}
