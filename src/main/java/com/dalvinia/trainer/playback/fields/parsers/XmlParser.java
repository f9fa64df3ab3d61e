/*
 * Walks raw XML bytes with index searches instead of a full XML parser. elements() collects the
 * top-level elements of a range: tagEnd() finds where a start tag ends, closeTag() finds its
 * matching end tag, and skipMarkup() passes over comments, CDATA, declarations and processing
 * instructions. Document mode takes the one root element and lists its children, while fragment
 * mode lists the top-level elements directly. Each field's value is the raw bytes between the
 * start and end tags, nested markup included, and malformed input raises IllegalArgumentException.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.FieldType;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits XML into its elements, each a name-value field: the tag name and the element's content.
 * A document is split into the children of its root element; a fragment (the content of an
 * element) into its top-level elements.
 */
class XmlParser implements Parser {
	XmlParser(boolean document) {
		_document = document;
	}

	@Override
	public String getName() {
		return "XML";
	}

	@Override
	public ParserConfiguration getConfiguration() {
		return null;
	}

	@Override
	public FieldType getFieldType() {
		return FieldType.XML;
	}

	@Override
	public List<ParsedField> parse(byte[] value) {
		// For "<a><b>1</b><c/></a>" in document mode, the outer pass finds a; the second pass over
		// its content gives b with the value "1" and c with an empty value.
		List<ParsedField> elements = elements(value, 0, value.length);
		if (_document) {
			// Declarations, comments and text around the root are skipped, so only elements count
			// toward the one required.
			if (elements.size() != 1)
				throw new IllegalArgumentException("an XML document has one root element");
			ParsedField root = elements.get(0);
			return elements(value, root._value_offset, root._value_offset + root._value_length);
		}
		return elements;
	}

	/**
	 * The elements from start to end that are not inside another; text between them is skipped.
	 */
	private static List<ParsedField> elements(byte[] value, int start, int end) {
		List<ParsedField> result = new ArrayList<ParsedField>();
		int pos = start;
		while (pos < end) {
			int open = indexOf(value, '<', pos, end);
			// Text after the last element is ignored.
			if (open < 0)
				break;
			// Markup that is not an element is passed over whole, CDATA included, so a '<' inside
			// it starts no element.
			if (open + 1 < end && (value[open + 1] == '?' || value[open + 1] == '!')) {
				pos = skipMarkup(value, open, end);
				continue;
			}
			// An end tag with no start tag in this range is malformed.
			if (open + 1 < end && value[open + 1] == '/')
				throw new IllegalArgumentException("unexpected end tag at " + open);
			int name_start = open + 1;
			int name_end = name_start;
			// The name stops at whitespace, '>' or '/', so "<b x='1'>" and "<c/>" give "b" and
			// "c".
			while (name_end < end && !isSpace(value[name_end]) && value[name_end] != '>' && value[name_end] != '/')
				name_end++;
			int tag_end = tagEnd(value, name_end, end);
			// A self-closing tag has no content: its value is empty and placed at the '>'.
			if (value[tag_end - 1] == '/' && value[tag_end] == '>') {
				result.add(new ParsedField(open, tag_end + 1 - open, name_start, name_end - name_start, tag_end, 0));
				pos = tag_end + 1;
				continue;
			}
			int content = tag_end + 1;
			// The name is passed as a region of the same array, so no copy of it is made.
			int close = closeTag(value, content, end, value, name_start, name_end - name_start);
			int close_end = indexOf(value, '>', close, end);
			if (close_end < 0)
				throw new IllegalArgumentException("unterminated end tag at " + close);
			// The value is the raw content between the tags, nested elements included, so it can
			// be parsed again as a fragment.
			result.add(new ParsedField(open, close_end + 1 - open, name_start, name_end - name_start, content, close - content));
			pos = close_end + 1;
		}
		return result;
	}

