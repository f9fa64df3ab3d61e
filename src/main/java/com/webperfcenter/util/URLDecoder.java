/*
 * Turns URL-encoded text back into characters: each run of %XX escapes becomes bytes decoded
 * together as UTF-8, and a '+' outside an escape becomes a space.
 */
package com.webperfcenter.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Decodes URL-encoded text: "%XX" escapes (as UTF-8) and '+' for a space.
 */
public class URLDecoder {
	private URLDecoder() {
	}

	/**
	 * @throws IllegalArgumentException on a '%' that is not followed by two hex digits.
	 */
	public static CharSequence decodeSequence(String text) {
		StringBuilder result = new StringBuilder(text.length());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int i = 0;
		while (i < text.length()) {
			char ch = text.charAt(i);
			if (ch == '%') {
				bytes.reset();
				// Collects a whole run of consecutive escapes before decoding, so a character
				// whose UTF-8 form spans several bytes is rebuilt in one piece rather than byte by
				// byte.
				while (i < text.length() && text.charAt(i) == '%') {
					if (i + 2 >= text.length())
						throw new IllegalArgumentException("incomplete escape at " + i + " in " + text);
					int hi = Character.digit(text.charAt(i + 1), 16);
					int lo = Character.digit(text.charAt(i + 2), 16);
					if (hi < 0 || lo < 0)
						throw new IllegalArgumentException("bad escape at " + i + " in " + text);
					bytes.write(hi * 16 + lo);
					i += 3;
				}
				result.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			} else {
				// An escaped '%2B' stays a plus; only a literal '+' becomes a space.
				result.append(ch == '+' ? ' ' : ch);
				i++;
			}
		}
		return result;
	}
}
