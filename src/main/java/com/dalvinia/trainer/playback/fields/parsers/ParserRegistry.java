/*
 * Holds the shared built-in parser instances and picks one for a value. getDefaultParser serves a
 * whole message body: it checks the content type first, then sniffs the first and last
 * non-whitespace bytes. getValueParser serves a single field value by sniffing alone.
 * userSelectableParsers builds the menu offered to the user, and findBuiltIn searches that menu by
 * name to restore a stored choice.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.FieldType;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The parsers that split field values, chosen by content or by the user.
 */
public class ParserRegistry {
	public ParserRegistry() {
	}

	/**
	 * The parsers the user can choose for a field: the built-in ones and one of each user-defined
	 * kind with its default settings.
	 */
	public static Set<Parser> userSelectableParsers() {
		// A LinkedHashSet keeps the menu order and drops parsers that are equal by their equals().
		Set<Parser> result = new LinkedHashSet<Parser>();
		result.add(FORM);
		result.add(JSON);
		result.add(XML);
		// Default settings: pairs split at ';' and names at '=', list items at ',', and regex
		// fields as word=word with the name and value in groups 1 and 2.
		result.add(new UserDefinedNvpParserConfiguration(new byte[] { ';' }, (byte)'=').construct());
		result.add(new UserDefinedDelimitedListParserConfiguration(",").construct());
		result.add(new UserDefinedRegexParserConfiguration("(\\w+)=(\\w*)").construct());
		return result;
	}

	/**
	 * The parser for a message body of the given content type, or for a value that looks like
	 * JSON or XML; null when the value is not split.
	 */
	public Parser getDefaultParser(String content_type, byte[] value) {
		// A null content type is treated as empty, which leaves the decision to the sniffing
		// tests.
		String type = content_type == null ? "" : content_type.toLowerCase();
		// Order matters. A form content type wins even for a body that looks like JSON, and a JSON
		// type or a JSON-looking body is chosen before an XML type is checked: for "text/plain"
		// with the body "[1]", the result is JSON.
		if (type.contains("x-www-form-urlencoded"))
			return FORM;
		if (type.contains("json") || looksLikeJson(value))
			return JSON;
		if (type.contains("xml") || looksLikeXml(value))
			return XML;
		return null;
	}

	/**
	 * The parser for the value of a field found in a message: JSON or an XML fragment when the
	 * value looks like one, else null.
	 */
	public static Parser getValueParser(byte[] value) {
		// A field value is never taken as form data, and XML inside a value is treated as an
		// element's content, so the fragment parser is used.
		if (looksLikeJson(value))
			return JSON;
		if (looksLikeXml(value))
			return XML_FRAGMENT;
		return null;
	}

	private static boolean looksLikeXml(byte[] value) {
		int i = 0;
		// Leading and trailing space, tab, CR and LF are ignored. The test i < j then needs at
		// least two other bytes, so an empty value or a lone "<" is not XML, while "<>" is.
		while (i < value.length && (value[i] == ' ' || value[i] == '\r' || value[i] == '\n' || value[i] == '\t'))
			i++;
		int j = value.length - 1;
		while (j > i && (value[j] == ' ' || value[j] == '\r' || value[j] == '\n' || value[j] == '\t'))
			j--;
		return i < j && value[i] == '<' && value[j] == '>';
	}

	static boolean looksLikeJson(byte[] value) {
		int i = 0;
		while (i < value.length && (value[i] == ' ' || value[i] == '\r' || value[i] == '\n' || value[i] == '\t'))
			i++;
		int j = value.length - 1;
		while (j > i && (value[j] == ' ' || value[j] == '\r' || value[j] == '\n' || value[j] == '\t'))
			j--;
		// Same trimming as looksLikeXml: "{}" and "[ ]" pass, "{" does not.
		return i < j && ((value[i] == '{' && value[j] == '}') || (value[i] == '[' && value[j] == ']'));
	}

	/**
	 * The parser with the given name among the built-in ones, or null.
	 */
	public static Parser findBuiltIn(String name) {
		// The menu is rebuilt on each call, and only parsers without a configuration count. It
		// holds only FORM, JSON and XML, so "Query", "Path" and the fragment parser are never
		// found, and "XML" gives the document parser.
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
	/**
	 * The one shared instance of JsonParser, whose parse() keeps its position in instance fields.
	 */
	public static final Parser JSON = new JsonParser();
	/** An XML document: the children of its root element. */
	public static final Parser XML = new XmlParser(true);
	/** The content of an XML element: its elements. */
	public static final Parser XML_FRAGMENT = new XmlParser(false);
}
