/*
 * A plain, ordered, mutable list of sources that compounds return from getReferences; the copy
 * constructor copies the given elements in iteration order.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The sources a {@link CompoundDataSource} references, in order. It is not generic, so that a
 * caller holding a raw compound still iterates over data sources.
 */
public class DataSourceList extends ArrayList<DataSource> {
	public DataSourceList() {
	}

	public DataSourceList(Collection<? extends DataSource> sources) {
		super(sources);
	}

	private static final long serialVersionUID = 1L;
}
