/*
 * Picks a short title for a request from its URL alone.
 */
package com.dalvinia.net.http.naming;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpUrl;

/**
 * Makes a readable title for a request from its URL: the last path segment, or the host for the
 * root, or "/" when neither is known.
 */
public class RequestTitleGenerator {

	/**
	 * @param response the response, or null; not used for the title
	 */
	public static String getTitle(HttpUrl url, HttpResponse response, boolean secure) {
		String last = url.getLastPathSegment();
		if (last != null && !last.isEmpty())
			return last;
		// The loop rechecks the last segment and skips it when it is empty. For segments "shop",
		// "cart", "" this gives "cart/".
		for (int i = url.getNumberPathSegments() - 1; i >= 0; i--)
			if (!url.getPathSegment(i).isEmpty())
				return url.getPathSegment(i) + "/";
		if (url.getHost() != null)
			return url.getHost();
		return "/";
	}
}
