package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.net.http.UserState;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Computes the values of data sources for one virtual user's state.
 */
public class DataSourceAssembler {
	public DataSourceAssembler(UserState user_state) {
		_user_state = user_state;
	}

	public UserState getUserState() {
		return _user_state;
	}

	public static byte[] getValueAsByteArray(DataSourceAssembler assembler, DataSource source) {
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
}
