/*
 * Parses header values byte by byte into Cookie objects, which are kept in one list in arrival
 * order. Both parse methods split on ';' and hand each name=value region to addPair. addPair trims
 * the region and copies the name and value out of the caller's array. It then appends the cookie
 * or, for Set-Cookie, replaces the entry with an equal name, domain and path. Of a Set-Cookie
 * header's attributes, only Path and Domain are kept.
 */
package com.webperfcenter.net;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Cookies read from Cookie and Set-Cookie headers. A Set-Cookie for a cookie the jar already
 * holds (same name, domain and path) replaces it.
 */
public class CookieJar {

	/** Adds the cookies of a Cookie header value ("a=1; b=2") found in the bytes' region. */
	public void parseCookieHeader(byte[] bytes, int start, int length, byte[] domain) {
		int end = start + length;
		int pos = start;
		while (pos < end) {
			// When no ';' is left, indexOf returns end, so the last pair runs to the end and pos
			// then passes end, which stops the loop. Empty pairs, such as the one in "a=1;;b=2",
			// are dropped by addPair.
			int semi = indexOf(bytes, (byte)';', pos, end);
			addPair(bytes, pos, semi, domain, null, false);
			pos = semi + 1;
		}
	}

	/** Adds the cookie of a Set-Cookie header value ("a=1; Path=/; Domain=x.com"). */
	public void parseSetCookieHeader(byte[] bytes, int start, int length, byte[] domain) {
		int end = start + length;
		// Only the text before the first ';' is the cookie itself; everything after it is read as
		// attributes.
		int semi = indexOf(bytes, (byte)';', start, end);
		String path = null;
		byte[] cookie_domain = domain;
		int pos = semi + 1;
		while (pos < end) {
			int next = indexOf(bytes, (byte)';', pos, end);
			String attribute = new String(bytes, pos, next - pos, StandardCharsets.ISO_8859_1).trim();
			int eq = attribute.indexOf('=');
			String name = (eq < 0 ? attribute : attribute.substring(0, eq)).trim().toLowerCase(Locale.ROOT);
			String value = eq < 0 ? "" : attribute.substring(eq + 1).trim();
			if (name.equals("path"))
				path = value;
			else if (name.equals("domain") && !value.isEmpty())
				cookie_domain = (value.startsWith(".") ? value.substring(1) : value).getBytes(StandardCharsets.ISO_8859_1);
			pos = next + 1;
		}
		addPair(bytes, start, semi, cookie_domain, path, true);
	}

	private void addPair(byte[] bytes, int start, int end, byte[] domain, String path, boolean replace) {
		while (start < end && (bytes[start] == ' ' || bytes[start] == '\t'))
			start++;
		while (end > start && (bytes[end - 1] == ' ' || bytes[end - 1] == '\t'))
			end--;
		if (start >= end)
			return;
		// Without '=', eq equals end, so the whole region becomes the name and the value stays
		// null.
		int eq = indexOf(bytes, (byte)'=', start, end);
		int name_end = eq;
		while (name_end > start && bytes[name_end - 1] == ' ')
			name_end--;
		byte[] name = Arrays.copyOfRange(bytes, start, name_end);
		byte[] value = null;
		if (eq < end) {
			int value_start = eq + 1;
			while (value_start < end && bytes[value_start] == ' ')
				value_start++;
			value = Arrays.copyOfRange(bytes, value_start, end);
		}
		Cookie cookie = new Cookie(name, value, domain, path);
		if (replace) {
			for (int i = 0; i < _cookies.size(); i++) {
				Cookie old = _cookies.get(i);
				if (Arrays.equals(old.getName(), name) && Arrays.equals(old.getDomain(), domain)
					&& (path == null ? old.getPath() == null : path.equals(old.getPath()))) {
					_cookies.set(i, cookie);
					return;
				}
			}
		}
		_cookies.add(cookie);
	}

	/** Index of b in [from, end), else end. */
	private static int indexOf(byte[] bytes, byte b, int from, int end) {
		for (int i = from; i < end; i++)
			if (bytes[i] == b)
				return i;
		return end;
	}

	public int getTotalCookies() {
		return _cookies.size();
	}

	public Cookie getCookie(int index) {
		return _cookies.get(index);
	}

	private final List<Cookie> _cookies = new ArrayList<Cookie>();
}
