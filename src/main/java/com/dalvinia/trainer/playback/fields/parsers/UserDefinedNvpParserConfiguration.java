/*
 * Holds the pair delimiters and the name-value byte and builds a DelimitedParser from them,
 * handing over the stored array itself. Like the list kind, every parser built carries the same
 * localized name.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.FieldType;
import com.webperfcenter.util.TextFactory;

/**
 * A parser the user defines for name-value pairs: the bytes that delimit pairs, and the byte
 * between a name and its value.
 */
public class UserDefinedNvpParserConfiguration implements ParserConfiguration {
	public UserDefinedNvpParserConfiguration(byte[] field_delimiters, byte nvp_delimiter) {
		_field_delimiters = field_delimiters;
		_nvp_delimiter = nvp_delimiter;
	}

	/**
	 * Returns the stored array, not a copy.
	 */
	public byte[] getFieldDelimiters() {
		return _field_delimiters;
	}

	public byte getNvpDelimiter() {
		return _nvp_delimiter;
	}

	@Override
	public String getName() {
		return TextFactory.getText("UserDefinedNvpParser.name");
	}

	@Override
	public Parser construct() {
		// Pieces without the name-value byte become a name with an empty value, and empty pieces
		// are dropped.
		return new DelimitedParser(getName(), _field_delimiters, _nvp_delimiter, FieldType.UserDefined, this);
	}

	private final byte[] _field_delimiters;
	private final byte _nvp_delimiter;
	private static final long serialVersionUID = 1L;
}
