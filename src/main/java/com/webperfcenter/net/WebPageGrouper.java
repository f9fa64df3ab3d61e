/*
 * Classifies a transaction's resource from its response. The Content-Type header decides when
 * present; only without one does the last path segment of the request URL. Redirections are never
 * pages, and the class is all static and keeps no state.
 */
package com.webperfcenter.net;

import java.util.Locale;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Tells what kind of resource a transaction fetched: a web page (HTML), an image, a redirection.
 */
public class WebPageGrouper {

	private static final String[] PAGE_ENDINGS = { ".html", ".htm", ".xhtml", ".shtml", ".jsp", ".jspx", ".asp", ".aspx",
		".php", ".php3", ".cfm", ".cgi", ".pl", ".do", ".action", ".nsf" };

	private static final String[] IMAGE_ENDINGS = { ".gif", ".jpg", ".jpeg", ".png", ".bmp", ".ico", ".webp" };

	/** True when the last path segment ends like a page ("index.html", "cart.aspx"...). */
	public static boolean checkKnownWebPagePathEndings(String path_segment) {
		// Lower-casing first makes the match ignore case, so "INDEX.HTML" counts.
		String seg = path_segment.toLowerCase(Locale.ROOT);
		for (String ending : PAGE_ENDINGS)
			if (seg.endsWith(ending))
				return true;
		return false;
	}

	/**
	 * True when the response is a page: HTML content, or, without a content type, a path ending
	 * like a page or a path with no file name.
	 */
	public static boolean isWebPage(HttpTransaction txn) {
		HttpResponse response = txn.getResponse();
		if (response == null || txn.getRequest() == null)
			return false;
		// A 3xx with a Location header is never a page, even when it carries an HTML body.
		if (isRedirection(response))
			return false;
		String type = response.getContentType();
		// Any type containing "html" counts, so text/html and application/xhtml+xml both match. A
		// type without it is final, whatever the path says.
		if (type != null)
			return type.toLowerCase(Locale.ROOT).contains("html");
		String last = txn.getRequest().getRequestLine().getUrl().getLastPathSegment();
		return last == null || last.isEmpty() || checkKnownWebPagePathEndings(last);
	}

	/** True when the response is an image: by its content type, else by the path's ending. */
	public static boolean isImage(HttpRequest request, HttpResponse response) {
		if (response == null)
			return false;
		String type = response.getContentType();
		// Unlike isWebPage, an empty content type is treated like a missing one and falls through
		// to the path.
		if (type != null && !type.isEmpty())
			return type.toLowerCase(Locale.ROOT).startsWith("image/");
		if (request == null)
			return false;
		String last = request.getRequestLine().getUrl().getLastPathSegment();
		if (last == null)
			return false;
		last = last.toLowerCase(Locale.ROOT);
		for (String ending : IMAGE_ENDINGS)
			if (last.endsWith(ending))
				return true;
		return false;
	}

	/** True for a 3xx status with a Location header. */
	public static boolean isRedirection(HttpResponse response) {
		if (response == null)
			return false;
		int status = response.getStatusLine().getStatusCode();
		// A 3xx without Location, such as 304, does not count.
		return status >= 300 && status < 400 && response.getHeaders().findHeaderByID(HeaderID.LOCATION) >= 0;
	}
}
