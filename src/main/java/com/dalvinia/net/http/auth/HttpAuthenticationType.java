/*
 * Pairs each party that can demand credentials with the status code of its challenge, the response
 * header naming the schemes it accepts, and the request header a retried request carries the
 * credentials in.
 */
package com.dalvinia.net.http.auth;

import com.dalvinia.net.http.HeaderID;

/** Who asks for the credentials: the server (401) or a proxy (407). */
public enum HttpAuthenticationType {

	SERVER(401, HeaderID.WWW_AUTHENTICATE, HeaderID.AUTHORIZATION),
	PROXY(407, HeaderID.PROXY_AUTHENTICATE, HeaderID.PROXY_AUTHORIZATION);

	HttpAuthenticationType(int status, HeaderID challenge, HeaderID credentials) {
		_status = status;
		_challenge = challenge;
		_credentials = credentials;
	}

	/** The status code of the challenge. */
	public int getStatusCode() {
		return _status;
	}

	/** The response header that names the schemes asked for. */
	public HeaderID getChallengeHeader() {
		return _challenge;
	}

	/** The request header that carries the credentials. */
	public HeaderID getCredentialsHeader() {
		return _credentials;
	}

	/**
	 * Set once per constant by the constructor and never changed.
	 */
	private final int _status;
	private final HeaderID _challenge;
	private final HeaderID _credentials;
}
