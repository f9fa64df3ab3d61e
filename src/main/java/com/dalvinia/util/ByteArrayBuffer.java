/*
 * Wraps a byte array with a data length, for passing bytes around or serializing them. The array
 * is shared, not copied.
 */
package com.dalvinia.util;

import java.io.Serializable;

/**
 * Bytes held in an array that may be longer than the data: the data is the first
 * {@link #getDataLength()} bytes of {@link #peekByteArray()}.
 */
public class ByteArrayBuffer implements Serializable {
	private static final long serialVersionUID = 1L;

	private final byte[] _data;
	private final int _length;

	/**
	 * Holds the whole array, without copying it.
	 */
	public ByteArrayBuffer(byte[] data) {
		_data = data;
		// The only constructor takes the whole array, so the data length always equals the array
		// length.
		_length = data.length;
	}

	/**
	 * @return the backing array, not a copy.
	 */
	public byte[] peekByteArray() {
		return _data;
	}

	public int getDataLength() {
		return _length;
	}
}
