/*
 * loadParser maps a rule's "parser" property either to a shared built-in instance or to a new
 * parser built from a user-defined configuration. For the user-defined kinds it first checks that
 * each required setting is present and not empty. getParserRegistry hands out a new registry on
 * each call.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Builds the parser registry, and reads the parser a detection rule names. A rule names a
 * parser with the property "parser": "form", "json", "xml", or a user-defined kind "regex" (with
 * "parser.pattern"), "list" (with "parser.delimiter") or "nvp" (with "parser.field_delimiters"
 * and "parser.nvp_delimiter").
 */
public class ParserRegistryConfiguration {
	public ParserRegistry getParserRegistry() {
		return new ParserRegistry();
	}

	/**
	 * The parser the rule's properties name, or null when they name none.
	 *
	 * @throws IllegalArgumentException when the parser named is unknown or its settings are missing
	 */
	public static Parser loadParser(Properties props) {
		String kind = props.getProperty("parser");
		// A missing or blank kind means the rule names no parser.
		if (kind == null || kind.trim().isEmpty())
			return null;
		// Surrounding spaces are dropped but case is kept, so "JSON" is unknown and throws.
		kind = kind.trim();
		if (kind.equals("form"))
			return ParserRegistry.FORM;
		if (kind.equals("json"))
			return ParserRegistry.JSON;
		if (kind.equals("xml"))
			return ParserRegistry.XML;
		if (kind.equals("regex"))
			return new UserDefinedRegexParserConfiguration(required(props, "parser.pattern")).construct();
		if (kind.equals("list"))
			return new UserDefinedDelimitedListParserConfiguration(required(props, "parser.delimiter")).construct();
		if (kind.equals("nvp")) {
			// Only the first byte of nvp_delimiter is used, so "=:" gives '='. ISO-8859-1 turns
			// each character below 256 into one byte, so both settings are read character for
			// character.
			String nvp = required(props, "parser.nvp_delimiter");
			return new UserDefinedNvpParserConfiguration(required(props, "parser.field_delimiters").getBytes(StandardCharsets.ISO_8859_1),
				nvp.getBytes(StandardCharsets.ISO_8859_1)[0]).construct();
		}
		throw new IllegalArgumentException("unknown parser: " + kind);
	}

	private static String required(Properties props, String key) {
		String value = props.getProperty(key);
		// An empty setting counts as missing.
		if (value == null || value.isEmpty())
			throw new IllegalArgumentException("missing property " + key);
		return value;
	}
}
