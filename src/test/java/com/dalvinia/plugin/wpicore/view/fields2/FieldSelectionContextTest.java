/*
 * Builds a FieldSelectionContext over the request fields of two plain GET transactions with empty
 * bodies, and checks that it reports the empty string as their required encoder name.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;

import java.util.List;

import org.junit.jupiter.api.Test;

class FieldSelectionContextTest
{
	private static FieldFacade request(String url)
	{
		// Each facade wraps a GET to the given URL with an empty 200 body. The false third
		// argument is the transaction's secure flag, so both requests are plain.
		return new HttpRequestFieldFacade(new HttpTransaction(HttpRequestFactory.createGET(url), HttpResponseFactory.createOkBody(new byte[0]), false));
	}

	@Test
	void fieldsWithoutEncodingAgreeOnNoEncoding()
	{
		FieldSelectionContext context = new FieldSelectionContext(List.of(request("http://shop.example/home"), request("http://shop.example/cart")));
		assertEquals("", context.getRequiredEncoderName());
	}
}
