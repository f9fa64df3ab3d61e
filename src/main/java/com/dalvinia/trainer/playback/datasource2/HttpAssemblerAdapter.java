/*
 * Binds a transaction's base request source to the assembler of one user. Both are fixed at
 * construction and exposed through getters, on top of an HttpAssembler of HttpRequest built with
 * true.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.parsing.HttpAssembler;

/**
 * Assembles the request of a transaction from its {@link RequestDataSource} for one virtual
 * user. Sending it belongs to the replay.
 */
public class HttpAssemblerAdapter extends HttpAssembler<HttpRequest> {
	public HttpAssemblerAdapter(RequestDataSource base_request, DataSourceAssembler assembler) {
		super(true);
		_base_request = base_request;
		_assembler = assembler;
	}

	public RequestDataSource getBaseRequest() {
		return _base_request;
	}

	public DataSourceAssembler getAssembler() {
		return _assembler;
	}

	private final RequestDataSource _base_request;
	private final DataSourceAssembler _assembler;
}
