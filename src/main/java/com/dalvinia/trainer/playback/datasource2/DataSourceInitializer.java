/*
 * Created once per author, a person or a part of the program, it stamps the metadata of each new
 * source with that author.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.io.Serializable;
import java.util.Date;

/**
 * Hands each new data source its metadata: the author who creates it and the time.
 */
public class DataSourceInitializer implements Serializable {
	private DataSourceInitializer(DataSourceAuthor author) {
		_author = author;
	}

	/**
	 * For sources the user configures in an editor.
	 */
	public static DataSourceInitializer createUserInitiatedContext() {
		return new DataSourceInitializer(new HumanDataSourceAuthor());
	}

	public static DataSourceInitializer createNewContext(DataSourceAuthor author) {
		return new DataSourceInitializer(author);
	}

	public DataSourceMetaData createMetaData() {
		// A new source has the same first and last author, and each call takes the current time.
		return new DataSourceMetaData(_author, _author, new Date());
	}

	private final DataSourceAuthor _author;
	private static final long serialVersionUID = 1L;
}
