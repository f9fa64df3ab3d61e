/*
 * Checks the body parsers. JSON splits into top-level members, XML into the child elements of its
 * root, and user-defined name/value, delimited-list and regex parsers split as configured. Each
 * parsed field gives offsets and lengths into the input bytes, which the text helper turns back
 * into substrings. Properties rules name a parser by kind, and missing or unknown settings are
 * refused.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ParserTest {
	/**
	 * Offsets are byte offsets, and they match character offsets here only because each test
	 * string is ASCII encoded as ISO-8859-1.
	 */
	private static String text(String value, int offset, int length) {
		return value.substring(offset, offset + length);
	}

	@Test
	void jsonObjectIsSplitIntoMembers() {
		// Commas and braces inside strings, a nested object and an escaped quote must not end a
		// member early, so the object has exactly three members.
		String json = "{ \"a\" : 1, \"b\": {\"c\": [1, \"x,}\"]}, \"d\":\"q\\\"r\" }";
		List<Parser.ParsedField> fields = ParserRegistry.JSON.parse(json.getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(3, fields.size());
		assertEquals("b", text(json, fields.get(1)._name_offset, fields.get(1)._name_length));
		assertEquals("{\"c\": [1, \"x,}\"]}", text(json, fields.get(1)._value_offset, fields.get(1)._value_length));
		// A string value's range includes its quotes and keeps its escape as written.
		assertEquals("\"q\\\"r\"", text(json, fields.get(2)._value_offset, fields.get(2)._value_length));
		// A member with no colon after its name is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> ParserRegistry.JSON.parse("{\"a\" 1}".getBytes(StandardCharsets.ISO_8859_1)));
	}

	@Test
	void xmlDocumentIsSplitIntoTheElementsOfItsRoot() {
		// The prolog, the comment, a '>' inside an attribute, a nested element of the same name
		// and a CDATA section holding "</d>" must not upset the element count.
		String xml = "<?xml version=\"1.0\"?><!-- c --><r a=\"x>y\"><b><b>1</b></b><c/><d>t<![CDATA[</d>]]></d></r>";
		List<Parser.ParsedField> fields = ParserRegistry.XML.parse(xml.getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(3, fields.size());
		// An element's value range is its content between the start and end tags, here the inner b
		// element as a whole.
		assertEquals("<b>1</b>", text(xml, fields.get(0)._value_offset, fields.get(0)._value_length));
		assertEquals("c", text(xml, fields.get(1)._name_offset, fields.get(1)._name_length));
		assertEquals("t<![CDATA[</d>]]>", text(xml, fields.get(2)._value_offset, fields.get(2)._value_length));
		// The fragment parser takes top-level elements without a root, so "<b>1</b>" gives one
		// field.
		assertEquals(1, ParserRegistry.XML_FRAGMENT.parse("<b>1</b>".getBytes(StandardCharsets.ISO_8859_1)).size());
		// End tags that do not match their start tags are refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> ParserRegistry.XML.parse("<r><b></r>".getBytes(StandardCharsets.ISO_8859_1)));
	}

	@Test
	void userDefinedParsersSplitAsConfigured() {
		String nvp = "a:1;b;c:";
		// With ';' between pairs and ':' between name and value, "a:1;b;c:" gives three pairs.
		List<Parser.ParsedField> pairs = new UserDefinedNvpParserConfiguration(new byte[] { ';' }, (byte)':').construct().parse(nvp.getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(3, pairs.size());
		assertEquals("b", text(nvp, pairs.get(1)._name_offset, pairs.get(1)._name_length));
		// A pair with no separator gets an empty value, and so does a pair whose separator has
		// nothing after it.
		assertEquals(0, pairs.get(1)._value_length);
		assertEquals(0, pairs.get(2)._value_length);

		String list = "x, y";
		List<Parser.ParsedField> items = new UserDefinedDelimitedListParserConfiguration(",").construct().parse(list.getBytes(StandardCharsets.ISO_8859_1));
		// Items keep the space after the delimiter, so the second item is " y".
		assertEquals(" y", text(list, items.get(1)._offset, items.get(1)._length));

		String regex = "k1=v1 k2=v2";
		// Group 1 gives the name and group 2 the value of each match.
		List<Parser.ParsedField> found = new UserDefinedRegexParserConfiguration("(\\w+)=(\\w*)").construct().parse(regex.getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("v2", text(regex, found.get(1)._value_offset, found.get(1)._value_length));
	}

	@Test
	void ruleNamesItsParser() {
		Properties props = new Properties();
		// A rule with no parser key names no parser and yields null.
		assertNull(ParserRegistryConfiguration.loadParser(props));
		props.setProperty("parser", "json");
		assertSame(ParserRegistry.JSON, ParserRegistryConfiguration.loadParser(props));
		props.setProperty("parser", "list");
		// A list parser needs parser.delimiter, so naming it without one is refused.
		assertThrows(IllegalArgumentException.class, () -> ParserRegistryConfiguration.loadParser(props));
		props.setProperty("parser.delimiter", "|");
		assertEquals("|", ((UserDefinedDelimitedListParserConfiguration)ParserRegistryConfiguration.loadParser(props).getConfiguration()).getDelimiter());
		props.setProperty("parser", "yaml");
		// A parser kind that is not known is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> ParserRegistryConfiguration.loadParser(props));
	}
}
