/*
 * Base for sources whose bytes never change: assembly just returns getValue. getSourceAt copies
 * out a sub-range as a byte constant that shares this source's metadata. replaceRegion wraps the
 * constant in an empty region replacer and lets it perform the edit. Equality and hashing compare
 * the bytes, restricted to the exact class.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * A constant value. Replacing one of its regions gives a {@link ConstantRegionReplacerDataSource}
 * over it.
 */
public abstract class AbstractConstantDataSource<Implementation> extends AbstractDataSource<Implementation> implements ConstantDataSource<Implementation> {
	protected AbstractConstantDataSource(DataSourceInitializer init) {
		super(init);
	}

	protected AbstractConstantDataSource(DataSourceMetaData meta) {
		super(meta);
	}

	@Override
	public ByteBuffer assemble(DataSourceAssembler assembler) {
		return getValue();
	}

	@Override
	public ConstantDataSource<Implementation> getSourceAt(int offset, int length) {
		// For a value "abcdef" with offset 2 and length 3, the buffer moves from position 0 to 2,
		// and "cde" is copied out.
		ByteBuffer value = getValue();
		byte[] bytes = new byte[length];
		// An offset past the limit throws from position(), and a length running past the end
		// throws from get. No partial constant is ever returned.
		value.position(value.position() + offset);
		value.get(bytes);
		// The cut-out piece keeps this source's metadata rather than getting new metadata.
		return new ByteArrayDataSource<Implementation>(getMetaData(), bytes);
	}

	@Override
	public PartitionableDataSource<Implementation> replaceRegion(int offset, int length, DataSource replacement, DataSourceReplacementConflictHandler handler) {
		// Starting from an empty replacer keeps all conflict and merge rules in
		// ConstantRegionReplacerDataSource. The result may still be that replacer even when the
		// handler declines the edit.
		return new ConstantRegionReplacerDataSource<Implementation>(getMetaData(), this, Collections.<RegionReplacerDataSource.Replacement>emptyList())
			.replaceRegion(offset, length, replacement, handler);
	}

	@Override
	public boolean equals(Object o) {
		// ByteBuffer.equals compares the remaining bytes, so content decides equality, but a
		// subclass instance is never equal to another class holding the same bytes.
		return o != null && o.getClass() == getClass() && getValue().equals(((ConstantDataSource)o).getValue());
	}

	@Override
	public int hashCode() {
		return getValue().hashCode();
	}

	private static final long serialVersionUID = 1L;
}
