package com.dalvinia.net.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.filter.RemoveHeaderFilter;
import com.dalvinia.net.http.parsing.FileUploadField;
import com.dalvinia.net.http.parsing.FormField;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.http.validator.FreeformStatusValidator;

class HttpMessageModelTest {

	private static HttpRequest request(String text) throws Exception {
		return HttpAssembler.parseRequest(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	void headersAreFoundInTurnAndRemoved() {
		HeaderSet headers = new HeaderSet("Cookie: a=1\r\nHost: x\r\ncookie: b=2\r\n".getBytes(StandardCharsets.ISO_8859_1));
		int first = headers.findHeaderByID(HeaderID.COOKIE);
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
		assertEquals("", url.getLastPathSegment());
		assertEquals(3, url.getNumberQueryParameters());
		assertFalse(url.isQueryParameterNameValuePair(1));
		assertEquals("%41", url.getQueryParameterValue(2));

		HttpUrl relative = new HttpUrl("/index.html");
		assertNull(relative.getHost());
		assertNull(relative.getQuery());
		assertEquals("index.html", relative.getLastPathSegment());
	}

	@Test
	void bodyFieldsOfFormsAndMultipartBodies() throws Exception {
		HttpRequest form = request("POST / HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\n\r\na=1&b=%20&c");
		BodyFieldMap map = BodyFieldMap.getMap(form);
		assertEquals(3, map.getNumberFields());
		assertTrue(map.getFieldByIndex(1) instanceof FormField);
		assertEquals("b", map.getFieldName(1));
		assertEquals(6, map.getFieldByIndex(1).getFieldValueStart());
		assertEquals(3, map.getFieldByIndex(1).getFieldValueLength());

		HttpRequest multipart = request("POST / HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=XX\r\n\r\n"
			+ "--XX\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nHello\r\n"
			+ "--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\nabc\r\n--XX--\r\n");
		byte[] content = multipart.getContentBytes();
		map = BodyFieldMap.getMap(multipart);
		assertEquals(2, map.getNumberFields());
		assertEquals("title", map.getFieldName(0));
		assertEquals("Hello", new String(content, map.getFieldByIndex(0).getFieldValueStart(), map.getFieldByIndex(0).getFieldValueLength(), StandardCharsets.ISO_8859_1));
		assertTrue(map.getFieldByIndex(1) instanceof FileUploadField);
	}

	@Test
	void transactionSurvivesSerializationAndCloneGetsNewId() throws Exception {
		HttpTransaction txn = new HttpTransaction(request("GET /a HTTP/1.1\r\nHost: h\r\nAccept-Encoding: gzip\r\n\r\n"),
			HttpResponseFactory.createOkBody("hi".getBytes(StandardCharsets.ISO_8859_1)), true);
		txn.setTitle("Home");
		txn.getValidators().addActor(new FreeformStatusValidator(java.util.Collections.singleton(200)));
		txn.getFilters().addFilter(new RemoveHeaderFilter(HeaderID.ACCEPT_ENCODING, 50));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(txn);
		}
		HttpTransaction read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (HttpTransaction)in.readObject();
		}
		assertEquals(txn.getTransactionId(), read.getTransactionId());
		assertEquals("Home", read.getTitle());
		assertTrue(read.isSecure());
		assertEquals(1, read.getValidators().size());
		assertEquals(-1, read.getFilters().apply(read.getRequest()).getHeaders().findHeaderByID(HeaderID.ACCEPT_ENCODING));

		HttpTransaction copy = HttpTransactionFactory.cloneTransaction(txn);
		assertNotEquals(txn.getTransactionId(), copy.getTransactionId());
		assertEquals("https://h/a", copy.getRequest().getFullURL(copy.isSecure()));
	}
}
