/*
 * Holds one virtual user's state and, optionally, cookie jar for sources to read while assembling.
 * Its static helpers turn a source's value into bytes or text.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.net.http.UserState;

import com.webperfcenter.net.CookieJar;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Computes the values of data sources for one virtual user's state.
 */
public class DataSourceAssembler {
	public DataSourceAssembler(UserState user_state) {
		this(user_state, null);
	}

	/**
	 * @param cookies the cookies the virtual user holds, or null
	 */
	public DataSourceAssembler(UserState user_state, CookieJar cookies) {
		_user_state = user_state;
		_cookies = cookies;
	}

	/** The cookies the virtual user holds, or null when none are kept. */
	public CookieJar getCookieJar() {
		return _cookies;
	}

	public UserState getUserState() {
		return _user_state;
	}

	public static byte[] getValueAsByteArray(DataSourceAssembler assembler, DataSource source) {
		// Duplicating leaves the position of the buffer the source returned untouched. The bytes
		// copied run from its position to its limit, so a buffer wrapping 10 bytes at position 2
		// gives 8.
		ByteBuffer value = source.assemble(assembler).duplicate();
		byte[] bytes = new byte[value.remaining()];
		value.get(bytes);
		return bytes;
	}

	/**
	 * The value decoded as UTF-8.
	 */
	public static String getValueAsString(DataSourceAssembler assembler, DataSource source) {
		return new String(getValueAsByteArray(assembler, source), StandardCharsets.UTF_8);
	}

	private final UserState _user_state;
	private final CookieJar _cookies;
}
