/*
 * Base of the replay validators: an Actor whose subclasses each implement validate on a request,
 * its response and the user state, returning null for a pass or the failure text.
 */
package com.dalvinia.net.http.validator;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;

/**
 * Decides whether a transaction's response is acceptable during a replay.
 */
public abstract class HttpValidator extends Actor {

	private static final long serialVersionUID = 1L;

	/**
	 * @return null when the response passes, else the reason it fails
	 */
	public abstract String validate(HttpRequest request, HttpResponse response, UserState state);
}
