/*
 * Stand-in for the account/licence portal, a sign-in and licence server that can't be had.
 * It always refuses: no sign-in, no entitlement, no seat, no activation.
 */
package com.peltanor.portal.common.webservice;

import java.io.IOException;
import java.net.URL;

public class JavaHttpTransport implements RequestTransport {

	private final URL _url;

	public JavaHttpTransport(URL url) {
		_url = url;
	}

	@Override
	public Response sendRequest(Request request) throws IOException {
		throw new IOException("The portal refuses every request: " + _url);
	}
}
