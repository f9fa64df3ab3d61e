/*
 * Checks that field facades built over a recorded HttpTransaction change the bytes the transaction
 * would send. When a form field gets a user value, the value is encoded into the body, the change
 * is kept when the transaction is serialized and read back, and giving the field its recorded
 * source again brings back the recorded request. A second test checks that a relative URL is shown
 * on the host named by the Host header.
 */
package com.dalvinia.trainer.playback.fields;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HttpRequestFieldFacadeTest {
	/**
	 * The recorded request has a query string and a url-encoded form body, so the body facade
	 * splits the body into user and pw pairs.
	 */
	private static final String RECORDED = "POST /login?x=1 HTTP/1.1\r\nHost: h\r\nContent-Type: application/x-www-form-urlencoded\r\n\r\nuser=bob&pw=a%21";

	private static String sent(HttpTransaction txn) {
		return DataSourceAssembler.getValueAsString(new DataSourceAssembler(null), txn.getRequestDataSource());
	}

	@Test
	void configuredFormFieldChangesTheRequestSent() throws Exception {
		// The transaction has no response, and its request source starts as the recorded bytes,
		// which the next assertion checks before any field is changed.
		HttpTransaction txn = new HttpTransaction(HttpAssembler.parseRequest(RECORDED.getBytes(StandardCharsets.ISO_8859_1)), null, false);
		assertEquals(RECORDED, sent(txn));

		HttpRequestFieldFacade request = new HttpRequestFieldFacade(txn);
		NameValueFieldFacade user = (NameValueFieldFacade)request.getBody().getChildren().get(0);
		assertEquals("a!", ((NameValueFieldFacade)request.getBody().getChildren().get(1)).getNaturalValue().getDisplayValue());
		// The raw value "al ice&é" is form-encoded into the body: the space becomes '+', '&'
		// becomes %26, and é becomes its two UTF-8 bytes, as the next assertion spells out.
		user.getNaturalValue().setSource(new FixedValueSource<Object>(DataSourceInitializer.createUserInitiatedContext(), "al ice&é"), false,
			DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
		assertEquals(RECORDED.replace("user=bob", "user=al+ice%26%C3%A9"), sent(txn));
		// The changed value can be traced back to the facade of its request and is still reachable
		// from it.
		assertEquals(request, FieldFacades.getRequest(user.getNaturalValue()));
		assertEquals(true, FieldFacades.isReachable(user.getNaturalValue()));

		// the configured request is saved with its transaction and read back
		java.io.ByteArrayOutputStream saved = new java.io.ByteArrayOutputStream();
		// Serializing the whole transaction shows that the configured request source is written
		// with it, not kept only in the facades.
		try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(saved)) {
			out.writeObject(txn);
		}
		HttpTransaction read;
		try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(saved.toByteArray()))) {
			read = (HttpTransaction)in.readObject();
		}
		assertEquals(sent(txn), sent(read));
		assertEquals(txn.getRequestDataSource(), read.getRequestDataSource());

		// given its recorded value again, the field is sent as recorded
		user.getNaturalValue().setSource(user.getNaturalValue().getRecordedSource(), false, DataSourceReplacementConflictHandler.REPLACE_ALL);
		assertEquals(RECORDED, sent(txn));
	}

	@Test
	void aRelativeUrlIsOnTheHostOfTheHostHeader() throws Exception {
		// The request line holds only a path, so the host and port must come from the Host header.
		HttpTransaction txn = new HttpTransaction(HttpAssembler.parseRequest("GET /login.html HTTP/1.1\r\nHost: 127.0.0.1:18100\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)), null, false);
		UrlFieldFacade url = new HttpRequestFieldFacade(txn).getUrl();
		StringBuilder shown = new StringBuilder("http://");
		// Joining the string values of the URL's children gives host, port and path, so the
		// children already hold the ':' between host and port.
		for (FieldFacade field : url.getChildren())
			shown.append(field.getStringValue());
		assertEquals("http://127.0.0.1:18100/login.html", shown.toString());
	}
}
