/*
 * Holds request filters sorted by priority and runs them as a chain, each getting the previous
 * one's output.
 */
package com.dalvinia.net.http.filter;

import java.util.ArrayList;
import java.util.List;

import com.dalvinia.net.http.HttpRequest;

/**
 * The request filters of a transaction, kept in priority order (equal priorities in the order
 * added).
 */
public class RequestFilterList implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public void addFilter(RequestFilter filter) {
		int index = 0;
		// Stops at the first strictly higher priority, so with priorities 1, 2, 2, 5 a new 2 goes
		// in at index 3, before the 5.
		while (index < _filters.size() && _filters.get(index).getPriority() <= filter.getPriority())
			index++;
		_filters.add(index, filter);
	}

	public int size() {
		return _filters.size();
	}

	/** The request after every filter, in order. */
	public HttpRequest apply(HttpRequest request) {
		for (RequestFilter filter : _filters)
			request = filter.filter(request);
		return request;
	}

	private final List<RequestFilter> _filters = new ArrayList<RequestFilter>();
}
