package com.dalvinia.trainer.playback.fields.parsers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Builds the parser registry from the parsers that the detection rules name. A rule names a
 * parser with the property "parser": "form", "json", or a user-defined kind "regex" (with
 * "parser.pattern"), "list" (with "parser.delimiter") or "nvp" (with "parser.field_delimiters"
 * and "parser.nvp_delimiter").
 */
public class ParserRegistryConfiguration {
	public ParserRegistryConfiguration() {
		this(new ArrayList<Properties>());
	}

	public ParserRegistryConfiguration(List<Properties> rules) {
		_rules = rules;
	}

	public ParserRegistry getParserRegistry() {
		List<Parser> parsers = new ArrayList<Parser>();
		for (Properties rule : _rules) {
			Parser p = loadParser(rule);
			if (p != null)
				parsers.add(p);
		}
		return new ParserRegistry(parsers);
	}

	/**
	 * The parser the rule's properties name, or null when they name none.
	 *
	 * @throws IllegalArgumentException when the parser named is unknown or its settings are missing
	 */
	public static Parser loadParser(Properties props) {
		String kind = props.getProperty("parser");
		if (kind == null || kind.trim().isEmpty())
			return null;
		kind = kind.trim();
		if (kind.equals("form"))
			return ParserRegistry.FORM;
		if (kind.equals("json"))
			return ParserRegistry.JSON;
		if (kind.equals("regex"))
			return new UserDefinedRegexParserConfiguration(required(props, "parser.pattern")).construct();
		if (kind.equals("list"))
			return new UserDefinedDelimitedListParserConfiguration(required(props, "parser.delimiter")).construct();
		if (kind.equals("nvp")) {
			String nvp = required(props, "parser.nvp_delimiter");
			return new UserDefinedNvpParserConfiguration(required(props, "parser.field_delimiters").getBytes(StandardCharsets.ISO_8859_1),
				nvp.getBytes(StandardCharsets.ISO_8859_1)[0]).construct();
		}
		throw new IllegalArgumentException("unknown parser: " + kind);
	}

	private static String required(Properties props, String key) {
		String value = props.getProperty(key);
		if (value == null || value.isEmpty())
			throw new IllegalArgumentException("missing property " + key);
		return value;
	}

	private final List<Properties> _rules;
}
