/*
 * Parses the filtered response as UTF-8 JSON with its own small reader, walks the array path to a
 * list, then for each element walks the field path and stores what it reaches in base_0, base_1
 * and so on, in order, finishing with base_count. Elements where the field path leads nowhere are
 * skipped without leaving a gap in the numbering. A private sentinel marks a failed path, so a
 * JSON null reached by the path is stored as the text null instead of counting as a miss.
 */
package com.dalvinia.net.http.extractor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.webperfcenter.util.TextFactory;

/**
 * Collects the elements of a JSON array in the response into numbered variables: base_0,
 * base_1... and base_count. The array path ("data.items", null for the document itself) leads
 * to the array; the field path, when given, leads from each element to the value kept. A string
 * is stored without its quotes, any other value as its JSON text.
 */
public class JsonArrayCollectorExtractor extends EditableHttpExtractor {

	private static final long serialVersionUID = 1L;

	public JsonArrayCollectorExtractor(String base_name, String array_path, String field_path, HttpMessageFilter filter) {
		super(filter);
		_base_name = base_name;
		_array_path = array_path;
		_field_path = field_path;
	}

	public String getVariableBaseName() {
		return _base_name;
	}

	public String getJsonArrayPath() {
		return _array_path;
	}

	public String getJsonFieldPath() {
		return _field_path;
	}

