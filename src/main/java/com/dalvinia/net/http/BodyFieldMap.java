package com.dalvinia.net.http;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.dalvinia.net.http.parsing.CumulativeBodyField;
import com.dalvinia.net.http.parsing.Field;
import com.dalvinia.net.http.parsing.FileUploadField;
import com.dalvinia.net.http.parsing.FormField;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.net.http.parsing.PartField;

/**
 * The fields of a message body: form fields of a url-encoded body, parts of a multipart body, or
 * the whole content as one field otherwise.
 */
public class BodyFieldMap {

	/** The map of the message's content, or null when it has no content. */
	public static BodyFieldMap getMap(BaseMessage message) {
		byte[] content = message.getContentBytes();
		if (content == null || content.length == 0)
			return null;
		BodyFieldMap map = new BodyFieldMap();
		HeaderValueAttributesMap type = message.getHeaders().getHeaderValueMap(HeaderID.CONTENT_TYPE);
		String base = type == null ? "" : type.getBaseValue().toLowerCase();
		if (base.equals("application/x-www-form-urlencoded"))
			map.parseForm(content);
		else if (base.startsWith("multipart/") && type.getAttribute("boundary") != null)
			map.parseMultipart(content, type.getAttribute("boundary"));
		if (map._fields.isEmpty())
			map._fields.add(new CumulativeBodyField(content.length));
		return map;
	}

	private void parseForm(byte[] content) {
		int start = 0;
		while (start <= content.length) {
			int end = start;
			while (end < content.length && content[end] != '&')
				end++;
			if (end > start) {
				int eq = start;
				while (eq < end && content[eq] != '=')
					eq++;
				String name = new String(content, start, eq - start, StandardCharsets.ISO_8859_1);
				if (eq < end)
					_fields.add(new FormField(name, start, end - start, eq + 1, end - eq - 1));
				else
					_fields.add(new FormField(name, start, end - start, end, 0));
			}
			start = end + 1;
		}
	}

	private void parseMultipart(byte[] content, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(content, delim, 0);
		while (pos >= 0) {
			int part_start = pos + delim.length;
			if (part_start + 1 < content.length && content[part_start] == '-' && content[part_start + 1] == '-')
				break;
			part_start = skipLine(content, part_start);
			int next = indexOf(content, delim, part_start);
			if (next < 0)
				break;
			int part_end = next;
			if (part_end >= 2 && content[part_end - 2] == '\r' && content[part_end - 1] == '\n')
				part_end -= 2;
			else if (part_end >= 1 && content[part_end - 1] == '\n')
				part_end -= 1;
			addPart(content, part_start, Math.max(part_start, part_end));
			pos = next;
		}
	}

	private void addPart(byte[] content, int start, int end) {
		int value_start = start;
		String disposition = null;
		while (value_start < end) {
			int eol = value_start;
			while (eol < end && content[eol] != '\n')
				eol++;
			String line = new String(content, value_start, eol - value_start, StandardCharsets.ISO_8859_1).trim();
			value_start = Math.min(eol + 1, end);
			if (line.isEmpty())
				break;
			if (line.toLowerCase().startsWith("content-disposition:"))
				disposition = line.substring(line.indexOf(':') + 1);
		}
		HeaderValueAttributesMap attrs = new HeaderValueAttributesMap(disposition);
		String name = attrs.getAttribute("name");
		String filename = attrs.getAttribute("filename");
		if (filename != null)
			_fields.add(new FileUploadField(name, filename, start, end - start, value_start, end - value_start));
		else
			_fields.add(new PartField(name, start, end - start, value_start, end - value_start));
	}

	private static int skipLine(byte[] content, int pos) {
		while (pos < content.length && content[pos] != '\n')
			pos++;
		return Math.min(pos + 1, content.length);
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	public int getNumberFields() {
		return _fields.size();
	}

	public Field getFieldByIndex(int index) {
		return _fields.get(index);
	}

	/** The name of the field, or null for an unnamed one. */
	public String getFieldName(int index) {
		return _fields.get(index).getName();
	}

	private final List<Field> _fields = new ArrayList<Field>();
}
