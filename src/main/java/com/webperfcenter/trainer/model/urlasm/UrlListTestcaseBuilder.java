/*
 * Turns pasted URL text into a recorded testcase. build parses every line first, then sends one
 * GET per URL through a shared connection pool, wraps each transaction in a page, and finally
 * stores the testcase in the repository. The pool lives for one build call and is always closed.
 */
package com.webperfcenter.trainer.model.urlasm;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.net.URL;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.io.ServerConnectionHandlerPool;
import com.dalvinia.repository.Repository;
import com.webperfcenter.net.TransactionTimingInfo;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;

/**
 * Makes a testcase from a list of URLs, one a line: each URL becomes a page holding one GET
 * request, sent to its server so that the transaction holds the answer. The testcase is added to
 * the repository.
 */
public class UrlListTestcaseBuilder {

	public UrlListTestcaseBuilder(Repository repository, String name, String urls) {
		_repository = repository;
		_name = name;
		_urls = urls;
	}

	public HTTPTestCase build() throws MalformedURLException {
		HTTPTestCase testcase = new HTTPTestCase(_name);
		List<URL> urls = new ArrayList<URL>();
		// Splits on LF or CRLF and skips blank or all-space lines; one malformed URL throws before
		// any request is sent or the repository is touched.
		for (String line : _urls.split("\\r?\\n")) {
			String text = line.trim();
			if (!text.isEmpty())
				urls.add(new URL(text));
		}
		// each page is requested, so the testcase holds the server's answers as a recording does
		ServerConnectionHandlerPool pool = new ServerConnectionHandlerPool(null, new NetworkContext(), null);
		long start = System.currentTimeMillis();
		try {
			for (URL url : urls) {
				HttpTransaction txn = createTransaction(url);
				new TransactionTimingInfo(txn);
				HttpRequest request = txn.getRequest();
				try {
					pool.getHandler(HttpConstants.makeHostPortExplicit(request.getHostPort(), txn.isSecure()), url.toExternalForm(), txn.isSecure()).transact(txn);
				} catch (IOException e) {
					// A failed request is only logged; the page is still added, holding whatever
					// the transaction got.
					Debug.log.out("UrlListTestcaseBuilder - no answer for " + url, e);
				}
				testcase.add(new WebPage(txn));
			}
		} finally {
			pool.closeAll();
		}
		// The start and stop times span all the requests.
		testcase.setStartTime(start);
		testcase.setStopTime(System.currentTimeMillis());
		_repository.addTestcase(testcase);
		return testcase;
	}

	private static HttpTransaction createTransaction(URL url) {
		HeaderSet headers = new HeaderSet();
		int port = url.getPort();
		// The Host header carries a port only when the URL gives one; getPort is -1 otherwise, so
		// a URL with :8080 yields host:8080.
		headers.addHeader(HeaderID.HOST.getName(), port < 0 ? url.getHost() : url.getHost() + ":" + port);
		HttpRequest request = new HttpRequest(new RequestLine("GET", url.toExternalForm(), HTTP_VERSION), headers, null);
		// The transaction is secure only for the https scheme, in any letter case.
		return new HttpTransaction(request, null, "https".equalsIgnoreCase(url.getProtocol()));
	}

	private static final String HTTP_VERSION = "HTTP/1.1";

	private final Repository _repository;
	private final String _name;
	private final String _urls;
}
