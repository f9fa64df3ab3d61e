/*
 * Builds the field tree of a transaction's request: a start line passed to the superclass, then
 * the URL, header set and body as children. Each part reads its bytes through a
 * FieldSlot.RequestPart slot over the transaction's RequestDataSource, so every part's offsets are
 * relative to that part's own byte block. The URL facade calls back into this object during
 * construction to reach the transaction, which is why the transaction is stored before the URL is
 * built.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistryConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The fields of the request of a transaction: its URL, headers and body, found in the recorded
 * request and configured through the transaction's {@link RequestDataSource}.
 */
public class HttpRequestFieldFacade extends HttpMessageFieldFacade {
	public HttpRequestFieldFacade(HttpTransaction txn) {
		// Uses the parser registry of a newly made configuration.
		this(txn, new ParserRegistryConfiguration().getParserRegistry());
	}

	public HttpRequestFieldFacade(HttpTransaction txn, ParserRegistry parsers) {
		// The start line has to be computed in a static helper, because nothing can run before the
		// superclass constructor.
		super(startLine(txn));
		// Must be set before the URL facade is created: UrlFieldFacade calls getTransaction() on
		// this parent to find the Host header of a relative URL.
		_txn = txn;
		FieldSlot url = new FieldSlot.RequestPart(txn, RequestDataSource.URL);
		_url = new UrlFieldFacade(this, url);
		FieldSlot headers = new FieldSlot.RequestPart(txn, RequestDataSource.HEADERS);
		FieldSlot body = new FieldSlot.RequestPart(txn, RequestDataSource.BODY);
		// With no recorded request, the content type and charset passed to the body facade are
		// null.
		String content_type = txn.getRequest() == null ? null : txn.getRequest().getContentType();
		String charset = txn.getRequest() == null ? null : txn.getRequest().getSpecifiedTextCharsetName();
		// The header set covers the whole header block, from offset 0 to its length.
		setParts(new HeaderSetFacade(this, headers, headers.getBase().length), new BodyFacade(this, body, content_type, charset, parsers));
	}

	private static BaseBinaryFieldFacade startLine(HttpTransaction txn) {
		RequestDataSource request = FieldSlot.RequestPart.getRequest(txn);
		FieldSlot url = new FieldSlot.RequestPart(txn, RequestDataSource.URL);
		// Always names HTTP/1.1, whatever the request used. For example, method GET and URL bytes
		// "/a?b=1" give "GET /a?b=1 HTTP/1.1".
		byte[] line = (request.getMethod() + " " + new String(url.getBase(), StandardCharsets.UTF_8) + " HTTP/1.1").getBytes(StandardCharsets.UTF_8);
		FieldSlot start = fixed(line);
		return new BaseBinaryFieldFacade(null, "start", 0, EnumSet.noneOf(FieldType.class), start, 0, line.length, null, "UTF-8");
	}

	public HttpTransaction getTransaction() {
		return _txn;
	}

	public UrlFieldFacade getUrl() {
		return _url;
	}

	public BodyFacade getBody() {
		return getBodyField();
	}

	@Override
	public DataSource getCurrentSource(boolean decoded) {
		// Returns the same request data source whether or not decoded is asked for.
		return FieldSlot.RequestPart.getRequest(_txn);
	}

	@Override
	public List<? extends FieldFacade> getChildren() {
		// The start line is not listed, so walks over the children see only the URL, the headers
		// and the body.
		List<FieldFacade> result = new ArrayList<FieldFacade>();
		result.add(_url);
		result.add(getHeaderSet());
		result.add(getBody());
		return result;
	}

	private final HttpTransaction _txn;
	private final UrlFieldFacade _url;
}
