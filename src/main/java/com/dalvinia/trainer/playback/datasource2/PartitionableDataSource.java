package com.dalvinia.trainer.playback.datasource2;

/**
 * A source whose byte regions can be replaced by other sources.
 */
public interface PartitionableDataSource<Implementation> extends DataSource<Implementation> {
	/**
	 * Gives a source in which the bytes from offset to offset+length are replaced by the given
	 * source. The handler decides what happens to regions already replaced that overlap; when it
	 * cannot resolve them, this instance is returned unchanged.
	 */
	PartitionableDataSource<Implementation> replaceRegion(int offset, int length, DataSource replacement, DataSourceReplacementConflictHandler handler);
}
