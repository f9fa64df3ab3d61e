/*
 * Holds the message filter an extractor searches through; a null filter falls back to CONTENT, so
 * the decoded content alone is searched.
 */
package com.dalvinia.net.http.extractor;

/**
 * An extractor the user configures: it searches the part of the message its filter chooses.
 */
public abstract class EditableHttpExtractor extends HttpExtractor {

	private static final long serialVersionUID = 1L;

	protected EditableHttpExtractor(HttpMessageFilter filter) {
		_filter = filter == null ? HttpMessageFilters.CONTENT : filter;
	}

	public HttpMessageFilter getHttpMessageFilter() {
		return _filter;
	}

	private final HttpMessageFilter _filter;
}
