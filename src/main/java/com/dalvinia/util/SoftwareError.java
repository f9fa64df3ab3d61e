package com.dalvinia.util;

/**
 * An error caused by a fault of the program itself, rather than by the system under test.
 */
public class SoftwareError extends com.webperfcenter.util.Error {
	private static final long serialVersionUID = 1L;

	public SoftwareError(String description, Throwable exception) {
		super(description, null, exception);
	}
}
