/*
 * Models an HTTP request as a method string plus three child sources held in a fixed order (URL,
 * headers, body), and assembles them into request bytes. createRecorded builds one from a captured
 * request and trims the header block's final blank line, because assemble writes that line itself.
 * withPart and withReferences never modify an instance; they return a copy with a new part list.
 * getReferences exposes the parts by index and withReferences reads them back by the same index,
 * so the order of the three constants must match the list.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The sources a request is assembled from: the method, the URL (request target), the header block
 * ("Name: value" lines, each ending with CRLF) and the body. Fields of the request are regions of
 * these parts, and configuring a field replaces its region.
 */
public class RequestDataSource extends AbstractCompoundDataSource<Http> implements LabeledDataSource<Http> {
	/**
	 * Indexes into both _parts and PART_LABELS, and both rely on the order URL, HEADERS, BODY.
	 */
	public static final int URL = 0;
	public static final int HEADERS = 1;
	public static final int BODY = 2;

	/**
	 * The method is a plain string, not a source, so withReferences never replaces it and every
	 * copy keeps it.
	 */
	public RequestDataSource(DataSourceInitializer init, String method, DataSource url, DataSource headers, DataSource body) {
		super(init);
		_method = method;
		_parts = new ArrayList<DataSource>(3);
		_parts.add(url);
		_parts.add(headers);
		_parts.add(body);
	}

	/**
	 * The request as it was recorded, every part a constant authored by the recorder.
	 */
	public static RequestDataSource createRecorded(HttpRequest request) {
		DataSourceInitializer init = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded);
		HeaderSet set = request.getHeaders();
		byte[] headers = set == null || set.peekBytes() == null ? new byte[0] : set.peekBytes();
		// the block ends with the empty line, which assemble writes itself
		int length = headers.length;
		// Drops the last line end so the block keeps only the CRLF of its last header. For
		// example, "A: b\r\n\r\n" (8 bytes) matches the second case and is cut to "A: b\r\n",
		// while "A: b\n\n" loses one '\n'. A block that is just CRLF becomes empty.
		if (length >= 2 && headers[length - 1] == '\n' && headers[length - 2] == '\n')
			length--;
		else if (length >= 4 && headers[length - 1] == '\n' && headers[length - 2] == '\r' && headers[length - 3] == '\n')
			length -= 2;
		else if (length == 2 && headers[0] == '\r' && headers[1] == '\n')
			length = 0;
		// Arrays.copyOf always returns a new array, so the source never shares the array that
		// peekBytes returned.
		headers = java.util.Arrays.copyOf(headers, length);
		byte[] body = request.getContentBytes();
		if (body == null)
			body = new byte[0];
		// The URL is kept as its text in UTF-8 and wrapped in a UrlDataSource with no
		// replacements, so its fields can be replaced later.
		return new RequestDataSource(init, request.getRequestLine().getMethodString(),
			new UrlDataSource(init, new ByteArrayDataSource<Http>(init, String.valueOf(request.getRequestLine().getUrl()).getBytes(StandardCharsets.UTF_8))),
			new ByteArrayDataSource<Http>(init, headers),
			new ByteArrayDataSource<Http>(init, body));
	}

	public String getMethod() {
		return _method;
	}

	public DataSource getUrlSource() {
		return _parts.get(URL);
	}

	/**
	 * One of {@link #URL}, {@link #HEADERS}, {@link #BODY}.
	 */
	public DataSource getPart(int part) {
		return _parts.get(part);
	}

	/**
	 * The same request with one part replaced.
	 */
	public RequestDataSource withPart(int part, DataSource source) {
		// Copies the list so this request stays unchanged; withReferences turns a null source into
		// an empty part.
		List<DataSource> parts = new ArrayList<DataSource>(_parts);
		parts.set(part, source);
		return (RequestDataSource)withReferences(parts);
	}

	@Override
	public DataSourceList getReferences() {
		return new DataSourceList(_parts);
	}

	@Override
	public String getLabelForChild(DataSource child) {
		int index = _parts.indexOf(child);
		// indexOf compares with equals, so the label is the one for the first part equal to the
		// child; a child that is not a part gets null.
		return index < 0 ? null : PART_LABELS[index];
	}

	@Override
	protected AbstractCompoundDataSource<Http> withReferences(List<DataSource> references) {
		// copy() supplies the method and metadata, and only the part list is rebuilt. That list is
		// read by index from references, which must hold at least three entries.
		RequestDataSource copy = (RequestDataSource)copy();
		copy._parts = new ArrayList<DataSource>(_parts.size());
		for (int i = 0; i < _parts.size(); i++) {
			// a removed part becomes empty
			DataSource part = references.get(i);
			copy._parts.add(part != null ? part : new ByteArrayDataSource<Http>(getMetaData(), new byte[0]));
		}
		return copy;
	}

	/**
	 * The request line, headers, a blank line and the body.
	 */
	@Override
	public ByteBuffer assemble(DataSourceAssembler assembler) {
		// Example: method GET, URL /a, headers "Host: x\r\n" and body "b" give "GET /a
		// HTTP/1.1\r\nHost: x\r\n\r\nb". The version is always HTTP/1.1, and the added CRLF is the
		// blank line that ends the header block.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, (_method + " ").getBytes(StandardCharsets.US_ASCII));
		write(out, DataSourceAssembler.getValueAsByteArray(assembler, getUrlSource()));
		write(out, " HTTP/1.1\r\n".getBytes(StandardCharsets.US_ASCII));
		write(out, DataSourceAssembler.getValueAsByteArray(assembler, _parts.get(HEADERS)));
		write(out, "\r\n".getBytes(StandardCharsets.US_ASCII));
		write(out, DataSourceAssembler.getValueAsByteArray(assembler, _parts.get(BODY)));
		return ByteBuffer.wrap(out.toByteArray());
	}

	private static void write(ByteArrayOutputStream out, byte[] bytes) {
		out.write(bytes, 0, bytes.length);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RequestDataSource && Objects.equals(((RequestDataSource)o)._method, _method) && ((RequestDataSource)o)._parts.equals(_parts);
	}

	@Override
	public int hashCode() {
		// Leaves out the method, which equals does compare, so requests that are equal still hash
		// alike.
		return _parts.hashCode();
	}

	@Override
	public String toString() {
		return _method + " " + getUrlSource();
	}

	private static final String[] PART_LABELS = { "URL", "Headers", "Body" };
	private final String _method;
	/**
	 * Not final because withReferences sets a new list on the copy it returns.
	 */
	private List<DataSource> _parts;
	private static final long serialVersionUID = 1L;
}
