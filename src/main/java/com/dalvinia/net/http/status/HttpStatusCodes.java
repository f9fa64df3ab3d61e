/*
 * Turns an HTTP status code into user text, preferring a text of its own and falling back to one
 * for its hundred.
 */
package com.dalvinia.net.http.status;

import com.webperfcenter.util.TextFactory;

/**
 * Explanations of HTTP status codes for the user.
 */
public class HttpStatusCodes {

	/**
	 * "code reason" and what it usually means, from the text "HttpStatusCodes.<code>"; the
	 * class of the code (client error...) for a code without its own text; "" for a code outside
	 * 100-599.
	 */
	public static String getTooltipExplanation(int code) {
		if (code < 100 || code > 599)
			return "";
		String key = "HttpStatusCodes." + code;
		if (TextFactory.isTextExists(key))
			return TextFactory.getText(key);
		// For example, 451 without its own text uses the key "HttpStatusCodes.4xx", with the code
		// passed as the argument.
		return TextFactory.getText("HttpStatusCodes." + (code / 100) + "xx", code);
	}
}
