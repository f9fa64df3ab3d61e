/*
 * Reads a Reader to its end into a StringBuilder in 8 KB chunks. The finally block closes the
 * reader on both success and failure, so callers hand ownership of it over.
 */
package com.webperfcenter.net;

import java.io.IOException;
import java.io.Reader;

public class StreamUtils {

	/** Reads all the text, then closes the reader (also when reading fails). */
	public static StringBuilder readAndClose(Reader in) throws IOException {
		try {
			StringBuilder text = new StringBuilder();
			char[] buf = new char[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				text.append(buf, 0, n);
			return text;
		} finally {
			in.close();
		}
	}
}
