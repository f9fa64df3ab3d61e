/*
 * Wraps a recorded response in the message field tree for read-only access, and exposes its body
 * as a single field.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.HttpResponse;

/**
 * The fields of a response, read only.
 */
public class HttpResponseFieldFacade extends HttpMessageFieldFacade {
	public HttpResponseFieldFacade(HttpResponse response) {
		super(response);
	}

	/**
	 * The content of the response as one field.
	 */
	public BodyFacade getContentPseudoField() {
		return getBodyField();
	}
}
