/*
 * Holds a field's value bytes and hands them out as read-only buffers.
 */
package com.dalvinia.trainer.playback.fields;

import java.nio.ByteBuffer;

/**
 * The bytes of a field's value.
 */
public class BinaryValueFieldData {
	public BinaryValueFieldData(byte[] value) {
		// The array is kept without copying, so later writes to it by the caller change what
		// getValue returns.
		_value = value;
	}

	/**
	 * The (decoded) value, as a read-only buffer.
	 */
	public ByteBuffer getValue() {
		return ByteBuffer.wrap(_value).asReadOnlyBuffer();
	}

	private final byte[] _value;
}
