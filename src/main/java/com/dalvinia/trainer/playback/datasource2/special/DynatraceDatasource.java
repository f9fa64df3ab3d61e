/*
 * Builds the x-dynaTrace request header as a concatenation of fixed text and a virtual-user
 * source, created in one context authored as AutomatedDataSourceAuthor.DynaTrace. The class cannot
 * be instantiated, and its one factory returns a finished header line that fits a header block
 * whose lines end in CRLF.
 */
package com.dalvinia.trainer.playback.datasource2.special;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.util.Arrays;

/**
 * The request header that tags a request for a Dynatrace server with the virtual user that sent
 * it. Every source it is made of is authored by {@link AutomatedDataSourceAuthor#DynaTrace}, so
 * that removing the tagging finds them all.
 */
public class DynatraceDatasource {
	private DynatraceDatasource() {
	}

	/**
	 * The header line "x-dynaTrace: VU=&lt;vu source&gt;" with its line end.
	 */
	public static DataSource<Http> createDynatraceHeaderFor(DataSource vu_source) {
		DataSourceInitializer init = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.DynaTrace);
		// Example: a VU source whose value is 3 yields "x-dynaTrace: VU=3\r\n". The VU source
		// keeps its own author; only the fixed pieces and the concatenation use this context.
		return new ConcatenatingDataSource<Http>(init, Arrays.asList(
			new FixedValueSource<Http>(init, HEADER_NAME + ": VU="),
			vu_source,
			new FixedValueSource<Http>(init, "\r\n")));
	}

	private static final String HEADER_NAME = "x-dynaTrace";
}
