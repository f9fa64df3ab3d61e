/*
 * Pairs a request line with the header block and body held by BaseMessage, and derives host and
 * URL forms from the line's URL, falling back to the Host header.
 */
package com.dalvinia.net.http;

import com.dalvinia.net.http.parsing.HostHeaderParser;

public class HttpRequest extends BaseMessage {

	private static final long serialVersionUID = 1L;

	public HttpRequest(RequestLine line, HeaderSet headers, MessageBody body) {
		super(headers, body);
		_line = line;
	}

	@Override
	public StartLine getStartLine() {
		return _line;
	}

	public RequestLine getRequestLine() {
		return _line;
	}

	public void setRequestLine(RequestLine line) {
		_line = line;
	}

	/** "host[:port]" from the URL, else from the Host header; null when neither names one. */
	public String getHostPort() {
		// A host in the URL wins over the Host header, so an absolute URL is reported as it was
		// sent even when the header names another host.
		String hostport = _line.getUrl().getHostPort();
		return hostport != null ? hostport : getHeaders().getHeaderValueByID(HeaderID.HOST);
	}

	/** The absolute URL; a relative one is completed from the Host header. Null without a host. */
	public String getFullURL(boolean secure) {
		return _line.getUrl().toFullURL(secure, getHostPort());
	}

	/** "host/path?query", or only the path and query when no host is known. */
	public String getHostPathQuery() {
		String host = getHostPort();
		String pathquery = _line.getUrl().getPathQuery();
		// Example: host a.com:8080 and path-query /x?y give a.com:8080/x?y.
		return host == null ? pathquery : host + pathquery;
	}

	/** The host name the request was recorded for, without port, or null. */
	public String getRecordedHostname() {
		String hostport = getHostPort();
		return hostport == null ? null : HostHeaderParser.getHost(hostport);
	}

	private RequestLine _line;
}
