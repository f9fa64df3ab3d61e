package com.webperfcenter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class URLCodingTest {
	@Test
	void decodesEscapesAndPlus() {
		assertEquals("a b/é", URLDecoder.decodeSequence("a+b%2F%C3%A9").toString());
		assertThrows(IllegalArgumentException.class, () -> URLDecoder.decodeSequence("100%"));
		assertThrows(IllegalArgumentException.class, () -> URLDecoder.decodeSequence("%zz"));
	}

	@Test
	void encodingIsRequiredOnlyForCharactersThePartCannotHold() {
		assertFalse(URLEncoder.PATH_SEGMENT_ENCODER.encodingRequiredForContent("a-b_c%20d".getBytes()));
		assertTrue(URLEncoder.PATH_SEGMENT_ENCODER.encodingRequiredForContent("a b".getBytes()));
		assertTrue(URLEncoder.PATH_SEGMENT_ENCODER.encodingRequiredForContent("a/b".getBytes()));
		assertTrue(URLEncoder.URI_QUERY_PARAMETER_COMPONENT.encodingRequiredForContent("a&b".getBytes()));
		assertTrue(URLEncoder.URI_QUERY_PARAMETER_COMPONENT.encodingRequiredForContent("50%".getBytes()));
	}
}
