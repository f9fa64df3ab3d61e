/*
 * Parses a request start line into method, URL and version, filling in "/" and HTTP/1.1 when the
 * line stops early; e.g. "GET" gives method GET, URL "/" and version HTTP/1.1.
 */
package com.dalvinia.net.http;

/**
 * "METHOD url HTTP/x.y".
 */
public class RequestLine extends StartLine {

	private static final long serialVersionUID = 1L;

	public RequestLine(String line) {
		super(line);
		String[] parts = tokens();
		_method = parts[0];
		_url = new HttpUrl(parts.length > 1 ? parts[1] : "/");
		_version = parts.length > 2 ? parts[2] : "HTTP/1.1";
	}

	public RequestLine(String method, String url, String version) {
		// Joins the three parts with single spaces and parses the result again, so the stored
		// bytes and the fields come from the same text.
		this(method + " " + url + " " + version);
	}

	public String getMethod() {
		return _method;
	}

	public String getMethodString() {
		return _method;
	}

	public HttpUrl getUrl() {
		return _url;
	}

	public String getVersion() {
		return _version;
	}

	private final String _method;
	private final HttpUrl _url;
	private final String _version;
}
