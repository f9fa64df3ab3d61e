package com.dalvinia.realbrowsers.model.locators;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.io.Serializable;
import java.util.Collection;

/** How a step finds its element in the page. */
public interface ElementLocator extends Serializable {

	/** Adds the datasources the locator reads to the collection. */
	void getDatasources(Collection<? super DataSource<RealBrowser>> sources);
}
