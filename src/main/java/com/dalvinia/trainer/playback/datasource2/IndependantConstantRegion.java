/*
 * A static helper that cuts a byte range out of a constant through getSourceAt.
 */
package com.dalvinia.trainer.playback.datasource2;

/**
 * Cuts a region out of a constant as a constant of its own, which no longer refers to the
 * source it was cut from.
 */
public class IndependantConstantRegion {
	private IndependantConstantRegion() {
	}

	/**
	 * The bytes from offset to offset+length of the base as a new constant. With keep_metadata,
	 * the constant keeps the base's metadata; otherwise it gets new metadata from init.
	 */
	public static ConstantDataSource removeUpstreamReferencesAndPartition(DataSourceInitializer init, ConstantDataSource base, int offset, int length, boolean keep_metadata) {
		ConstantDataSource region = base.getSourceAt(offset, length);
		if (keep_metadata)
			return region;
		// Without keep_metadata the region's bytes are wrapped afresh, so the result carries
		// init's author and the current time.
		return ByteArrayDataSource.wrapByteBuffer(init, region.getValue());
	}
}
