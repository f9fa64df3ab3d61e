package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.graphics.Image;

/**
 * Chooses a tree icon name for a transaction, checking response status first, then content type,
 * then URL suffix, then body length.
 */
public class TransactionImageClassifier {


	/**
	 * Returns the image name for the specified transaction, chosen from the
	 * response status, the content type or the URL extension; null when there is no transaction
	 * (a page that holds none).
	 */
	public static String getImageName(HttpTransaction txn) {
		if (txn == null)
			return null;
		try {
			HttpResponse response = txn.getResponse();
			
			// The order of these checks matters: 3xx and non-positive codes return before the
			// error test, and 401/407 get the lock icon only because they are tested before the
			// general sc >= 400 case.
			if (response != null && response.getStatusLine() != null) {
				int sc = response.getStatusLine().getStatusCode();
				
				// Redirects
				if (sc >= 300 && sc < 400)
					return "redirect.png";
				
				// Network error
				if (sc <= 0)
					return "networkError.gif";
				
				// Authentication required
				if (sc == 401 || sc == 407)
					return "lock.gif";
				
				// Error responses or transaction errors
				if (sc >= 400 || txn.getError() != null) {
					return "16x16/errors-active.png";
				}
			}
			
			String ct = null;
			if (response != null && response.getHeaders() != null) {
				ct = response.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);				
			}
			if (ct != null) {				
				ct = ct.toLowerCase();
				// Parameters are stripped, so "text/html; charset=UTF-8" compares as "text/html".
				if (ct.contains(";"))
					ct = ct.substring(0, ct.indexOf(";")).trim();
				
				if (ct.equals("text/html") || ct.equals("application/xhtml+xml"))
					return "html.png";
				if (ct.equals("text/css"))
					return "css.png";
				// This matches both "text/javascript" and "application/javascript", so it must
				// stay ahead of the generic text/ and application/ prefixes.
				if (ct.contains("javascript"))
					return "js.png";
				if (ct.startsWith("image/"))
					return "image.png";
				if (ct.equals("application/json"))
					return "json.png";
				// These font types must be tested before the application/ prefix, or they would be
				// classed as binary.
				if (ct.startsWith("font/") || ct.equals("application/font-woff") || ct.equals("application/font-woff2"))
					return "font.png";
				if (ct.startsWith("text/"))
					return "text.png";
				if (ct.startsWith("application/"))
					return "binary.png";
			}
			
			// Try to guess by extension
			String url = txn.getRequest().getFullURL(txn.isSecure());
			if (url != null) {
				// Suffixes are matched against the full URL, so a URL like "/app.js?v=2" matches
				// none of them.
				url = url.toLowerCase();
				
				if (url.endsWith(".html") || url.endsWith(".htm") || url.endsWith(".php") || url.endsWith(".asp") || url.endsWith(".jsp"))
					return "html.png";
				if (url.endsWith(".css"))
					return "css.png";
				if (url.endsWith(".js"))
					return "js.png";
				if (url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".gif") || url.endsWith(".ico") || url.endsWith(".svg") || url.endsWith(".webp"))
					return "image.png";
				if (url.endsWith(".json"))
					return "json.png";
				if (url.endsWith(".woff") || url.endsWith(".woff2") || url.endsWith(".ttf") || url.endsWith(".otf") || url.endsWith(".eot"))
					return "font.png";
			}
			
			// Fallback for other content with a body
			if (response != null && response.getContentLength() > 0) {
				return "binary.png";
			}
			
			// Default fallback based on the protocol
			return txn.isSecure() ? "secure.gif" : "blank.gif";
		} catch (Exception e) {
			// Ignore exceptions and return a default if anything fails
			return txn.isSecure() ? "secure.gif" : "blank.gif";
		}
	}

	public static Image getImage(HttpTransaction txn) {
		String name = getImageName(txn);
		if (name == null)
			return null;
		return WPImageCache.getInstance().getImage(name);
	}
	
}
