/*
 * Carries the HTTP request that a replacement removes sources from, and is handed to a replacement
 * context when that context is built.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.net.http.HttpRequest;

/**
 * The request from which sources are removed by a replacement.
 */
public class DataSourceRemovalContext {
	public DataSourceRemovalContext(HttpRequest request) {
		_request = request;
	}

	private final HttpRequest _request;
}
