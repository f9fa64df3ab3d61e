/*
 * Called once per transaction as the testcase is walked. It rebuilds a request without its
 * credentials headers and puts it back into the transaction; requests without such headers are
 * left untouched.
 */
package com.dalvinia.net.http.auth;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.trainer.model.TestCaseEnumerationAdapter;

/**
 * Takes the recorded credentials (Authorization and Proxy-Authorization headers) out of each
 * request of a testcase, so that a replay sends those of the testcase's identity instead.
 */
public class AuthenticationApplicator extends TestCaseEnumerationAdapter {

	@Override
	public void transaction(HttpTransaction txn, int number) {
		HttpRequest request = txn.getRequest();
		if (request == null)
			return;
		// Created only when a credentials header is found, from the original header bytes, so the
		// header of each type is removed from the same new set.
		HeaderSet headers = null;
		for (HttpAuthenticationType type : HttpAuthenticationType.values()) {
			if (request.getHeaders().findHeaderByID(type.getCredentialsHeader()) < 0)
				continue;
			if (headers == null)
				headers = new HeaderSet(request.getHeaders().peekBytes());
			headers.removeHeaders(type.getCredentialsHeader());
		}
		if (headers != null)
			txn.setRequest(new HttpRequest(request.getRequestLine(), headers, request.getBody()));
	}
}
