/*
 * Collects the cookies of one HTTP transaction as a list of DisplayableCookie: those sent by the
 * request, or those set by the response. getCookies fills a fresh CookieJar through the constant's
 * own addCookiesToJar and then wraps each stored cookie. Each constant walks its own header kind
 * and parses every match against a domain taken from the request.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.cookies;

import com.webperfcenter.net.CookieJar;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum CookieType {
	SENT_COOKIES {
		@Override
		protected void addCookiesToJar(HttpTransaction txn, CookieJar jar) {
			final HeaderSet headers = txn.getRequest().getHeaders();
			int hdr = headers.findHeaderByID(HeaderID.COOKIE);
			if (hdr < 0)
				return;
			// The domain is computed only after at least one header has been found.
			byte[] domain_bts = getCookieDomain(txn);
			// The previous index is passed back in to continue the search; a negative result ends
			// the loop.
			for (; hdr >= 0; hdr = headers.findHeaderByID(HeaderID.COOKIE, hdr)) {
				jar.parseCookieHeader(headers.peekBytes(),
						  headers.getHeaderValueStart(hdr),
						  headers.getHeaderValueLength(hdr),
						  domain_bts);
			}
		}
	},
	RECEIVED_COOKIES {
		@Override
		protected void addCookiesToJar(HttpTransaction txn, CookieJar jar) {
			final HeaderSet headers = txn.getResponse().getHeaders();
			int hdr = headers.findHeaderByID(HeaderID.SET_COOKIE);
			if (hdr < 0)
				return;
			byte[] domain_bts = getCookieDomain(txn);
			for (; hdr >= 0; hdr = headers.findHeaderByID(HeaderID.SET_COOKIE, hdr)) {
				jar.parseSetCookieHeader(headers.peekBytes(),
				                         headers.getHeaderValueStart(hdr),
				                         headers.getHeaderValueLength(hdr),
				                         domain_bts);
			}
		}
	};

	public List<DisplayableCookie> getCookies(HttpTransaction txn) {
		final CookieJar cookies = new CookieJar();
		addCookiesToJar(txn, cookies);
		final int cookiecount = cookies.getTotalCookies();
		// An empty jar gives the immutable empty list, so callers must not add to the result.
		if (cookiecount == 0)
			return Collections.emptyList();
		final List<DisplayableCookie> results = new ArrayList<>(cookiecount);
		for (int i = 0; i < cookiecount; i++) {
			results.add(new DisplayableCookie(cookies.getCookie(i)));
		}
		return results;
	}

	protected abstract void addCookiesToJar(HttpTransaction txn, CookieJar jar);

	/**
	 * Uses the host of the request URL, or the Host header bytes when the URL has none; getBytes
	 * encodes with the platform default charset.
	 */
	protected static byte[] getCookieDomain(HttpTransaction txn) {
		final HttpRequest request = txn.getRequest();
		final String url_domain = request.getRequestLine().getUrl().getHost();
		if (url_domain != null)
			return url_domain.getBytes();
		return request.getHeaders().getHostBytes();
	}
}
