/*
 * Adds to the decoded value the encoded bytes and the Transform between them, each handed out as a
 * read-only view.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.Transform;

import java.nio.ByteBuffer;

/**
 * The value of a field that stands encoded in the message: the decoded value, the encoded one and
 * the encoding.
 */
public class EncodedBinaryFieldData extends BinaryValueFieldData {
	public EncodedBinaryFieldData(byte[] decoded, byte[] encoded, Transform encoding) {
		super(decoded);
		_encoded = encoded;
		_encoding = encoding;
	}

	public ByteBuffer getEncodedValue() {
		// Wraps the held array without copying, so the view follows later writes to it; each call
		// starts at position 0.
		return ByteBuffer.wrap(_encoded).asReadOnlyBuffer();
	}

	public Transform getEncoding() {
		return _encoding;
	}

	private final byte[] _encoded;
	private final Transform _encoding;
}
