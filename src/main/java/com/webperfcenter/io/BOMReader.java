/*
 * Detects a UTF-8 or UTF-16 byte order mark at a buffer's current position by comparing absolute
 * reads against each mark's bytes, so the position is left for the caller to move past the mark.
 */
package com.webperfcenter.io;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Finds the byte order mark that starts a text.
 */
public class BOMReader {
	/**
	 * A byte order mark and the charset it stands for.
	 */
	public enum BOM {
		UTF8(StandardCharsets.UTF_8, 0xEF, 0xBB, 0xBF),
		UTF16BE(StandardCharsets.UTF_16BE, 0xFE, 0xFF),
		UTF16LE(StandardCharsets.UTF_16LE, 0xFF, 0xFE);

		private final Charset _charset;
		/**
		 * Held as ints from 0 to 255, so each buffer byte is masked with 0xff before comparing.
		 */
		private final int[] _bytes;

		BOM(Charset charset, int... bytes) {
			_charset = charset;
			_bytes = bytes;
		}

		public Charset getCharset() {
			return _charset;
		}

		boolean startsWith(ByteBuffer buffer) {
			// Fewer remaining bytes than the mark means no match, which also keeps the absolute
			// reads within the limit.
			if (buffer.remaining() < _bytes.length)
				return false;
			for (int i = 0; i < _bytes.length; i++) {
				if ((buffer.get(buffer.position() + i) & 0xff) != _bytes[i])
					return false;
			}
			return true;
		}
	}

	private BOMReader() {
	}

	/**
	 * Looks at the buffer from its position, without moving it.
	 * @return the mark the buffer starts with, or null when it starts with none.
	 */
	public static BOM readBom(ByteBuffer buffer) {
		// Marks are tried in declaration order; no two share a first byte, so the order does not
		// change the result.
		for (BOM bom : BOM.values()) {
			if (bom.startsWith(buffer))
				return bom;
		}
		return null;
	}
}
