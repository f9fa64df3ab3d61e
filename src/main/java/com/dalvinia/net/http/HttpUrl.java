/*
 * Splits a request-line URL once, in the constructor, into scheme, authority, host, port, path,
 * query, path segments and query parameters, keeping every part as written. The getters only read
 * these fields. Equality and hashing use the full original text, fragment included, so two
 * spellings of the same address are different URLs.
 */
package com.dalvinia.net.http;

import java.util.ArrayList;
import java.util.List;

/**
 * A URL as it appears in a request line: absolute ("http://host:port/a/b?x=1") or relative to
 * its host ("/a/b?x=1"). The parts are kept as written, with their percent-encoding.
 */
public class HttpUrl implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public HttpUrl(String url) {
		if (url == null)
			throw new IllegalArgumentException("null URL");
		_text = url;
		String rest = url;
		// The fragment is cut off before the scheme check, so a '#' part can't affect host, path
		// or query; _text still keeps it.
		int fragment = rest.indexOf('#');
		if (fragment >= 0)
			rest = rest.substring(0, fragment);
		int scheme = rest.indexOf("://");
		if (scheme > 0 && rest.substring(0, scheme).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
			_protocol = rest.substring(0, scheme);
			rest = rest.substring(scheme + 3);
			int end = 0;
			while (end < rest.length() && "/?".indexOf(rest.charAt(end)) < 0)
				end++;
			// _host_port keeps any user info, so getHostPort can return user@host:port; only host
			// and port drop it.
			_host_port = rest.substring(0, end);
			rest = rest.substring(end);
			int at = _host_port.lastIndexOf('@');
			String hostport = at >= 0 ? _host_port.substring(at + 1) : _host_port;
			int colon = hostport.lastIndexOf(':');
			// Only a colon after any ']' separates a port, so [::1]:80 gives host [::1] and port
			// 80, while [::1] alone has no port.
			if (colon >= 0 && hostport.indexOf(']') < colon) {
				_host = hostport.substring(0, colon);
				_port = hostport.substring(colon + 1);
			} else {
				_host = hostport;
				_port = null;
			}
			if (_host.isEmpty())
				throw new IllegalArgumentException("URL has no host: " + url);
		} else {
			_protocol = null;
			_host_port = null;
			_host = null;
			_port = null;
		}
		int q = rest.indexOf('?');
		_path = q >= 0 ? rest.substring(0, q) : rest;
		_query = q >= 0 ? rest.substring(q + 1) : null;
		// Example: /a/b/ splits into '', a, b and ''. The leading empty part is dropped, giving a,
		// b and an empty last segment. A path of / or an empty path ends with no segments.
		for (String seg : _path.split("/", -1))
			_segments.add(seg);
		if (!_segments.isEmpty() && _segments.get(0).isEmpty() && _path.startsWith("/"))
			_segments.remove(0);
		if (_segments.size() == 1 && _segments.get(0).isEmpty())
			_segments.clear();
		// An empty query, from a URL ending in '?', stays non-null with no parameters. Empty parts
		// between '&'s are kept, so a&&b gives three parameters.
		if (_query != null && !_query.isEmpty())
			for (String param : _query.split("&", -1))
				_params.add(param);
	}

	/** The scheme ("http", "https"), or null for a relative URL. */
	public String getProtocol() {
		return _protocol;
	}

	public String getHost() {
		return _host;
	}

	/** The port as written, or null when the URL names none. */
	public String getPort() {
		return _port;
	}

	/** "host" or "host:port" as written, or null for a relative URL. */
	public String getHostPort() {
		return _host_port;
	}

	/** The path as written, "/" when the URL has none. */
	public String getPath() {
		return _path.isEmpty() ? "/" : _path;
	}

	/** The text after '?', or null when there is no query. */
	public String getQuery() {
		return _query;
	}

	/** Path and query, as sent to a server. */
	public String getPathQuery() {
		return _query == null ? getPath() : getPath() + "?" + _query;
	}

	public int getNumberPathSegments() {
		return _segments.size();
	}

	public String getPathSegment(int index) {
		return _segments.get(index);
	}

	/** The last path segment, or null when the path has none. */
	public String getLastPathSegment() {
		return _segments.isEmpty() ? null : _segments.get(_segments.size() - 1);
	}

	public int getNumberQueryParameters() {
		return _params.size();
	}

	/** The whole parameter as written ("a=b" or "flag"). */
	public String getQueryParameter(int index) {
		return _params.get(index);
	}

	public boolean isQueryParameterNameValuePair(int index) {
		return _params.get(index).indexOf('=') >= 0;
	}

	public String getQueryParameterName(int index) {
		String param = _params.get(index);
		int eq = param.indexOf('=');
		return eq >= 0 ? param.substring(0, eq) : param;
	}

	public String getQueryParameterValue(int index) {
		String param = _params.get(index);
		int eq = param.indexOf('=');
		return eq >= 0 ? param.substring(eq + 1) : null;
	}

	/** This URL made absolute with the given scheme and host when it is relative. */
	public String toFullURL(boolean secure, String host_port) {
		if (_protocol != null)
			return _text;
		if (host_port == null)
			return null;
		// Uses the full text, fragment included, and adds a leading '/' when the text lacks one.
		String path = _text.startsWith("/") ? _text : "/" + _text;
		return (secure ? "https" : "http") + "://" + host_port + path;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof HttpUrl && ((HttpUrl)obj)._text.equals(_text);
	}

	@Override
	public int hashCode() {
		return _text.hashCode();
	}

	@Override
	public String toString() {
		return _text;
	}

	private final String _text;
	private final String _protocol;
	private final String _host_port;
	private final String _host;
	private final String _port;
	private final String _path;
	private final String _query;
	private final List<String> _segments = new ArrayList<String>();
	private final List<String> _params = new ArrayList<String>();
}
