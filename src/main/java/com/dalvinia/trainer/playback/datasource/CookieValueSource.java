/*
 * Supplies the bytes of one named cookie from the virtual user's cookie jar when a request is
 * assembled. The name is fixed at construction. Equality, hashing and the "cookie(name)" text all
 * depend on that name alone.
 */
package com.dalvinia.trainer.playback.datasource;

import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;

import com.webperfcenter.net.Cookie;
import com.webperfcenter.net.CookieJar;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The value of a cookie that the virtual user holds.
 */
public class CookieValueSource extends AbstractDataSource<Http> {
	public CookieValueSource(DataSourceInitializer init, String cookie_name) {
		super(init);
		_cookie_name = cookie_name;
	}

	public String getCookieName() {
		return _cookie_name;
	}

	/**
	 * The value of the cookie the virtual user was last given under this name; empty when it holds
	 * none.
	 */
	@Override
	public ByteBuffer assemble(DataSourceAssembler assembler) {
		CookieJar jar = assembler.getCookieJar();
		// The name is turned into ISO-8859-1 bytes so it can be compared byte for byte with the
		// jar's raw cookie names.
		byte[] name = _cookie_name.getBytes(StandardCharsets.ISO_8859_1);
		byte[] value = null;
		// A null jar skips the loop. Every later match overwrites value, so when two cookies share
		// the name, the one at the highest index wins.
		for (int i = 0; jar != null && i < jar.getTotalCookies(); i++) {
			Cookie cookie = jar.getCookie(i);
			if (Arrays.equals(cookie.getName(), name))
				value = cookie.getValue();
		}
		// A missing cookie or a missing jar gives an empty buffer, never null.
		return ByteBuffer.wrap(value == null ? new byte[0] : value);
	}

	@Override
	public boolean equals(Object o) {
		// Metadata is ignored, so two sources made by different authors are equal if they name the
		// same cookie.
		return o instanceof CookieValueSource && ((CookieValueSource)o)._cookie_name.equals(_cookie_name);
	}

	@Override
	public int hashCode() {
		return _cookie_name.hashCode();
	}

	@Override
	public String toString() {
		return "cookie(" + _cookie_name + ")";
	}

	private final String _cookie_name;
	private static final long serialVersionUID = 1L;
}
