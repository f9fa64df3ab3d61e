/*
 * Scans the bytes once, cutting at each byte in the delimiter set, and turns each piece into a
 * ParsedField. With a name-value delimiter, each piece is cut again at the first occurrence of
 * that byte into a name region and a value region. With a negative one, the piece is a nameless
 * list item. Instances never change after construction, and equality depends on the name, the
 * delimiters and the name-value delimiter.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.FieldType;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a value into fields at any of the field delimiters, and each field into a name and a value
 * at the first name-value delimiter (when there is one): form data, cookies, user-defined lists.
 */
class DelimitedParser implements Parser {
	DelimitedParser(String name, byte[] field_delimiters, int nvp_delimiter, FieldType type, ParserConfiguration configuration) {
		_name = name;
		_field_delimiters = field_delimiters;
		_nvp_delimiter = nvp_delimiter;
		_type = type;
		_configuration = configuration;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public ParserConfiguration getConfiguration() {
		return _configuration;
	}

	@Override
	public FieldType getFieldType() {
		return _type;
	}

	@Override
	public List<ParsedField> parse(byte[] value) {
		List<ParsedField> result = new ArrayList<ParsedField>();
		// An empty value gives no field, even for a list parser that would otherwise give one
		// empty item.
		if (value.length == 0)
			return result;
		int start = 0;
		// i reaching value.length stands for a delimiter after the last byte, so the final piece
		// is emitted.
		for (int i = 0; i <= value.length; i++) {
			if (i < value.length && !isFieldDelimiter(value[i]))
				continue;
			// Empty pieces from adjacent or trailing delimiters are dropped for name-value parsing
			// but kept as empty list items: "a=1&&b=2" with FORM gives two fields, while "a,,b"
			// with a ',' list gives three, the middle one of length 0.
			if (i > start || _nvp_delimiter < 0)
				result.add(field(value, start, i));
			start = i + 1;
		}
		return result;
	}

	private ParsedField field(byte[] value, int start, int end) {
		if (_nvp_delimiter < 0)
			return new ParsedField(start, end - start);
		for (int i = start; i < end; i++) {
			if (value[i] == (byte)_nvp_delimiter)
				return new ParsedField(start, end - start, start, i - start, i + 1, end - i - 1);
		}
		// Without the delimiter, "flag" becomes a 4-byte name with an empty value placed at the
		// piece's end.
		return new ParsedField(start, end - start, start, end - start, end, 0);
	}

	private boolean isFieldDelimiter(byte b) {
		for (byte d : _field_delimiters) {
			if (d == b)
				return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DelimitedParser))
			return false;
		DelimitedParser other = (DelimitedParser)o;
		// The field type and the configuration are not compared, so FORM and QUERY differ only by
		// their names; hashCode uses the name alone, which keeps it consistent with equals.
		return other._name.equals(_name) && java.util.Arrays.equals(other._field_delimiters, _field_delimiters) && other._nvp_delimiter == _nvp_delimiter;
	}

	@Override
	public int hashCode() {
		return _name.hashCode();
	}

	@Override
	public String toString() {
		return _name;
	}

	private final String _name;
	private final byte[] _field_delimiters;
	private final int _nvp_delimiter;
	private final FieldType _type;
	private final ParserConfiguration _configuration;
}
