/*
 * Tests extractors that copy response data into UserState variables. One kind takes the n-th
 * delimited match; another stores each element of a JSON array under a numbered name, with a
 * count. HttpExtractorList decides which extractors stay active once later ones write the same
 * variable. Missing source data throws ExtractorSourceNotFoundException.
 */
package com.dalvinia.net.http.extractor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.UserState;

class ExtractorTest {

	private static HttpResponse response(String body) {
		return HttpResponseFactory.createOkBody(body.getBytes(StandardCharsets.UTF_8));
	}

	private static String value(UserState state, String name) {
		byte[] bytes = state.getVariable(name);
		// Variables are stored as bytes; null means the variable was never set.
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	@Test
	void delimitedExtractorTakesTheGivenOccurrence() throws Exception {
		// Occurrence 2 of the text between name=" and the next quote: from name="a" name="b" it
		// takes b.
		StringDelimitedExtractor extractor = new StringDelimitedExtractor("name=\"", "\"", 2, "token", null, HttpMessageFilters.CONTENT);
		UserState state = new UserState();
		extractor.extractData(null, response("name=\"a\" name=\"b\""), state, null);
		assertEquals("b", value(state, "token"));

		StringDelimitedExtractor unterminated = new StringDelimitedExtractor("x=", ";", 1, "v", null, HttpMessageFilters.CONTENT);
		// The start x= is found but the end ; never is, which counts as the source not being
		// found.
		assertThrows(ExtractorSourceNotFoundException.class, () -> unterminated.extractData(null, response("x=1"), new UserState(), null));
		assertNull(state.getVariable("v"));
	}

	@Test
	void jsonCollectorNumbersTheArrayElements() throws Exception {
		JsonArrayCollectorExtractor extractor = new JsonArrayCollectorExtractor("id", "data.items", "id", HttpMessageFilters.CONTENT);
		UserState state = new UserState();
		extractor.extractData(null, response("{\"data\":{\"items\":[{\"id\":\"a\\u0062\"},{\"id\":7},{\"other\":1},{\"id\":{\"x\":[1,true]}}]}}"), state, null);
		assertEquals("3", value(state, "id_count"));
		assertEquals("ab", value(state, "id_0"));
		assertEquals("7", value(state, "id_1"));
		assertEquals("{\"x\":[1,true]}", value(state, "id_2"));

		// Both a body missing the items array and a body that is not JSON throw.
		assertThrows(ExtractorSourceNotFoundException.class, () -> extractor.extractData(null, response("{\"data\":{}}"), new UserState(), null));
		assertThrows(ExtractorSourceNotFoundException.class, () -> extractor.extractData(null, response("<html>"), new UserState(), null));
	}

	@Test
	void anExtractorOverwrittenByLaterOnesIsInactive() {
		HttpExtractorList list = new HttpExtractorList();
		StringDelimitedExtractor early = new StringDelimitedExtractor("a", "b", 1, "v", null, null);
		StringDelimitedExtractor other = new StringDelimitedExtractor("a", "b", 1, "w", null, null);
		StringDelimitedExtractor late = new StringDelimitedExtractor("c", "d", 1, "v", null, null);
		list.addExtractor(early);
		list.addExtractor(other);
		assertTrue(list.isExtractorActive(early));
		// late writes v just as early does, so early stops being active; other writes w and stays
		// active.
		list.addExtractor(late);
		assertFalse(list.isExtractorActive(early));
		assertTrue(list.isExtractorActive(other));
		assertTrue(list.isExtractorActive(late));
		// An extractor that was never added to the list is not active.
		assertFalse(list.isExtractorActive(new CookieConstantExtractor("c", "v")));
		assertEquals(Collections.singletonList("v"), late.getUserVariableNames());
	}
}
