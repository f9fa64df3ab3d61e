/*
 * Parses only the outer level of a JSON object or array with a byte cursor, recording the byte
 * span of each member or item. Nested objects, arrays and strings are skipped over, not parsed, so
 * their content is left for a later parse of that field. The value and the position live in
 * instance fields, so parse() calls on one instance must not overlap. Malformed input raises
 * IllegalArgumentException, and bytes after the closing bracket are not looked at.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.FieldType;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a JSON object into its members (name-value fields, the name without its quotes) and a
 * JSON array into its items. A value that is itself an object or array is parsed again as a
 * field of its own.
 */
class JsonParser implements Parser {
	@Override
	public String getName() {
		return "JSON";
	}

	@Override
	public ParserConfiguration getConfiguration() {
		return null;
	}

	@Override
	public FieldType getFieldType() {
		return FieldType.JSON;
	}

	@Override
	public List<ParsedField> parse(byte[] value) {
		_value = value;
		_pos = 0;
		skipSpace();
		List<ParsedField> result = new ArrayList<ParsedField>();
		// Empty or all-whitespace input gives no fields.
		if (_pos >= value.length)
			return result;
		byte open = value[_pos];
		if (open != '{' && open != '[')
			throw new IllegalArgumentException("not a JSON object or array");
		_pos++;
		skipSpace();
		// "{}" or "[ ]" gives no fields.
		if (_pos < value.length && value[_pos] == (open == '{' ? '}' : ']'))
			return result;
		while (true) {
			skipSpace();
			int start = _pos;
			if (open == '{') {
				// This offset is just past the opening quote. skipString leaves _pos after the
				// closing quote, so name_end is that quote: for {"ab":1}, name_start is 2, _pos
				// becomes 5, and the name is 2 bytes long.
				int name_start = _pos + 1;
				skipString();
				int name_end = _pos - 1;
				skipSpace();
				expect(':');
				skipSpace();
				int value_start = _pos;
				skipValue();
				// The field runs from the name's opening quote to the end of the value; a string
				// value keeps its quotes and escapes.
				result.add(new ParsedField(start, _pos - start, name_start, name_end - name_start, value_start, _pos - value_start));
			} else {
				skipValue();
				result.add(new ParsedField(start, _pos - start));
			}
			skipSpace();
			// After a comma the loop expects another member, so a trailing comma as in [1,] makes
			// skipValue throw.
			if (_pos < value.length && value[_pos] == ',') {
				_pos++;
				continue;
			}
			// Anything but the matching closing bracket throws.
			expect(open == '{' ? '}' : ']');
			return result;
		}
	}

	private void skipValue() {
		if (_pos >= _value.length)
			throw new IllegalArgumentException("JSON value expected");
		byte b = _value[_pos];
		if (b == '"') {
			skipString();
		} else if (b == '{' || b == '[') {
			// Braces and brackets share one depth count and are not checked to pair up. Brackets
			// inside strings are skipped along with the string, because the continue jumps to the
			// loop test without counting them.
			int depth = 0;
			do {
				if (_value[_pos] == '"') {
					skipString();
					continue;
				}
				if (_value[_pos] == '{' || _value[_pos] == '[')
					depth++;
				else if (_value[_pos] == '}' || _value[_pos] == ']')
					depth--;
				_pos++;
			} while (depth > 0 && _pos < _value.length);
			// The input ended with a bracket still open.
			if (depth > 0)
				throw new IllegalArgumentException("unterminated JSON value");
		} else {
			int start = _pos;
			// Numbers, true, false and null run up to a comma, a closing bracket or whitespace,
			// and are not checked further.
			while (_pos < _value.length && _value[_pos] != ',' && _value[_pos] != '}' && _value[_pos] != ']' && !isSpace(_value[_pos]))
				_pos++;
			if (_pos == start)
				throw new IllegalArgumentException("JSON value expected");
		}
	}

	private void skipString() {
		expect('"');
		while (_pos < _value.length && _value[_pos] != '"') {
			// A backslash also skips the byte after it, so \" does not end the string.
			if (_value[_pos] == '\\')
				_pos++;
			_pos++;
		}
		// Input that ends inside a string fails here.
		expect('"');
	}

	private void expect(char c) {
		if (_pos >= _value.length || _value[_pos] != c)
			throw new IllegalArgumentException("'" + c + "' expected at " + _pos);
		_pos++;
	}

	private void skipSpace() {
		while (_pos < _value.length && isSpace(_value[_pos]))
			_pos++;
	}

	private static boolean isSpace(byte b) {
		return b == ' ' || b == '\t' || b == '\r' || b == '\n';
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof JsonParser;
	}

	@Override
	public int hashCode() {
		return JsonParser.class.hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}

	private byte[] _value;
	private int _pos;
}
