package com.dalvinia.trainer.playback.datasource2.browser;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceMetaData;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.nio.ByteBuffer;

/**
 * Values the real browser gives about the page it shows.
 */
public enum BrowserSources implements DataSource<RealBrowser> {
	URL,
	TITLE,
	TEXT_ON_PAGE,
	PAGE_SOURCE;

	@Override
	public DataSourceMetaData getMetaData() {
		return null;
	}

	@Override
	public DataSource<RealBrowser> replaceReferences(DataSourceReplacementContext context) {
		return context.map(this);
	}

	/**
	 * Left to the real-browser replay issue: the value is read from the browser's page.
	 */
	@Override
	public ByteBuffer assemble(DataSourceAssembler assembler) {
		throw new UnsupportedOperationException("BrowserSources." + name() + " is read from the browser by the real-browser player (replay issue)");
	}
}
