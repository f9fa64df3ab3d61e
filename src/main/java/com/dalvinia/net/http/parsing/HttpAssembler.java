/*
 * Parses a start line, a header block and a body from raw bytes, taken either from a buffer that
 * grows with append or from a finished array. getMessage parses the whole buffer again on every
 * call and yields null until the blank line that ends the headers has arrived. The static parsers
 * treat the data as complete, so everything after the start line is headers when no blank line is
 * found. A chunked body is joined into plain bytes before the message is built.
 */
package com.dalvinia.net.http.parsing;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.StatusLine;

/**
 * Builds a request or response from raw bytes as they arrive. The message is known once the
 * header block is complete; the body grows with the data. A chunked body is de-chunked.
 */
public class HttpAssembler<M extends BaseMessage> {

	public static HttpAssembler<HttpRequest> forRequest() {
		return new HttpAssembler<HttpRequest>(true);
	}

	public static HttpAssembler<HttpResponse> forResponse() {
		return new HttpAssembler<HttpResponse>(false);
	}

	protected HttpAssembler(boolean request) {
		_request = request;
	}

	public synchronized void append(byte[] data, int offset, int length) {
		_data.write(data, offset, length);
	}

	/** The message assembled from the data so far, or null while its headers are incomplete. */
	@SuppressWarnings("unchecked")
	public synchronized M getMessage() {
		try {
			// Any parse failure, not only incomplete headers, gives null here, and the exception
			// is dropped.
			return (M)parse(_data.toByteArray(), _request, false);
		} catch (ParsingException e) {
			return null;
		}
	}

	public static HttpRequest parseRequest(byte[] data) throws ParsingException {
		return (HttpRequest)parse(data, true, true);
	}

	public static HttpResponse parseResponse(byte[] data) throws ParsingException {
		return (HttpResponse)parse(data, false, true);
	}

	private static BaseMessage parse(byte[] data, boolean request, boolean complete) throws ParsingException {
		int pos = 0;
		// leading empty lines are allowed before the start line
		while (pos < data.length && (data[pos] == '\r' || data[pos] == '\n'))
			pos++;
		int eol = indexOf(data, pos, (byte)'\n');
		if (eol < 0)
			throw new ParsingException("no start line");
		String line = new String(data, pos, eol - pos, StandardCharsets.ISO_8859_1).trim();
		if (line.isEmpty())
			throw new ParsingException("no start line");
		// For "GET / HTTP/1.1\r\nHost: a\r\n\r\nbody" the start line ends at 15 and the headers
		// run from 16 to 27. The header block includes the blank line, and the body is the four
		// bytes from 27.
		int headers_start = eol + 1;
		int headers_end = findHeaderEnd(data, headers_start);
		if (headers_end < 0) {
			if (!complete)
				throw new ParsingException("incomplete headers");
			// Only complete data gets here: every remaining byte is headers and the body is empty.
			headers_end = data.length;
		}
		byte[] block = new byte[headers_end - headers_start];
		System.arraycopy(data, headers_start, block, 0, block.length);
		HeaderSet headers = new HeaderSet(block);
		byte[] body = new byte[data.length - headers_end];
		System.arraycopy(data, headers_end, body, 0, body.length);
		String transfer = headers.getHeaderValueByID(HeaderID.TRANSFER_ENCODING);
		// The test is a lowercase substring match, so any Transfer-Encoding value that contains
		// "chunked" is de-chunked.
		if (transfer != null && transfer.toLowerCase().contains("chunked"))
			body = dechunk(body);
		// A request with no body gets a null body, while a response always gets one, even when it
		// is empty.
		MessageBody msgbody = body.length == 0 && request ? null : new MessageBody(body);
		if (request) {
			// Only the number of space-separated parts is checked here; RequestLine gets the whole
			// line.
			String[] parts = line.split(" ");
			if (parts.length < 2)
				throw new ParsingException("not a request line: " + line);
			return new HttpRequest(new RequestLine(line), headers, msgbody);
		}
		if (!line.startsWith("HTTP/"))
			throw new ParsingException("not a status line: " + line);
		StatusLine status = new StatusLine(line);
		if (status.getStatusCode() < 0)
			throw new ParsingException("no status code: " + line);
		return new HttpResponse(status, headers, msgbody);
	}

	/** Offset just after the empty line that ends the headers, or -1. */
	private static int findHeaderEnd(byte[] data, int start) {
		int pos = start;
		while (pos < data.length) {
			// Each pass starts at the start of a line. A bare "\n" or a "\r\n" there is the blank
			// line; otherwise the pass moves to the next line. A line with no newline yet means
			// the end is not found.
			if (data[pos] == '\n')
				return pos + 1;
			if (data[pos] == '\r' && pos + 1 < data.length && data[pos + 1] == '\n')
				return pos + 2;
			int eol = indexOf(data, pos, (byte)'\n');
			if (eol < 0)
				return -1;
			pos = eol + 1;
		}
		return -1;
	}

	private static int indexOf(byte[] data, int from, byte b) {
		for (int i = from; i < data.length; i++)
			if (data[i] == b)
				return i;
		return -1;
	}

	/** Joins the chunks; stops at the last chunk or at the end of the data. */
	static byte[] dechunk(byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		while (pos < body.length) {
			int eol = indexOf(body, pos, (byte)'\n');
			if (eol < 0)
				break;
			// Trimming drops the "\r" before the "\n", and anything after ";", a chunk extension,
			// is ignored.
			String size = new String(body, pos, eol - pos, StandardCharsets.ISO_8859_1).trim();
			int semi = size.indexOf(';');
			if (semi >= 0)
				size = size.substring(0, semi);
			int length;
			try {
				length = Integer.parseInt(size.trim(), 16);
			} catch (NumberFormatException e) {
				break;
			}
			// A zero size ends the body, so any trailers after it are dropped. For
			// "3\r\nabc\r\n0\r\n\r\n" the result is "abc".
			if (length == 0)
				break;
			int start = eol + 1;
			// Data cut short is kept as far as it goes, so "5\r\nab" gives "ab".
			int n = Math.min(length, body.length - start);
			out.write(body, start, n);
			pos = start + n;
			// Skips the line break after the chunk data so that the next pass starts at the size
			// line.
			while (pos < body.length && (body[pos] == '\r' || body[pos] == '\n'))
				pos++;
		}
		return out.toByteArray();
	}

	private final boolean _request;
	private final ByteArrayOutputStream _data = new ByteArrayOutputStream();
}
