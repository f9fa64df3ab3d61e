/*
 * Pairs a status line with the header block and body held by BaseMessage; the status line can be
 * replaced after construction.
 */
package com.dalvinia.net.http;

public class HttpResponse extends BaseMessage {

	private static final long serialVersionUID = 1L;

	public HttpResponse(StatusLine line, HeaderSet headers, MessageBody body) {
		super(headers, body);
		_line = line;
	}

	@Override
	public StartLine getStartLine() {
		return _line;
	}

	public StatusLine getStatusLine() {
		return _line;
	}

	public void setStatusLine(StatusLine line) {
		_line = line;
	}

	private StatusLine _line;
}
