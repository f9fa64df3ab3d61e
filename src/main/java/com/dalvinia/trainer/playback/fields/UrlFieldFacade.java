/*
 * Splits the bytes of a request URL into named components with the offsets of each part. HOSTPORT
 * comes from the URL when it holds "://", or else from the request's Host header. PATHQUERY holds
 * PATH, which starts after a leading '/', and QUERY, which is present only after a '?'. Every
 * component reads from the URL slot, except a HOSTPORT taken from the header slot.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.UrlEncoding;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

/**
 * The URL of a request: HOSTPORT (from the URL when it is absolute, else from the Host header) and PATHQUERY, which holds PATH (the
 * path segments) and QUERY (the query parameters, URL-encoded).
 */
public class UrlFieldFacade extends ComponentFieldFacade {
	UrlFieldFacade(FieldFacade parent, FieldSlot slot) {
		super(parent, "url", EnumSet.noneOf(FieldType.class), slot, 0, slot.getBase().length, null, "UTF-8");
		byte[] url = slot.getBase();
		int pathquery = 0;
		// The URL is treated as absolute only when it does not start with '/' and contains "://".
		// An empty URL is relative.
		int scheme = url.length > 0 && url[0] != '/' ? indexOf(url, "://".getBytes(), 0) : -1;
		if (scheme >= 0) {
			int host = scheme + 3;
			pathquery = host;
			while (pathquery < url.length && url[pathquery] != '/' && url[pathquery] != '?')
				pathquery++;
			addComponent("HOSTPORT", new BaseBinaryFieldFacade(this, "HOSTPORT", 0, EnumSet.of(FieldType.HostPort), slot, host, pathquery - host, null, "UTF-8"));
		} else if (parent instanceof HttpRequestFieldFacade)
			addHostHeader(((HttpRequestFieldFacade)parent).getTransaction());
		int query = pathquery;
		// The first '?' at or after the path start ends the path; without one, query equals the
		// length of the URL.
		while (query < url.length && url[query] != '?')
			query++;
		ComponentFieldFacade pq = new ComponentFieldFacade(this, "PATHQUERY", EnumSet.noneOf(FieldType.class), slot, pathquery, url.length - pathquery, null, "UTF-8");
		// The leading '/' is left out of PATH. In the example above, path_start is 11 and PATH is
		// "a/b" with length 14 - 11 = 3. An empty path keeps path_start equal to pathquery.
		int path_start = pathquery < query && url[pathquery] == '/' ? pathquery + 1 : pathquery;
		pq.addComponent("PATH", new ListFieldFacade(pq, "PATH", EnumSet.noneOf(FieldType.class), slot, path_start, query - path_start, ParserRegistry.PATH, null, "UTF-8"));
		// QUERY starts after the '?': "x=1" from 15, length 18 - 14 - 1 = 3. A URL ending in '?'
		// gets an empty QUERY, and a URL with no '?' gets no QUERY component.
		if (query < url.length)
			pq.addComponent("QUERY", new ListFieldFacade(pq, "QUERY", EnumSet.noneOf(FieldType.class), slot, query + 1, url.length - query - 1, ParserRegistry.QUERY, UrlEncoding.URL_ENCODING, "UTF-8"));
		addComponent("PATHQUERY", pq);
	}

	/**
	 * A relative URL is on the host its Host header names: HOSTPORT is that header's value.
	 */
	private void addHostHeader(HttpTransaction txn) {
		// Scans the header block line by line, split on '\n'. The first line whose name equals
		// "Host", ignoring case and surrounding spaces, gives HOSTPORT. With no such line, no
		// HOSTPORT is added.
		FieldSlot headers = new FieldSlot.RequestPart(txn, RequestDataSource.HEADERS);
		byte[] block = headers.getBase();
		int line = 0;
		while (line < block.length) {
			int end = line;
			while (end < block.length && block[end] != '\n')
				end++;
			// ISO-8859-1 maps each byte to one char, so a char index in the text equals a byte
			// offset within the line. That makes line + start a valid offset into the header
			// block.
			String text = new String(block, line, end - line, StandardCharsets.ISO_8859_1);
			int colon = text.indexOf(':');
			// colon > 0 skips lines that start with ':'.
			if (colon > 0 && text.substring(0, colon).trim().equalsIgnoreCase("Host")) {
				int start = colon + 1;
				while (start < text.length() && text.charAt(start) == ' ')
					start++;
				// trim drops a trailing '\r', so the HOSTPORT length covers only the value itself.
				String value = text.substring(start).trim();
				addComponent("HOSTPORT", new BaseBinaryFieldFacade(this, "HOSTPORT", 0, EnumSet.of(FieldType.HostPort), headers, line + start, value.length(), null, "UTF-8"));
				return;
			}
			line = end + 1;
		}
	}

	/**
	 * Plain forward search for the first full match starting at from. Returns -1 when find does
	 * not fit or never matches.
	 */
	private static int indexOf(byte[] data, byte[] find, int from) {
		outer:
		for (int i = from; i + find.length <= data.length; i++) {
			for (int j = 0; j < find.length; j++) {
				if (data[i + j] != find[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}
}
