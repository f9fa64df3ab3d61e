/*
 * Opens a stream over a clamped window of a byte buffer's data, reading the array the buffer
 * exposes without copying it.
 */
package com.dalvinia.blockdata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import com.dalvinia.util.ByteArrayBuffer;

/**
 * Reads a part of a {@link ByteArrayBuffer}.
 */
public class ByteArrayBufferBlock {
	private ByteArrayBufferBlock() {
	}

	/**
	 * @return a stream of the buffer's data from the offset, at most the length; the part past the
	 *         data is left out.
	 */
	public static InputStream getInputStream(ByteArrayBuffer buffer, int offset, int length) {
		// Clamps the offset into 0 to the data length; with 10 bytes of data, an offset of -3
		// gives 0 and 15 gives 10.
		int start = Math.max(0, Math.min(offset, buffer.getDataLength()));
		// Caps the count at what remains: 10 bytes of data, offset 8 and length 5 give 2 bytes,
		// and a negative length gives an empty stream.
		int count = Math.max(0, Math.min(length, buffer.getDataLength() - start));
		return new ByteArrayInputStream(buffer.peekByteArray(), start, count);
	}
}
