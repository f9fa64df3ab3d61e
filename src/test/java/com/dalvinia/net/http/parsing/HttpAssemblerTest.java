/*
 * Builds HTTP messages from raw bytes, either whole or appended piece by piece, and checks what
 * the parsed request and response report. One test writes a request file and a response file and
 * reads them back as a transaction. One test frames a gzip body in two chunks and checks that the
 * chunk framing is removed while the content stays encoded until asked for. The last test checks
 * that wrong or incomplete input gives an exception or no message.
 */
package com.dalvinia.net.http.parsing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionFactory;

class HttpAssemblerTest {

	/**
	 * ISO-8859-1 maps each char below 256 to exactly one byte, so header text and binary body
	 * bytes survive the round trip unchanged.
	 */
	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	void importsATransactionFromRawFiles(@TempDir Path dir) throws Exception {
		File request = dir.resolve("req.txt").toFile();
		File response = dir.resolve("res.txt").toFile();
		Files.write(request.toPath(), bytes("POST /login?next=%2Fhome HTTP/1.1\r\nHost: shop.example.com\r\n"
			+ "Content-Type: application/x-www-form-urlencoded\r\n\r\nuser=alice&password=secret"));
		Files.write(response.toPath(), bytes("HTTP/1.1 302 Found\r\nLocation: /home\r\n\r\n"));

		HttpTransaction txn = HttpTransactionFactory.buildTransactionFromFiles(request, response);

		assertEquals("POST", txn.getRequest().getRequestLine().getMethod());
		// The full URL joins the Host header with the request-target, and the boolean picks http
		// or https; the percent-escape in the query is kept as it was.
		assertEquals("http://shop.example.com/login?next=%2Fhome", txn.getRequest().getFullURL(false));
		assertEquals("https://shop.example.com/login?next=%2Fhome", txn.getRequest().getFullURL(true));
		// The body is everything after the blank line that ends the headers.
		assertEquals("user=alice&password=secret", new String(txn.getRequest().getBody().peekBytes(), StandardCharsets.ISO_8859_1));
		assertEquals(302, txn.getResponse().getStatusLine().getStatusCode());
		assertEquals("/home", txn.getResponse().getHeaders().getHeaderValueByID(com.dalvinia.net.http.HeaderID.LOCATION));
	}

	@Test
	void chunkedBodyIsJoinedAndGzipContentDecoded() throws Exception {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
			gz.write(bytes("<html>hello</html>"));
		}
		byte[] gzip = zipped.toByteArray();
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		raw.write(bytes("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Encoding: gzip\r\n"
			+ "Content-Type: text/html; charset=UTF-8\r\n\r\n"));
		// The 5-byte first chunk is announced as hex "5"; the second size is the rest of the gzip
		// data in hex, and a zero-size chunk followed by an empty line ends the body.
		raw.write(bytes(Integer.toHexString(5) + "\r\n"));
		raw.write(gzip, 0, 5);
		raw.write(bytes("\r\n" + Integer.toHexString(gzip.length - 5) + "\r\n"));
		raw.write(gzip, 5, gzip.length - 5);
		raw.write(bytes("\r\n0\r\n\r\n"));

		HttpResponse response = HttpAssembler.parseResponse(raw.toByteArray());

		// The body holds the joined chunk data, still gzip-encoded, with no size lines or CRLFs
		// left in it.
		assertArrayEquals(gzip, response.getBody().peekBytes());
		assertEquals("<html>hello</html>", new String(response.getContentBytes(), StandardCharsets.UTF_8));
		// The charset parameter is split off the Content-Type, so the content type alone reads
		// without it.
		assertEquals("UTF-8", response.getSpecifiedTextCharsetName());
		assertEquals("text/html", response.getContentType());
	}

	@Test
	void rejectsWhatIsNotAMessage() {
		// A request line where a status line is expected is refused, and so is empty input.
		assertThrows(ParsingException.class, () -> HttpAssembler.parseResponse(bytes("GET / HTTP/1.1\r\n\r\n")));
		assertThrows(ParsingException.class, () -> HttpAssembler.parseRequest(bytes("")));
		HttpAssembler<HttpResponse> incomplete = HttpAssembler.forResponse();
		// The 36 bytes are the status line (17) and the Content-Length line (19); no empty line
		// ends the headers and no body bytes follow, so no message is ready yet.
		incomplete.append(bytes("HTTP/1.1 200 OK\r\nContent-Length: 3\r\n"), 0, 36);
		assertNull(incomplete.getMessage());
	}
}
