/*
 * Holds the delimiter text and builds a nameless list parser from it, one delimiter byte per
 * character. Every parser built carries the same localized name, so parsers from two
 * configurations differ only by their delimiters.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.FieldType;
import com.webperfcenter.util.TextFactory;

import java.nio.charset.StandardCharsets;

/**
 * A parser the user defines by the delimiter between the items of a list: each of its characters
 * delimits.
 */
public class UserDefinedDelimitedListParserConfiguration implements ParserConfiguration {
	public UserDefinedDelimitedListParserConfiguration(String delimiter) {
		_delimiter = delimiter;
	}

	public String getDelimiter() {
		return _delimiter;
	}

	@Override
	public String getName() {
		return TextFactory.getText("UserDefinedDelimitedListParser.name");
	}

	@Override
	public Parser construct() {
		// -1 selects list mode: items carry no name, and empty items between delimiters are kept,
		// so "a;;b" with ";" gives three items.
		return new DelimitedParser(getName(), _delimiter.getBytes(StandardCharsets.ISO_8859_1), -1, FieldType.UserDefined, this);
	}

	private final String _delimiter;
	private static final long serialVersionUID = 1L;
}
