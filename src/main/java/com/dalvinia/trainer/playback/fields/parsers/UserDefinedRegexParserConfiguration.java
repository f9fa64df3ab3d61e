/*
 * Holds the pattern text and builds a RegexParser from it; the name is localized text, the same
 * for every regex parser.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.webperfcenter.util.TextFactory;

/**
 * A parser the user defines by a regular expression.
 */
public class UserDefinedRegexParserConfiguration implements ParserConfiguration {
	public UserDefinedRegexParserConfiguration(String pattern) {
		_pattern = pattern;
	}

	public String getPattern() {
		return _pattern;
	}

	@Override
	public String getName() {
		return TextFactory.getText("UserDefinedRegexParser.name");
	}

	@Override
	public Parser construct() {
		// Each call builds and compiles a new parser and throws PatternSyntaxException for an
		// invalid pattern.
		return new RegexParser(this);
	}

	private final String _pattern;
	private static final long serialVersionUID = 1L;
}
