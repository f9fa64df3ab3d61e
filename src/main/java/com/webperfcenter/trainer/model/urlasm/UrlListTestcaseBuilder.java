package com.webperfcenter.trainer.model.urlasm;

import java.net.MalformedURLException;
import java.net.URL;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.repository.Repository;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

/**
 * Makes a testcase from a list of URLs, one a line: each URL becomes a page holding one GET
 * request. The testcase is added to the repository.
 */
public class UrlListTestcaseBuilder {

	public UrlListTestcaseBuilder(Repository repository, String name, String urls) {
		_repository = repository;
		_name = name;
		_urls = urls;
	}

	public HTTPTestCase build() throws MalformedURLException {
		HTTPTestCase testcase = new HTTPTestCase(_name);
		for (String line : _urls.split("\\r?\\n")) {
			String text = line.trim();
			if (text.isEmpty())
				continue;
			URL url = new URL(text);
			testcase.add(new WebPage(createTransaction(url)));
		}
		long now = System.currentTimeMillis();
		testcase.setStartTime(now);
		testcase.setStopTime(now);
		_repository.addTestcase(testcase);
		return testcase;
	}

	private static HttpTransaction createTransaction(URL url) {
		HeaderSet headers = new HeaderSet();
		int port = url.getPort();
		headers.addHeader(HeaderID.HOST.getName(), port < 0 ? url.getHost() : url.getHost() + ":" + port);
		HttpRequest request = new HttpRequest(new RequestLine("GET", url.toExternalForm(), HTTP_VERSION), headers, null);
		return new HttpTransaction(request, null, "https".equalsIgnoreCase(url.getProtocol()));
	}

	private static final String HTTP_VERSION = "HTTP/1.1";

	private final Repository _repository;
	private final String _name;
	private final String _urls;
}
