package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.util.ConflictListRegion;

/**
 * A constant value with some of its byte regions replaced by other sources.
 */
public interface IConstantRegionReplacerDataSource<Implementation>
	extends RegionReplacerDataSource<Implementation>, DerivedDataSource<Implementation>, PartitionableDataSource<Implementation> {
	/**
	 * The replacements that overlap the region from offset to offset+length.
	 */
	ConflictListRegion<RegionReplacerDataSource.Replacement> getConflicts(int offset, int length);
}
