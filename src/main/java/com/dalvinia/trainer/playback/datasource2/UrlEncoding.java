/*
 * Implements form-style percent-encoding as a single-constant enum Transform. It also provides the
 * matching decode, used to show encoded fields in readable form.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The percent-encoding of URL query parameters and form fields: bytes outside the unreserved set
 * are written %XX, and a space as '+'.
 */
public enum UrlEncoding implements Transform {
	URL_ENCODING;

	@Override
	public ByteBuffer apply(ByteBuffer input) {
		// Works on a duplicate so the caller's buffer position is not advanced.
		ByteBuffer in = input.duplicate();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (in.hasRemaining()) {
			int b = in.get() & 0xff;
			// Letters, digits and - _ . * pass through unchanged. For example, "a b&" becomes
			// "a+b%26", with upper-case hex digits.
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '*')
				out.write(b);
			else if (b == ' ')
				out.write('+');
			else {
				out.write('%');
				out.write(HEX[b >> 4]);
				out.write(HEX[b & 0xf]);
			}
		}
		return ByteBuffer.wrap(out.toByteArray());
	}

	/**
	 * The reverse: %XX and '+' decoded. A '%' not followed by two hex digits stays as it is.
	 */
	public static byte[] decode(byte[] input) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < input.length; i++) {
			int b = input[i];
			if (b == '+')
				out.write(' ');
			else if (b == '%' && i + 2 < input.length && Character.digit(input[i + 1], 16) >= 0 && Character.digit(input[i + 2], 16) >= 0) {
				out.write(Character.digit(input[i + 1], 16) * 16 + Character.digit(input[i + 2], 16));
				i += 2;
			} else
				out.write(b);
		}
		return out.toByteArray();
	}

	@Override
	public String toString() {
		return "URL";
	}

	private static final byte[] HEX = "0123456789ABCDEF".getBytes();
}
