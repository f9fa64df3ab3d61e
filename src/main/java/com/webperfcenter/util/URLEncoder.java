/*
 * Decides, for each part of a URL, whether content must be percent-encoded: each Encoder marks its
 * allowed ASCII characters in a table and scans content against that table, letting well-formed
 * %XX escapes through.
 */
package com.webperfcenter.util;

/**
 * The rules of which characters a part of a URL may hold as they are (RFC 3986); the others must be
 * encoded. A '%' is allowed where it starts an escape.
 */
public class URLEncoder {
	private static final String UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";

	/** A segment of a path: no '/', '?' or '#'. */
	public static final Encoder PATH_SEGMENT_ENCODER = new Encoder(UNRESERVED + "!$&'()*+,;=:@");
	/** A name or value of a query parameter: no '&', '=', '+' or '#'. */
	public static final Encoder URI_QUERY_PARAMETER_COMPONENT = new Encoder(UNRESERVED + "!$'()*,;:@/?");

	private URLEncoder() {
	}

	/**
	 * The characters one part of a URL may hold as they are.
	 */
	public static class Encoder {
		/**
		 * Indexed by ASCII code, so bytes of 128 and over are never allowed.
		 */
		private final boolean[] _allowed = new boolean[128];

		Encoder(String allowed) {
			for (int i = 0; i < allowed.length(); i++)
				_allowed[allowed.charAt(i)] = true;
		}

		/**
		 * @return whether the content holds a byte this part of a URL may not hold as it is.
		 */
		public boolean encodingRequiredForContent(byte[] content) {
			for (int i = 0; i < content.length; i++) {
				int b = content[i] & 0xff;
				if (b == '%') {
					// A '%' counts as an escape only when two hex digits follow it: "%2F" passes,
					// but "%G1" or a trailing "%4" requires encoding; the two digits are then
					// skipped.
					if (i + 2 >= content.length || Character.digit(content[i + 1], 16) < 0 || Character.digit(content[i + 2], 16) < 0)
						return true;
					i += 2;
				} else if (b >= 128 || !_allowed[b]) {
					return true;
				}
			}
			return false;
		}
	}
}
