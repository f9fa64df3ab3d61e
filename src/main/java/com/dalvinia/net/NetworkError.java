package com.dalvinia.net;

/**
 * An error of the network layer (connecting, sending, receiving), carrying the exception that
 * caused it.
 */
public class NetworkError extends com.webperfcenter.util.Error {

	private static final long serialVersionUID = 1L;

	public NetworkError(String description, Throwable exception) {
		super(description, exception == null ? null : exception.getMessage(), exception);
	}
}
