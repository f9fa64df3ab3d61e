/*
 * An immutable record of a source's first author, last author and edit time; an edit yields a new
 * record instead of changing this one.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.io.Serializable;
import java.util.Date;

/**
 * Who made a data source first, who changed it last and when.
 */
public class DataSourceMetaData implements Serializable {
	public DataSourceMetaData(DataSourceAuthor initial_author, DataSourceAuthor author, Date edit_date) {
		_initial_author = initial_author;
		_author = author;
		_edit_date = edit_date;
	}

	public DataSourceAuthor getInitialAuthor() {
		return _initial_author;
	}

	public DataSourceAuthor getAuthor() {
		return _author;
	}

	public Date getEditDate() {
		return _edit_date;
	}

	/**
	 * The metadata of a source changed now by the given author.
	 */
	public DataSourceMetaData edited(DataSourceAuthor author) {
		// The first author is carried over unchanged, so the creator survives any number of edits,
		// while the edit time becomes now.
		return new DataSourceMetaData(_initial_author, author, new Date());
	}

	private final DataSourceAuthor _initial_author;
	private final DataSourceAuthor _author;
	private final Date _edit_date;
	private static final long serialVersionUID = 1L;
}
