/*
 * Checked exception a change listener throws to refuse a proxy configuration; it carries only a
 * message.
 */
package com.dalvinia.net.http.proxy;

/** A proxy configuration that can't be used. */
public class InvalidProxyConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidProxyConfigurationException(String message) {
		super(message);
	}
}
