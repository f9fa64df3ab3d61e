/*
 * Contract of a node in a message's field tree: navigation up and down, names, values in two
 * forms, kinds, and the data source a request field takes its value from. Callers read
 * getCurrentSource or getRecordedSource and write through setSource, passing a handler that
 * decides about overlapping configured fields.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictRegionException;

import java.util.Collection;
import java.util.List;

/**
 * One field of an HTTP message as the user sees it: a header, a query parameter, a form field, a
 * part of the body. Fields of a request can be given a data source.
 */
public interface FieldFacade {
	/**
	 * Null at the root of a message's field tree.
	 */
	FieldFacade getParent();

	/**
	 * The fields this one is made of; null when the value cannot be parsed.
	 */
	List<? extends FieldFacade> getChildren();

	String getDisplayName();

	/**
	 * The value as the user reads it (decoded).
	 */
	String getDisplayValue();

	/**
	 * The value as it stands in the message.
	 */
	String getStringValue();

	Collection<FieldType> getTypes();

	boolean isType(FieldType type);

	/**
	 * Whether the user's choice of parser applies to this field.
	 */
	boolean respectsParserPreferences();

	/**
	 * The kind of source this field accepts.
	 */
	Class<? extends DataSource> getSupportedDataSourceType();

	/**
	 * The source that gives this field's value now, or null when several sources share it. With
	 * decoded, the encoding the field applies to its source is looked through.
	 */
	DataSource getCurrentSource(boolean decoded);

	/**
	 * The recorded value as a source.
	 */
	DataSource getRecordedSource();

	/**
	 * Gives this field a source. Unless raw, the field's encoding is applied to the source's value.
	 *
	 * @throws DataSourceReplacementConflictRegionException when the field overlaps configured fields that the
	 * handler does not allow to replace
	 */
	void setSource(DataSource source, boolean raw, DataSourceReplacementConflictHandler handler) throws DataSourceReplacementConflictRegionException;
}
