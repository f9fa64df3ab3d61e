/*
 * A predicate on data sources, used by RemoveDataSourceCommand to choose which sources to remove.
 */
package com.dalvinia.trainer.playback.datasource2.management;

import com.dalvinia.trainer.playback.datasource2.DataSource;

/**
 * Picks the sources an operation applies to.
 */
public interface DataSourceSelector<T extends DataSource> {
	boolean select(T source);
}
