package com.dalvinia.trainer.playback.datasource2;

import java.nio.ByteBuffer;

/**
 * A source whose value never changes.
 */
public interface ConstantDataSource<Implementation> extends PartitionableDataSource<Implementation> {
	/**
	 * The value, as a read-only buffer positioned at its start.
	 */
	ByteBuffer getValue();

	/**
	 * A constant holding the bytes from offset to offset+length of this value.
	 */
	ConstantDataSource<Implementation> getSourceAt(int offset, int length);
}
