/*
 * A constant holding a raw byte array. The package-private constructor lets a cut-out piece reuse
 * existing metadata instead of creating new metadata.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A constant made of bytes.
 */
public class ByteArrayDataSource<Implementation> extends AbstractConstantDataSource<Implementation> {
	public ByteArrayDataSource(DataSourceInitializer init, byte[] value) {
		super(init);
		// The array is stored as given, not copied, so the caller must not change it afterwards.
		_value = value;
	}

	ByteArrayDataSource(DataSourceMetaData meta, byte[] value) {
		super(meta);
		_value = value;
	}

	/**
	 * A constant holding a copy of the remaining bytes of the buffer; the buffer is not moved.
	 */
	public static <Implementation> ByteArrayDataSource<Implementation> wrapByteBuffer(DataSourceInitializer init, ByteBuffer buffer) {
		// Working on a duplicate leaves the caller's position untouched, while the bytes from
		// position to limit are copied into a new array.
		ByteBuffer source = buffer.duplicate();
		byte[] bytes = new byte[source.remaining()];
		source.get(bytes);
		return new ByteArrayDataSource<Implementation>(init, bytes);
	}

	@Override
	public ByteBuffer getValue() {
		// Each call gives a new read-only view of the shared array starting at 0, so one reader's
		// position never affects another.
		return ByteBuffer.wrap(_value).asReadOnlyBuffer();
	}

	@Override
	public String toString() {
		// The bytes are decoded as UTF-8 for display; invalid sequences show as replacement
		// characters.
		return new String(_value, StandardCharsets.UTF_8);
	}

	private final byte[] _value;
	private static final long serialVersionUID = 1L;
}
