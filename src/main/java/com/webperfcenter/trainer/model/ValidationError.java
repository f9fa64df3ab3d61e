/*
 * Playback error for a response a transaction's validator rejected, carrying the request and
 * response that failed.
 */
package com.webperfcenter.trainer.model;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;

/** A response failed a validator of its transaction (content, size, status). */
public class ValidationError extends PlaybackError {

	private static final long serialVersionUID = 1L;

	public ValidationError(String description, String long_description, HttpRequest request, HttpResponse response) {
		// The third argument of the parent constructor is always null here, while the
		// descriptions, request and response pass through.
		super(description, long_description, null, request, response);
	}
}
