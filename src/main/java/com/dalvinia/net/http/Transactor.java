/*
 * Performs one blocking GET with HttpURLConnection and returns the whole body decoded as text. Any
 * failure or any status outside 2xx becomes null instead of an exception.
 */
package com.dalvinia.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.webperfcenter.util.Debug;

/**
 * Sends a single request and gives back the answer's body as text.
 */
public class Transactor {

	/**
	 * Used for both the connect timeout and the read timeout, so a stalled server can hold the
	 * caller 15 seconds while connecting and 15 seconds for each blocked read.
	 */
	private static final int TIMEOUT_MS = 15000;

	/** The body of the answer to a GET of the URL, or null when it fails or isn't a 2xx. */
	public static String get(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			try {
				int status = connection.getResponseCode();
				if (status < 200 || status >= 300)
					return null;
				String type = connection.getContentType();
				// Takes the charset from the charset attribute of Content-Type; when that header
				// is missing, ContentDecoder.getCharset is handed null.
				Charset charset = ContentDecoder.getCharset(type == null ? null : new HeaderValueAttributesMap(type).getAttribute("charset"));
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream()) {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0)
						body.write(buf, 0, n);
				}
				return new String(body.toByteArray(), charset);
			} finally {
				// Runs on every path after the connection is opened, including the early return
				// for a status outside 2xx.
				connection.disconnect();
			}
		} catch (IOException | ClassCastException | IllegalArgumentException e) {
			// A non-HTTP URL, such as a file: URL, fails the cast, and a malformed one throws an
			// IOException; both cases end here and return null.
			Debug.log.out("Transactor.get() - " + url, e);
			return null;
		}
	}
}
