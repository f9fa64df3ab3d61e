package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.FieldType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The parsers that split field values: the built-in ones, chosen by content, and those the
 * detection rules configure.
 */
public class ParserRegistry {
	public ParserRegistry(List<Parser> configured) {
		_configured = new ArrayList<Parser>(configured);
	}

	/**
	 * The parsers the user can choose for a field: the built-in ones and one of each user-defined
	 * kind with its default settings.
	 */
	public static Set<Parser> userSelectableParsers() {
		Set<Parser> result = new LinkedHashSet<Parser>();
		result.add(FORM);
		result.add(JSON);
		result.add(new UserDefinedNvpParserConfiguration(new byte[] { ';' }, (byte)'=').construct());
		result.add(new UserDefinedDelimitedListParserConfiguration(",").construct());
		result.add(new UserDefinedRegexParserConfiguration("(\\w+)=(\\w*)").construct());
		return result;
	}

	/**
	 * The parsers configured by the detection rules.
	 */
	public List<Parser> getConfiguredParsers() {
		return Collections.unmodifiableList(_configured);
	}

	/**
	 * The parser for a message body of the given content type, or for a value that looks like
	 * JSON; null when the value is not split.
	 */
	public Parser getDefaultParser(String content_type, byte[] value) {
		String type = content_type == null ? "" : content_type.toLowerCase();
		if (type.contains("x-www-form-urlencoded"))
			return FORM;
		if (type.contains("json") || looksLikeJson(value))
			return JSON;
		return null;
	}

	private static boolean looksLikeJson(byte[] value) {
		int i = 0;
		while (i < value.length && (value[i] == ' ' || value[i] == '\r' || value[i] == '\n' || value[i] == '\t'))
			i++;
		int j = value.length - 1;
		while (j > i && (value[j] == ' ' || value[j] == '\r' || value[j] == '\n' || value[j] == '\t'))
			j--;
		return i < j && ((value[i] == '{' && value[j] == '}') || (value[i] == '[' && value[j] == ']'));
	}

	/**
	 * The parser with the given name among the built-in ones, or null.
	 */
	public static Parser findBuiltIn(String name) {
		for (Parser p : userSelectableParsers()) {
			if (p.getConfiguration() == null && p.getName().equals(name))
				return p;
		}
		return null;
	}

	/** application/x-www-form-urlencoded data, and query strings. */
	public static final Parser FORM = new DelimitedParser("Form", new byte[] { '&' }, '=', FieldType.FormField, null);
	/** Query strings: as form data, with the query parameter type. */
	public static final Parser QUERY = new DelimitedParser("Query", new byte[] { '&' }, '=', FieldType.QueryParameter, null);
	/** URL paths: the segments between slashes. */
	public static final Parser PATH = new DelimitedParser("Path", new byte[] { '/' }, -1, FieldType.UrlPathSegment, null);
	public static final Parser JSON = new JsonParser();

	private final List<Parser> _configured;
}
