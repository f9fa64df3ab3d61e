/*
 * Builds a bare GET request for a URL, adding a Host header only when the URL is absolute; the
 * body is null.
 */
package com.dalvinia.net.http;

public class HttpRequestFactory {

	/** A GET of the absolute URL, with its Host header. */
	public static HttpRequest createGET(String url) {
		HttpUrl parsed = new HttpUrl(url);
		HeaderSet headers = new HeaderSet();
		if (parsed.getHostPort() != null)
			headers.addHeader(HeaderID.HOST.getName(), parsed.getHostPort());
		return new HttpRequest(new RequestLine("GET", url, "HTTP/1.1"), headers, null);
	}
}
