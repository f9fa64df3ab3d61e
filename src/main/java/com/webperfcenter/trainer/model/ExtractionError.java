/*
 * An error for an extractor that found no value in a response. It carries the request and
 * response, and the third argument of PlaybackError is left null.
 */
package com.webperfcenter.trainer.model;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;

/** An extractor found no value in a response. */
public class ExtractionError extends PlaybackError {

	private static final long serialVersionUID = 1L;

	public ExtractionError(String description, String long_description, HttpRequest request, HttpResponse response) {
		super(description, long_description, null, request, response);
	}
}
