/*
 * Runs the compiled pattern over the value, decoded one byte per character, and turns each
 * non-empty match into a field. The field's shape depends on which of the first two groups took
 * part in the match. The name and the equality both come from the configuration: two parsers are
 * equal when their pattern texts are equal.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.FieldType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds fields with a regular expression: each match is a field. With two groups, the first is
 * the name and the second the value; with one group, the group is the value.
 */
class RegexParser implements Parser {
	RegexParser(UserDefinedRegexParserConfiguration configuration) {
		_configuration = configuration;
		// Compiling here makes an invalid pattern fail at construct() with PatternSyntaxException,
		// not at parse().
		_pattern = Pattern.compile(configuration.getPattern());
	}

	@Override
	public String getName() {
		return _configuration.getName();
	}

	@Override
	public ParserConfiguration getConfiguration() {
		return _configuration;
	}

	@Override
	public FieldType getFieldType() {
		return FieldType.UserDefined;
	}

	@Override
	public List<ParsedField> parse(byte[] value) {
		// ISO-8859-1 maps each byte to one char, so char offsets are byte offsets
		Matcher m = _pattern.matcher(new String(value, StandardCharsets.ISO_8859_1));
		List<ParsedField> result = new ArrayList<ParsedField>();
		while (m.find()) {
			// Empty matches give no field: "\\w*" over "a b" yields fields for "a" and "b" only.
			if (m.end() == m.start())
				continue;
			// For a name-value field both groups must have taken part, and groups past the second
			// are ignored: "(\\w+)=(\\w*)" over "x=1" gives a field over bytes 0 to 3, with the
			// name at 0 to 1 and the value at 2 to 3. With only group 1 present, the field is that
			// group alone, not the whole match; with no group taking part, it is the whole match.
			if (m.groupCount() >= 2 && m.start(1) >= 0 && m.start(2) >= 0)
				result.add(new ParsedField(m.start(), m.end() - m.start(), m.start(1), m.end(1) - m.start(1), m.start(2), m.end(2) - m.start(2)));
			else if (m.groupCount() >= 1 && m.start(1) >= 0)
				result.add(new ParsedField(m.start(1), m.end(1) - m.start(1)));
			else
				result.add(new ParsedField(m.start(), m.end() - m.start()));
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		// Only the pattern text is compared.
		return o instanceof RegexParser && ((RegexParser)o)._configuration.getPattern().equals(_configuration.getPattern());
	}

	@Override
	public int hashCode() {
		return _configuration.getPattern().hashCode();
	}

	private final UserDefinedRegexParserConfiguration _configuration;
	private final Pattern _pattern;
}
