/*
 * Checks HeaderSet and HttpUrl. Headers are found by ID whatever their case, with a start index to
 * find the next match, and removal leaves a block still ending in an empty line. URL parts keep
 * their percent-encoding, and a relative URL has no host or query.
 */
package com.dalvinia.net.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HttpMessageModelTest {

	@Test
	void headersAreFoundInTurnAndRemoved() {
		HeaderSet headers = new HeaderSet("Cookie: a=1\r\nHost: x\r\ncookie: b=2\r\n".getBytes(StandardCharsets.ISO_8859_1));
		int first = headers.findHeaderByID(HeaderID.COOKIE);
		// The second argument is the index of the previous match and the search continues after
		// it, so cookie at index 2 is found, then nothing (-1).
		int second = headers.findHeaderByID(HeaderID.COOKIE, first);
		assertEquals(0, first);
		assertEquals(2, second);
		assertEquals(-1, headers.findHeaderByID(HeaderID.COOKIE, second));
		assertEquals("b=2", headers.getHeaderValue(second));
		assertTrue(new String(headers.peekBytes(), StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n"));

		assertEquals(2, headers.removeHeaders(HeaderID.COOKIE));
		assertEquals(1, headers.getNumberHeaders());
		assertEquals("Host: x\r\n\r\n", headers.toString());
	}

	@Test
	void urlPartsKeepTheirEncoding() {
		HttpUrl url = new HttpUrl("https://user@host.example.com:8443/a/b%20c/?x=1&flag&y=%41");
		assertEquals("https", url.getProtocol());
		assertEquals("host.example.com", url.getHost());
		assertEquals("8443", url.getPort());
		assertEquals(3, url.getNumberPathSegments());
		assertEquals("b%20c", url.getPathSegment(1));
		// The path ends in a slash, so the segments are a, b%20c and an empty last one.
		assertEquals("", url.getLastPathSegment());
		assertEquals(3, url.getNumberQueryParameters());
		// flag has no '=', so it is a name without a value.
		assertFalse(url.isQueryParameterNameValuePair(1));
		assertEquals("%41", url.getQueryParameterValue(2));

		HttpUrl relative = new HttpUrl("/index.html");
		assertNull(relative.getHost());
		assertNull(relative.getQuery());
		assertEquals("index.html", relative.getLastPathSegment());
	}
}
