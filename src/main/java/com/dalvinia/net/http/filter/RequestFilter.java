/*
 * The contract for request rewrites in a replay, ordered by priority inside RequestFilterList.
 */
package com.dalvinia.net.http.filter;

import com.dalvinia.net.http.HttpRequest;

/**
 * Changes a request before it is sent in a replay. Filters with a lower priority run first.
 */
public interface RequestFilter extends java.io.Serializable {

	int getPriority();

	/** The filtered request; the given one is left unchanged. */
	HttpRequest filter(HttpRequest request);
}
