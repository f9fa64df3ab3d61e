/*
 * An error for a refused load test that builds its localized description from the refused host and
 * keeps that host for callers.
 */
package com.webperfcenter.trainer.model;

import com.webperfcenter.util.Error;
import com.webperfcenter.util.TextFactory;

/** The server refused a load test (the site does not allow testing from this engine). */
public class ServerTestAccessDeniedError extends Error {

	private static final long serialVersionUID = 1L;

	public ServerTestAccessDeniedError(String host, Throwable cause) {
		// The long description is null; only the short text names the host.
		super(TextFactory.getText("ServerTestAccessDeniedError.description", host), null, cause);
		_host = host;
	}

	public String getHost() {
		return _host;
	}

	private final String _host;
}