	@Override
	public void extractData(HttpRequest request, HttpResponse response, UserState state, HttpTransaction txn)
		throws ExtractorSourceNotFoundException {
		if (response == null)
			throw new ExtractorSourceNotFoundException("no response");
		// The text is always decoded as UTF-8, whatever charset the message declares.
		String text = new String(getHttpMessageFilter().captureBytes(response), StandardCharsets.UTF_8);
		Object document;
		try {
			document = new Parser(text).parseDocument();
		} catch (IllegalArgumentException e) {
			throw new ExtractorSourceNotFoundException("not JSON: " + e.getMessage());
		}
		Object array = follow(document, _array_path);
		// NOT_FOUND and any value other than a list both fail here; an empty array passes and
		// stores only base_count, as 0.
		if (!(array instanceof List))
			throw new ExtractorSourceNotFoundException("no JSON array at " + (_array_path == null ? "the root" : _array_path));
		List<?> elements = (List<?>)array;
		int count = 0;
		for (Object element : elements) {
			// A null field path keeps the whole element.
			Object value = follow(element, _field_path);
			// Compared by identity with the sentinel: for elements {"id":1}, {} and {"id":3} with
			// field path id, base_0 is 1, base_1 is 3 and base_count is 2.
			if (value == NOT_FOUND)
				continue;
			// Only base_0 up to base_(count-1) are written here; variables with higher numbers
			// keep whatever they held before.
			state.setVariable(_base_name + "_" + count, toText(value).getBytes(StandardCharsets.UTF_8));
			count++;
		}
		state.setVariable(_base_name + "_count", Integer.toString(count).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A unique object that no parsed JSON value can be, so follow can tell a missing step from a
	 * null value.
	 */
	private static final Object NOT_FOUND = new Object();

	/** Follows a dotted path of member names and array indexes. */
	private static Object follow(Object value, String path) {
		// A null or empty path selects the value itself.
		if (path == null || path.isEmpty())
			return value;
		for (String step : path.split("\\.")) {
			// Empty steps are skipped, so "data..items" and ".data.items" read like "data.items".
			if (step.isEmpty())
				continue;
			// containsKey, not get, so a member present with value null is still followed; a step
			// on a list must be all digits and below the size, so for {"data":{"items":[[5,6]]}}
			// the path data.items.0.1 reaches the number 6.
			if (value instanceof Map && ((Map<?, ?>)value).containsKey(step))
				value = ((Map<?, ?>)value).get(step);
			else if (value instanceof List && step.matches("\\d+") && Integer.parseInt(step) < ((List<?>)value).size())
				value = ((List<?>)value).get(Integer.parseInt(step));
			else
				return NOT_FOUND;
		}
		return value;
	}

	private static String toText(Object value) {
		// Only a top-level string loses its quotes; strings nested inside an object or array keep
		// them through write.
		if (value instanceof String)
			return (String)value;
		StringBuilder out = new StringBuilder();
		write(value, out);
		return out.toString();
	}

	private static void write(Object value, StringBuilder out) {
		if (value instanceof String) {
			out.append('"');
			for (char c : ((String)value).toCharArray()) {
				if (c == '"' || c == '\\')
					out.append('\\').append(c);
				else if (c < 0x20)
					out.append(String.format("\\u%04x", (int)c));
				else
					out.append(c);
			}
			out.append('"');
		} else if (value instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>)value).entrySet()) {
				if (!first)
					out.append(',');
				first = false;
				write(e.getKey(), out);
				out.append(':');
				write(e.getValue(), out);
			}
			out.append('}');
		} else if (value instanceof List) {
			out.append('[');
			boolean first = true;
			for (Object e : (List<?>)value) {
				if (!first)
					out.append(',');
				first = false;
				write(e, out);
			}
			out.append(']');
		} else {
			// Numbers print their original text through JsonNumber.toString, booleans as true or
			// false, and a null value as null through StringBuilder.append.
			out.append(value);
		}
	}

	/** A JSON reader giving maps, lists, strings, numbers (as their text), booleans and null. */
	private static class Parser {
		Parser(String text) {
			_text = text;
		}

		Object parseDocument() {
			Object value = parseValue();
			skipSpace();
			// Anything but whitespace after the top value is rejected, so two concatenated
			// documents fail.
			if (_pos != _text.length())
				throw new IllegalArgumentException("text after the JSON value at " + _pos);
			return value;
		}

		private Object parseValue() {
			skipSpace();
			if (_pos >= _text.length())
				throw new IllegalArgumentException("unexpected end");
			char c = _text.charAt(_pos);
			if (c == '{') {
				_pos++;
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				skipSpace();
				// peek returns 0 at the end of the text, which matches nothing, so an unclosed
				// brace falls through to the key parse and fails there.
				if (peek() == '}') {
					_pos++;
					return map;
				}
				while (true) {
					skipSpace();
					// Keys must be quoted strings; a duplicate key replaces the earlier value but
					// keeps its first position in the LinkedHashMap.
					String key = parseString();
					skipSpace();
					expect(':');
					map.put(key, parseValue());
					skipSpace();
					if (peek() == ',') {
						_pos++;
						continue;
					}
					// After a member only a comma or closing brace may follow; a trailing comma
					// before } fails at the key parse.
					expect('}');
					return map;
				}
			}
			if (c == '[') {
				_pos++;
				List<Object> list = new ArrayList<Object>();
				skipSpace();
				if (peek() == ']') {
					_pos++;
					return list;
				}
				while (true) {
					list.add(parseValue());
					skipSpace();
					if (peek() == ',') {
						_pos++;
						continue;
					}
					expect(']');
					return list;
				}
			}
			if (c == '"')
				return parseString();
			// Any other value is a bare word read up to a delimiter, whitespace or quote, then
			// checked as null, true, false or a number.
			int start = _pos;
			while (_pos < _text.length() && "{}[],: \t\r\n\"".indexOf(_text.charAt(_pos)) < 0)
				_pos++;
			String word = _text.substring(start, _pos);
			if (word.equals("null"))
				return null;
			if (word.equals("true"))
				return Boolean.TRUE;
			if (word.equals("false"))
				return Boolean.FALSE;
			// Numbers are checked loosely: leading zeros such as 007 pass, while +1, .5 and 1.
			// fail, and so does an empty word, as when a comma stands where a value should.
			if (!word.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?"))
				throw new IllegalArgumentException("bad value at " + start);
			// Kept as text so nothing is lost: 1.10 stays 1.10 instead of becoming 1.1.
			return new JsonNumber(word);
		}

		private String parseString() {
			expect('"');
			StringBuilder out = new StringBuilder();
			while (true) {
				if (_pos >= _text.length())
					throw new IllegalArgumentException("unterminated string");
				// Raw control characters inside a string are accepted as they are.
				char c = _text.charAt(_pos++);
				if (c == '"')
					return out.toString();
				if (c != '\\') {
					out.append(c);
					continue;
				}
				if (_pos >= _text.length())
					throw new IllegalArgumentException("unterminated string");
				char e = _text.charAt(_pos++);
				switch (e) {
				case 'n': out.append('\n'); break;
				case 't': out.append('\t'); break;
				case 'r': out.append('\r'); break;
				case 'b': out.append('\b'); break;
				case 'f': out.append('\f'); break;
				case 'u':
					if (_pos + 4 > _text.length())
						throw new IllegalArgumentException("bad escape");
					// Four hex digits give one UTF-16 char, so a surrogate pair arrives as two
					// escapes and is appended as two chars.
					out.append((char)Integer.parseInt(_text.substring(_pos, _pos + 4), 16));
					_pos += 4;
					break;
				// Any other escaped character stands for itself, which covers \", \\ and \/ and
				// also lets unknown escapes through.
				default: out.append(e);
				}
			}
		}

		private char peek() {
			// 0 stands for the end of the text.
			return _pos < _text.length() ? _text.charAt(_pos) : 0;
		}

		private void expect(char c) {
			if (peek() != c)
				throw new IllegalArgumentException("'" + c + "' expected at " + _pos);
			_pos++;
		}

		private void skipSpace() {
			while (_pos < _text.length() && Character.isWhitespace(_text.charAt(_pos)))
				_pos++;
		}

		private final String _text;
		private int _pos;
	}

	/** A number kept as written. */
	private static class JsonNumber {
		JsonNumber(String text) {
			_text = text;
		}

		@Override
		public String toString() {
			return _text;
		}

		private final String _text;
	}

	@Override
	public Collection<String> getUserVariableNames() {
		// Only the count variable is listed, so HttpExtractorList treats this extractor as
		// overwritten only when a later one sets base_count.
		return Collections.singletonList(_base_name + "_count");
	}

	@Override
	public CharSequence getDescription() {
		return TextFactory.getText("JsonArrayCollectorExtractor.description", _base_name,
			_array_path == null ? "" : _array_path, _field_path == null ? "" : _field_path);
	}

	private final String _base_name;
	private final String _array_path;
	private final String _field_path;
}
