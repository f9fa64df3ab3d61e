/*
 * Specializes the region-replacing constant source for request URLs. It starts from the recorded
 * URL bytes with no replacements, and its create factory returns a UrlDataSource again. That keeps
 * every instance built through create a URL source, even one with no replacements left.
 */
package com.dalvinia.trainer.playback.datasource2.url;

import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantRegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceMetaData;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.util.Collections;
import java.util.List;

/**
 * The URL of a request: the recorded URL, whose fields (path segments, query parameters) may be
 * replaced by other sources. It stays a URL source when all replacements are removed.
 */
public class UrlDataSource extends ConstantRegionReplacerDataSource<Http> {
	public UrlDataSource(DataSourceInitializer init, ConstantDataSource recorded_url) {
		super(init, recorded_url, Collections.<Replacement>emptyList());
	}

	/**
	 * Used by create; the public constructor always starts with an empty replacement list.
	 */
	protected UrlDataSource(DataSourceMetaData meta, ConstantDataSource base, List<Replacement> replacements) {
		super(meta, base, replacements);
	}

	@Override
	protected ConstantRegionReplacerDataSource<Http> create(DataSourceMetaData meta, ConstantDataSource base, List<Replacement> replacements) {
		return new UrlDataSource(meta, base, replacements);
	}

	private static final long serialVersionUID = 1L;
}
