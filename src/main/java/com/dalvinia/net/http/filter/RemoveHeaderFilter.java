/*
 * Drops every header with one ID from a request. When the header is absent, the same request
 * object is returned; otherwise a new request is built on a copied header set, so the given
 * request is never modified.
 */
package com.dalvinia.net.http.filter;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;

/**
 * Removes every header with the given ID from the request.
 */
public class RemoveHeaderFilter implements RequestFilter {

	private static final long serialVersionUID = 1L;

	public RemoveHeaderFilter(HeaderID header, int priority) {
		_header = header;
		_priority = priority;
	}

	@Override
	public int getPriority() {
		return _priority;
	}

	@Override
	public HttpRequest filter(HttpRequest request) {
		if (request.getHeaders().findHeaderByID(_header) < 0)
			return request;
		// The headers are copied from their bytes before removal, as RequestFilter requires.
		HeaderSet headers = new HeaderSet(request.getHeaders().peekBytes());
		headers.removeHeaders(_header);
		return new HttpRequest(request.getRequestLine(), headers, request.getBody());
	}

	private final HeaderID _header;
	private final int _priority;
}
