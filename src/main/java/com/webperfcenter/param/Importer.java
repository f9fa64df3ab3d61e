/*
 * Turns a delimited UTF-8 text file into a DataSet, as a DatasetImportConfiguration says. parse
 * reads line by line, splitLine cuts each line into values, and clean trims and decodes each
 * value. The result is a rectangular [field][row] array with the configuration attached, so the
 * dataset can later be reloaded the same way.
 */
package com.webperfcenter.param;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a dataset from a delimited text file as the import configuration says: any of the
 * separator characters ends a value (outside quotes), values may be trimmed of spaces and of
 * surrounding quotes,
 * escapes (\t, \n, \r, \\, \") may be decoded, and the first row may name the fields.
 */
public class Importer {

	public Importer(DatasetImportConfiguration config) {
		_config = config;
	}

	/** Reads at most max_rows rows of values (the name row not counted). */
	public DataSet parse(int max_rows) throws IOException {
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> names = null;
		int columns = 0;
		try (BufferedReader reader = Files.newBufferedReader(Paths.get(_config._filename), StandardCharsets.UTF_8)) {
			String line;
			// The limit is checked after each line is read. Empty lines are skipped and count
			// neither as rows nor as the name row.
			while ((line = reader.readLine()) != null && rows.size() < max_rows) {
				if (line.isEmpty())
					continue;
				List<String> values = splitLine(line);
				if (names == null && _config._use_first_row)
					names = values;
				else
					rows.add(values);
				// The widest line, the name row included, sets the number of columns.
				columns = Math.max(columns, values.size());
			}
		}
		String[] fields = new String[columns];
		for (int field = 0; field < columns; field++)
			fields[field] = (names != null && field < names.size() && !names.get(field).isEmpty()) ? names.get(field) : "field" + (field + 1);
		byte[][][] values = new byte[columns][rows.size()][];
		for (int row = 0; row < rows.size(); row++) {
			List<String> rowvalues = rows.get(row);
			for (int field = 0; field < columns; field++)
				values[field][row] = (field < rowvalues.size() ? rowvalues.get(field) : "").getBytes(StandardCharsets.UTF_8);
		}
		DataSet dataset = new DataSet(_config._name, fields, values);
		dataset.setImportConfig(_config);
		return dataset;
	}

	/**
	 * Splits a line at the separators. With quote trimming on, a value that starts with a quote
	 * runs to its closing quote, separators included, and a doubled quote in it stands for one.
	 */
	List<String> splitLine(String line) {
		List<String> values = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				// Inside quotes a doubled quote gives one, so "x""y" reads as x"y.
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					value.append('"');
					i++;
				} else if (c == '"')
					quoted = false;
				else
					value.append(c);
			} else if (c == '"' && _config._trim_quotes && value.toString().trim().isEmpty()) {
				// A quote opens a quoted value only when nothing but spaces came before it, and
				// those spaces are dropped. For example, a, "b,c",d gives a, b,c and d. Characters
				// after the closing quote are appended to the same value.
				value.setLength(0);
				quoted = true;
			} else if (isSeparator(c)) {
				values.add(clean(value.toString()));
				value.setLength(0);
			} else
				value.append(c);
		}
		// The last value has no separator after it, so a line always gives at least one value, and
		// a trailing separator gives a final empty value.
		values.add(clean(value.toString()));
		return values;
	}

	private boolean isSeparator(char c) {
		for (char separator : _config._separators)
			if (separator == c)
				return true;
		return false;
	}

	private String clean(String value) {
		if (_config._trim_spaces)
			value = value.trim();
		// Single quotes around the whole value are removed after trimming, so 'abc' becomes abc.
		if (_config._trim_quotes && value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'')
			value = value.substring(1, value.length() - 1);
		if (_config._parse_escaped_chars)
			value = unescape(value);
		return value;
	}

	private static String unescape(String value) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// A lone backslash at the end is kept as it is.
			if (c != '\\' || i == value.length() - 1) {
				result.append(c);
				continue;
			}
			char next = value.charAt(++i);
			switch (next) {
				case 't': result.append('\t'); break;
				case 'n': result.append('\n'); break;
				case 'r': result.append('\r'); break;
				// Any other escaped character stands for itself, which covers \\ and \".
				default: result.append(next);
			}
		}
		return result.toString();
	}

	private final DatasetImportConfiguration _config;
}
