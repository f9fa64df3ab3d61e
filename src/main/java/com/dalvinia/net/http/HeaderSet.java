/*
 * Keeps an HTTP header block as one byte array plus four parallel lists of offsets and lengths,
 * one entry per header, which setBytes fills by scanning the bytes. Reads slice names and values
 * out of the array as ISO-8859-1 strings. Every edit turns the headers into name/value pairs,
 * changes that list, then writes and parses a fresh block, so the offset lists always describe the
 * current array.
 */
package com.dalvinia.net.http;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;

/**
 * The header block of an HTTP message, held as its raw bytes ("Name: value" lines, each ending in
 * CRLF, then the empty line). Header indexes follow the order of the lines.
 */
public class HeaderSet implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public HeaderSet() {
		this(CRLF_BYTES);
	}

	/** Parses a header block; the final empty line may be missing. */
	public HeaderSet(byte[] bytes) {
		setBytes(bytes);
	}

	/**
	 * Lines end at LF, and one CR before it is dropped. A line with no colon gives a header whose
	 * name is the whole line and whose value is empty. Names are kept as written, and values lose
	 * leading and trailing spaces and tabs. Example: for "Host: a.com" followed by CRLF twice, the
	 * name is at 0 with length 4 and the value at 6 with length 5, then the empty line at 13 ends
	 * the scan with pos 15.
	 */
	private void setBytes(byte[] bytes) {
		_name_start.clear();
		_name_length.clear();
		_value_start.clear();
		_value_length.clear();
		int pos = 0;
		int end = bytes.length;
		boolean terminated = false;
		while (pos < end) {
			int eol = pos;
			while (eol < end && bytes[eol] != '\n')
				eol++;
			int line_end = (eol > pos && bytes[eol - 1] == '\r') ? eol - 1 : eol;
			if (line_end == pos) {
				pos = Math.min(eol + 1, end);
				terminated = true;
				break;
			}
			int colon = pos;
			while (colon < line_end && bytes[colon] != ':')
				colon++;
			int vstart = Math.min(colon + 1, line_end);
			while (vstart < line_end && (bytes[vstart] == ' ' || bytes[vstart] == '\t'))
				vstart++;
			int vend = line_end;
			while (vend > vstart && (bytes[vend - 1] == ' ' || bytes[vend - 1] == '\t'))
				vend--;
			_name_start.add(pos);
			_name_length.add(colon - pos);
			_value_start.add(vstart);
			_value_length.add(vend - vstart);
			pos = Math.min(eol + 1, end);
		}
		if (terminated) {
			// Only bytes up to the end of the empty line are kept, so anything after it, such as a
			// body passed along, is dropped.
			_bytes = java.util.Arrays.copyOf(bytes, pos);
		} else {
			// no empty line at the end: add it, so the block can be written out as it is
			boolean open_line = end > 0 && bytes[end - 1] != '\n';
			// An open last line needs CRLF to close it and CRLF for the empty line, 4 bytes in
			// all; otherwise 2 are added. Empty input becomes just CRLF.
			byte[] full = java.util.Arrays.copyOf(bytes, end + (open_line ? 4 : 2));
			int p = end;
			if (open_line) {
				full[p++] = '\r';
				full[p++] = '\n';
			}
			full[p++] = '\r';
			full[p] = '\n';
			_bytes = full;
		}
	}

	/**
	 * Returns the internal array, not a copy. Offsets from getHeaderValueStart index into it, and
	 * any edit replaces it with a new array.
	 */
	public byte[] peekBytes() {
		return _bytes;
	}

	/** Length of the whole block, the final empty line included. */
	public int getLength() {
		return _bytes.length;
	}

	public int getNumberHeaders() {
		return _name_start.size();
	}

	public String getHeaderName(int index) {
		return new String(_bytes, _name_start.get(index), _name_length.get(index), StandardCharsets.ISO_8859_1);
	}

	public String getHeaderValue(int index) {
		return new String(_bytes, _value_start.get(index), _value_length.get(index), StandardCharsets.ISO_8859_1);
	}

	public int getHeaderValueStart(int index) {
		return _value_start.get(index);
	}

	public int getHeaderValueLength(int index) {
		return _value_length.get(index);
	}

	/** Index of the first header with this ID, or -1. */
	public int findHeaderByID(HeaderID id) {
		return findHeaderByID(id, -1);
	}

	/** Index of the first header with this ID after index <var>after</var>, or -1. */
	public int findHeaderByID(HeaderID id, int after) {
		// A linear scan that builds each name as a string; pass the last index found to step
		// through repeated headers such as Set-Cookie.
		for (int i = after + 1; i < getNumberHeaders(); i++)
			if (id.matches(getHeaderName(i)))
				return i;
		return -1;
	}

	/** Value of the first header with this ID, or null. */
	public String getHeaderValueByID(HeaderID id) {
		int index = findHeaderByID(id);
		return index < 0 ? null : getHeaderValue(index);
	}

	/** The parsed value of the first header with this ID, or null when there is none. */
	public HeaderValueAttributesMap getHeaderValueMap(HeaderID id) {
		int index = findHeaderByID(id);
		return index < 0 ? null : getHeaderValueMap(index);
	}

	public HeaderValueAttributesMap getHeaderValueMap(int index) {
		return new HeaderValueAttributesMap(getHeaderValue(index));
	}

	/** Bytes of the Host header's value, or null. */
	public byte[] getHostBytes() {
		int index = findHeaderByID(HeaderID.HOST);
		if (index < 0)
			return null;
		// Copies the value bytes so the caller doesn't hold a slice of the block.
		byte[] host = new byte[getHeaderValueLength(index)];
		System.arraycopy(_bytes, getHeaderValueStart(index), host, 0, host.length);
		return host;
	}

	public void addHeader(String name, String value) {
		List<String[]> headers = toList();
		headers.add(new String[] { name, value });
		rebuild(headers);
	}

	/** Replaces the value of the first header with this ID, or adds the header. */
	public void setHeaderValue(HeaderID id, String value) {
		List<String[]> headers = toList();
		// The index found in the parsed block lines up with the list because toList keeps header
		// order.
		int index = findHeaderByID(id);
		if (index < 0)
			headers.add(new String[] { id.getName(), value });
		else
			headers.get(index)[1] = value;
		rebuild(headers);
	}

	/** Removes every header with this ID; returns how many were removed. */
	public int removeHeaders(HeaderID id) {
		List<String[]> headers = toList();
		int removed = 0;
		// Walks backwards so removing an entry doesn't shift the ones not yet checked. With
		// nothing removed the bytes stay exactly as they were.
		for (int i = headers.size() - 1; i >= 0; i--)
			if (id.matches(headers.get(i)[0])) {
				headers.remove(i);
				removed++;
			}
		if (removed > 0)
			rebuild(headers);
		return removed;
	}

	private List<String[]> toList() {
		List<String[]> list = new ArrayList<String[]>();
		for (int i = 0; i < getNumberHeaders(); i++)
			list.add(new String[] { getHeaderName(i), getHeaderValue(i) });
		return list;
	}

	private void rebuild(List<String[]> headers) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String[] h : headers) {
			// Every header is rewritten as name, colon, one space, value and CRLF, so the spacing
			// and bare-LF endings of untouched lines are normalized. Characters outside ISO-8859-1
			// become '?'.
			byte[] line = (h[0] + ": " + h[1] + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
			out.write(line, 0, line.length);
		}
		out.write(CRLF_BYTES, 0, 2);
		setBytes(out.toByteArray());
	}

	@Override
	public String toString() {
		return new String(_bytes, StandardCharsets.ISO_8859_1);
	}

	private static final byte[] CRLF_BYTES = { '\r', '\n' };

	private byte[] _bytes;
	private final ArrayList<Integer> _name_start = new ArrayList<Integer>();
	private final ArrayList<Integer> _name_length = new ArrayList<Integer>();
	private final ArrayList<Integer> _value_start = new ArrayList<Integer>();
	private final ArrayList<Integer> _value_length = new ArrayList<Integer>();
}
