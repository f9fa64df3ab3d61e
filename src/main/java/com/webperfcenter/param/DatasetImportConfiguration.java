/*
 * Holds the settings that Importer reads through the public fields: source file, dataset name,
 * separators, and the trimming, name-row and escape options. read and save keep only the parsing
 * options in a PropertiesStore, so a new import starts from the last choices while the file and
 * name are set each time.
 */
package com.webperfcenter.param;

import java.io.Serializable;

import com.dalvinia.util.PropertiesStore;

/**
 * How a dataset is imported from a text file: the file, the target dataset, the separators and
 * the clean-up of values. Kept with the dataset so that it can be reloaded.
 */
public class DatasetImportConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Reads the settings last saved by save(); missing ones keep their current value. */
	public void read(PropertiesStore store) {
		// The current value is the default, so a key missing from the store leaves the setting as
		// it is. The separators are stored as one string; for example, ",;" gives two separators.
		_separators = store.getStringProperty(KEY_SEPARATORS, new String(_separators)).toCharArray();
		_trim_spaces = store.getBooleanProperty(KEY_TRIM_SPACES, _trim_spaces);
		_trim_quotes = store.getBooleanProperty(KEY_TRIM_QUOTES, _trim_quotes);
		_use_first_row = store.getBooleanProperty(KEY_USE_FIRST_ROW, _use_first_row);
		_parse_escaped_chars = store.getBooleanProperty(KEY_PARSE_ESCAPED, _parse_escaped_chars);
	}

	/** Saves the parsing settings (not the file or target) as the defaults of the next import. */
	public void save(PropertiesStore store) {
		store.setStringProperty(KEY_SEPARATORS, new String(_separators));
		store.setBooleanProperty(KEY_TRIM_SPACES, _trim_spaces);
		store.setBooleanProperty(KEY_TRIM_QUOTES, _trim_quotes);
		store.setBooleanProperty(KEY_USE_FIRST_ROW, _use_first_row);
		store.setBooleanProperty(KEY_PARSE_ESCAPED, _parse_escaped_chars);
	}

	public String _filename;
	public String _name;
	public boolean _new_set = true;
	/**
	 * Any one of these characters ends a value; the default is a comma alone.
	 */
	public char[] _separators = { ',' };
	public boolean _trim_spaces = true;
	public boolean _trim_quotes = true;
	public boolean _use_first_row = true;
	public boolean _parse_escaped_chars;

	private static final String KEY_SEPARATORS = "separators";
	private static final String KEY_TRIM_SPACES = "trim_spaces";
	private static final String KEY_TRIM_QUOTES = "trim_quotes";
	private static final String KEY_USE_FIRST_ROW = "use_first_row";
	private static final String KEY_PARSE_ESCAPED = "parse_escaped_chars";
}
