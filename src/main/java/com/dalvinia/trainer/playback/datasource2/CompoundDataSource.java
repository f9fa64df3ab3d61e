package com.dalvinia.trainer.playback.datasource2;

/**
 * A source made of other sources.
 */
public interface CompoundDataSource<Implementation> extends DataSource<Implementation> {
	/**
	 * The sources this one is made of, in order. The list is a copy.
	 */
	DataSourceList getReferences();
}
