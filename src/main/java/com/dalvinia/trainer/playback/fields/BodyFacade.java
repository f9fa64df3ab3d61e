/*
 * Splits a message body into child fields. A multipart/form-data body whose content type names a
 * boundary is cut here into form fields and file uploads, each a region of the body's own slot.
 * Every other body goes to the inherited parsing, using the parser the registry picks from content
 * type and raw bytes. When that parser is the form parser, children are URL-decoded. The helpers
 * work on raw bytes read as ISO-8859-1, so every offset is a byte offset into the slot.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.UrlEncoding;
import com.dalvinia.trainer.playback.fields.parsers.Parser;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The body of a message. It is split by its content type: form data into form fields, multipart
 * forms into form fields and file uploads, JSON into members; or by the parser the user chose.
 */
public class BodyFacade extends BaseBinaryFieldFacade {
	BodyFacade(FieldFacade parent, FieldSlot slot, String content_type, String charset, ParserRegistry parsers) {
		// The body always covers its whole slot from offset 0 and has no encoding of its own.
		super(parent, "body", 0, EnumSet.of(FieldType.MessageBody), slot, 0, slot.getBase().length, null, charset);
		_content_type = content_type;
		_parsers = parsers;
	}

	@Override
	public boolean respectsParserPreferences() {
		return true;
	}

	@Override
	Parser getDefaultParser() {
		return _parsers.getDefaultParser(_content_type, getRawValue());
	}

	@Override
	Transform getChildEncoding() {
		// Only form bodies give their children URL encoding; all others get none.
		return getDefaultParser() == ParserRegistry.FORM ? UrlEncoding.URL_ENCODING : null;
	}

	@Override
	public List<? extends FieldFacade> getChildren() {
		String boundary = boundary();
		// The multipart split applies only while the parser in use is the default one, so a parser
		// the user picks instead takes over.
		if (boundary != null && getParser() == getDefaultParser())
			return multipart(("--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
		return super.getChildren();
	}

	private String boundary() {
		// The content type is matched case-insensitively; a null type or any other type means no
		// boundary.
		if (_content_type == null || !_content_type.toLowerCase().contains("multipart/form-data"))
			return null;
		Matcher m = BOUNDARY.matcher(_content_type);
		// A quoted boundary is group 1, a bare one group 2: boundary="a b" gives a b, and
		// boundary=xyz; charset=utf-8 gives xyz.
		return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
	}

	/**
	 * The parts between the boundary lines: a part with a file name is a file upload, any other a
	 * form field.
	 */
	private List<FieldFacade> multipart(byte[] boundary) {
		byte[] body = getRawValue();
		List<FieldFacade> result = new ArrayList<FieldFacade>();
		int at = indexOf(body, boundary, 0);
		int index = 0;
		while (at >= 0) {
			// part_start is just past the end of the boundary's line, which also steps over a
			// closing "--" marker.
			int part_start = skipLine(body, at + boundary.length);
			int next = indexOf(body, boundary, part_start);
			// Stops when no boundary follows or the part would start past the body. For the last
			// part, the closing "--abc--" is found as next; on the following pass nothing follows,
			// which ends the loop.
			if (next < 0 || part_start >= body.length)
				break;
			int part_end = next;
			// The CRLF before a boundary belongs to the delimiter, not the content: for
			// "1\r\n--abc" the part ends just after '1'.
			if (part_end >= 2 && body[part_end - 2] == '\r' && body[part_end - 1] == '\n')
				part_end -= 2;
			int headers_end = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), part_start);
			// A part with no blank line ending its headers inside it is skipped and takes no
			// index.
			if (headers_end >= 0 && headers_end < part_end) {
				String headers = new String(body, part_start, headers_end - part_start, StandardCharsets.ISO_8859_1);
				int content = headers_end + 4;
				int[] name = quoted(headers, "name=\"");
				int[] filename = quoted(headers, "filename=\"");
				// Offsets passed to the children are absolute in the slot, because header-relative
				// positions from quoted are shifted by part_start. An upload without a name is
				// called "file", and a part with neither name nor filename is dropped.
				if (filename != null)
					result.add(new FileUploadFieldFacade(this, name == null ? "file" : headers.substring(name[0], name[0] + name[1]), index++, getSlot(),
						part_start, part_end - part_start, part_start + filename[0], filename[1], content, part_end - content, getCharset()));
				else if (name != null)
					result.add(new NameValueFieldFacade(this, index++, EnumSet.of(FieldType.NameValuePair, FieldType.FormField), getSlot(),
						part_start, part_end - part_start, part_start + name[0], name[1], content, part_end - content, null, getCharset()));
			}
			at = next;
		}
		return result;
	}

	private static int[] quoted(String headers, String prefix) {
		int start = headers.indexOf(prefix);
		// "name=" is also found inside "filename="
		while (start > 0 && prefix.startsWith("name") && Character.isLetter(headers.charAt(start - 1)))
			start = headers.indexOf(prefix, start + 1);
		if (start < 0)
			return null;
		start += prefix.length();
		int end = headers.indexOf('"', start);
		// Returns the quoted text's start and length relative to headers, or null when the closing
		// quote is missing: for name="x" it gives the offset of x and 1. A match at position 0 is
		// accepted, since no letter precedes it.
		return end < 0 ? null : new int[] { start, end - start };
	}

	private static int skipLine(byte[] data, int from) {
		while (from < data.length && data[from] != '\n')
			from++;
		// With no newline left, the result is data.length + 1, past the end, which multipart
		// treats as no further part.
		return from + 1;
	}

	private static int indexOf(byte[] data, byte[] find, int from) {
		outer:
		for (int i = Math.max(from, 0); i + find.length <= data.length; i++) {
			for (int j = 0; j < find.length; j++) {
				if (data[i + j] != find[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}

	private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE);
	private final String _content_type;
	private final ParserRegistry _parsers;
}
