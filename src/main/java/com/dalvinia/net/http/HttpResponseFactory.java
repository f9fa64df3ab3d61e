/*
 * Builds complete responses that the program sends itself, with a Content-Length that matches the
 * body it attaches.
 */
package com.dalvinia.net.http;

public class HttpResponseFactory {

	/** A 200 response with the given body, as text/html. */
	public static HttpResponse createOkBody(byte[] body) {
		HeaderSet headers = new HeaderSet();
		headers.addHeader(HeaderID.CONTENT_TYPE.getName(), "text/html");
		// Content-Length comes from the array length, so a null body throws NullPointerException
		// here.
		headers.addHeader(HeaderID.CONTENT_LENGTH.getName(), Integer.toString(body.length));
		return new HttpResponse(new StatusLine(200, "OK"), headers, new MessageBody(body));
	}

	/** A 302 response sending the client to the URL; the version names the server. */
	public static HttpResponse createRedirect(String location, String server_version) {
		// Each addHeader rewrites the block, so headers come out in the order they are added, with
		// Server included only when a version is given.
		HeaderSet headers = new HeaderSet();
		headers.addHeader(HeaderID.LOCATION.getName(), location);
		if (server_version != null)
			headers.addHeader("Server", server_version);
		headers.addHeader(HeaderID.CONTENT_LENGTH.getName(), "0");
		headers.addHeader("Cache-Control", "no-cache");
		return new HttpResponse(new StatusLine(302, "Found"), headers, new MessageBody(new byte[0]));
	}
}