	/**
	 * The '&gt;' that ends the tag, quoted attribute values skipped.
	 */
	private static int tagEnd(byte[] value, int from, int end) {
		// 0 means outside a quoted attribute value; inside one, a '>' does not end the tag.
		byte quote = 0;
		for (int i = from; i < end; i++) {
			if (quote != 0) {
				if (value[i] == quote)
					quote = 0;
			} else if (value[i] == '"' || value[i] == '\'') {
				quote = value[i];
			} else if (value[i] == '>') {
				return i;
			}
		}
		throw new IllegalArgumentException("unterminated tag at " + from);
	}

	/**
	 * The offset of the end tag that closes the element, nested elements of the same name counted.
	 */
	private static int closeTag(byte[] value, int from, int end, byte[] name_bytes, int name_offset, int name_length) {
		// The element being closed counts as already open.
		int depth = 1;
		int pos = from;
		while (pos < end) {
			int open = indexOf(value, '<', pos, end);
			if (open < 0)
				break;
			if (open + 1 < end && (value[open + 1] == '?' || value[open + 1] == '!')) {
				pos = skipMarkup(value, open, end);
				continue;
			}
			boolean closing = open + 1 < end && value[open + 1] == '/';
			int name_start = closing ? open + 2 : open + 1;
			int tag_end = tagEnd(value, name_start, end);
			// Tags with other names do not change the depth. Their ends are still found with
			// tagEnd, so quotes inside them are skipped.
			if (matches(value, name_start, tag_end, name_bytes, name_offset, name_length)) {
				// For "<a><a></a></a>", the inner start tag raises the depth to 2, the first end
				// tag lowers it to 1, and the second end tag's offset is returned.
				if (closing && --depth == 0)
					return open;
				// A self-closing start tag with the same name opens nothing.
				if (!closing && value[tag_end - 1] != '/')
					depth++;
			}
			pos = tag_end + 1;
		}
		// The input ran out before the depth fell to 0.
		throw new IllegalArgumentException("element not closed at " + from);
	}

	private static boolean matches(byte[] value, int start, int tag_end, byte[] name, int offset, int length) {
		// A tag shorter than the name cannot match.
		if (start + length > tag_end)
			return false;
		for (int i = 0; i < length; i++) {
			if (value[start + i] != name[offset + i])
				return false;
		}
		int after = start + length;
		// The name must end here, so when looking for "a" the tag "<ab>" is not counted.
		return after == tag_end || isSpace(value[after]) || value[after] == '/';
	}

	/**
	 * Skips a comment, a CDATA section, a declaration or a processing instruction.
	 */
	private static int skipMarkup(byte[] value, int open, int end) {
		// Comments end at "-->", CDATA at "]]>", processing instructions and the XML declaration
		// at "?>", and any other "<!" construct at the first '>'.
		String terminator = startsWith(value, open, "<!--") ? "-->" : startsWith(value, open, "<![CDATA[") ? "]]>" : value[open + 1] == '?' ? "?>" : ">";
		// The search starts after the two opening bytes and stops once the terminator would no
		// longer fit in the range.
		for (int i = open + 2; i + terminator.length() <= end; i++) {
			if (startsWith(value, i, terminator))
				return i + terminator.length();
		}
		throw new IllegalArgumentException("unterminated markup at " + open);
	}

	private static boolean startsWith(byte[] value, int at, String prefix) {
		if (at + prefix.length() > value.length)
			return false;
		for (int i = 0; i < prefix.length(); i++) {
			// Bytes are compared with chars by numeric value, which matches for the ASCII prefixes
			// used here.
			if (value[at + i] != prefix.charAt(i))
				return false;
		}
		return true;
	}

	private static int indexOf(byte[] value, char c, int from, int end) {
		for (int i = from; i < end; i++) {
			if (value[i] == c)
				return i;
		}
		return -1;
	}

	private static boolean isSpace(byte b) {
		return b == ' ' || b == '\t' || b == '\r' || b == '\n';
	}

	@Override
	public boolean equals(Object o) {
		// The two modes are different parsers even though both are named "XML".
		return o instanceof XmlParser && ((XmlParser)o)._document == _document;
	}

	@Override
	public int hashCode() {
		return _document ? 1 : 0;
	}

	@Override
	public String toString() {
		return getName();
	}

	private final boolean _document;
}
