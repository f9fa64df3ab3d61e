package com.dalvinia.realbrowsers.model.conditions;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.io.Serializable;
import java.util.Collection;

/** Something checked in the page: a verify step passes when it holds. */
public interface Condition extends Serializable {

	/** Adds the datasources the condition reads to the collection. */
	void getDatasources(Collection<? super DataSource<RealBrowser>> sources);
}
