/*
 * Holds the request method names used in request lines as string constants.
 */
package com.dalvinia.net.http;

/** Request method names, as they appear in a request line. */
public class HttpRequestMethod {

	public static final String GET = "GET";
	public static final String POST = "POST";
	public static final String CONNECT = "CONNECT";
}
