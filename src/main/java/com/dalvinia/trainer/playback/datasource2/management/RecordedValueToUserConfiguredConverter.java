/*
 * A replacement filter that re-authors recorded sources: each source whose initial author is
 * Recorded is copied with new user-initiated metadata and keeps its value. It applies only to
 * AbstractDataSource instances; any other source, or one that was not recorded, is returned as is.
 */
package com.dalvinia.trainer.playback.datasource2.management;

import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

/**
 * Turns recorded sources into sources configured by the user: the same value, made by the user
 * now. Other sources pass unchanged.
 */
public class RecordedValueToUserConfiguredConverter implements DataSourceReplacementContext.ReplacementFilter {
	@Override
	public DataSource map(DataSource orig, DataSourceReplacementContext context) {
		// Returning orig unchanged lets the replacement context keep the original instance.
		if (!(orig instanceof AbstractDataSource) || !AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(orig)))
			return orig;
		return ((AbstractDataSource)orig).withMetaData(DataSourceInitializer.createUserInitiatedContext().createMetaData());
	}
}
