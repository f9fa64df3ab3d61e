/*
 * Builds the read-only field tree of a message: the start line, the headers and the body each get
 * their own Fixed slot of recorded bytes. The body facade is also given the content type and
 * charset so it can pick its parser. A request facade instead uses the package constructor with
 * its own start line, and it must call setParts before its children are read, since getChildren
 * adds the headers and body as they stand then.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistryConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The fields of an HTTP message: its start line, its headers and its body. The fields of a message
 * built from a message object are read only.
 */
public class HttpMessageFieldFacade extends BaseFieldFacade {
	public HttpMessageFieldFacade(HttpMessage message) {
		// Uses the parser registry of a fresh default configuration.
		this(message, new ParserRegistryConfiguration().getParserRegistry());
	}

	public HttpMessageFieldFacade(HttpMessage message, ParserRegistry parsers) {
		super(null, "message", 0, EnumSet.noneOf(FieldType.class));
		// a message not (yet) received has no fields
		BaseMessage msg = (BaseMessage)message;
		// The start line is turned into ISO-8859-1 bytes, one byte per character, so offsets match
		// the text.
		FieldSlot start = fixed(msg == null ? new byte[0] : String.valueOf(msg.getStartLine()).getBytes(StandardCharsets.ISO_8859_1));
		_start_line = new BaseBinaryFieldFacade(this, "start", 0, EnumSet.noneOf(FieldType.class), start, 0, start.getBase().length, null, "ISO-8859-1");
		FieldSlot headers = fixed(msg == null ? new byte[0] : headerBlock(msg.getHeaders()));
		_headers = new HeaderSetFacade(this, headers, headers.getBase().length);
		byte[] content = msg == null ? null : msg.getContentBytes();
		FieldSlot body = fixed(content == null ? new byte[0] : content);
		// Null content becomes empty bytes; a null message leaves content type and charset null,
		// so the body finds no boundary.
		_body = new BodyFacade(this, body, msg == null ? null : msg.getContentType(), msg == null ? null : msg.getSpecifiedTextCharsetName(), parsers);
	}

	/**
	 * For a request facade, which builds its parts itself.
	 */
	HttpMessageFieldFacade(BaseBinaryFieldFacade start_line) {
		super(null, "request", 0, EnumSet.noneOf(FieldType.class));
		// Headers and body stay null here until setParts.
		_start_line = start_line;
	}

	void setParts(HeaderSetFacade headers, BodyFacade body) {
		_headers = headers;
		_body = body;
	}

	public HeaderSetFacade getHeaderSet() {
		return _headers;
	}

	public FieldFacade getStartLine() {
		return _start_line;
	}

	BodyFacade getBodyField() {
		return _body;
	}

	@Override
	public List<? extends FieldFacade> getChildren() {
		List<FieldFacade> result = new ArrayList<FieldFacade>();
		result.add(_start_line);
		result.add(_headers);
		result.add(_body);
		return result;
	}

	@Override
	public String getDisplayValue() {
		return _start_line.getDisplayValue();
	}

	static FieldSlot fixed(byte[] bytes) {
		// Each slot is a byte-array source created in a new context marked Recorded.
		return new FieldSlot.Fixed(new ByteArrayDataSource<Object>(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), bytes));
	}

	/**
	 * The header lines without the empty line that ends them.
	 */
	static byte[] headerBlock(HeaderSet headers) {
		StringBuilder block = new StringBuilder();
		// A null header set gives an empty block; each header becomes "Name: value\r\n" in index
		// order, which HEADER_LINES splits back at the colon and the space.
		for (int i = 0; headers != null && i < headers.getNumberHeaders(); i++)
			block.append(headers.getHeaderName(i)).append(": ").append(headers.getHeaderValue(i)).append("\r\n");
		return block.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private final BaseBinaryFieldFacade _start_line;
	private HeaderSetFacade _headers;
	private BodyFacade _body;
}
