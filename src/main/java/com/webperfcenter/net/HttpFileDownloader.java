/*
 * Copies the body of one URL into the caller's stream. download opens the connection and, for
 * HTTP, checks the status; it then copies in 16 KB chunks and flushes. The destination is never
 * closed here. getConnection and getResponseMessage hold values only after download has reached
 * the status check.
 */
package com.webperfcenter.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a URL into a stream (through the default proxy configuration, as all of Java's
 * networking here). Only a 2xx answer counts as a download.
 */
public class HttpFileDownloader {

	public HttpFileDownloader(URL source, OutputStream destination) {
		_source = source;
		_destination = destination;
	}

	/**
	 * @throws IOException when the connection fails, the server answers other than 2xx, or the
	 *         transfer breaks
	 */
	public void download() throws IOException {
		URLConnection connection = _source.openConnection();
		// Connections that are not HTTP, such as file URLs, skip the status check and are copied
		// as they are.
		if (connection instanceof HttpURLConnection) {
			_connection = (HttpURLConnection)connection;
			int status = _connection.getResponseCode();
			// The message is recorded before the check, so a caller that catches the exception can
			// still read it.
			_response_message = status + " " + _connection.getResponseMessage();
			if (status < 200 || status >= 300)
				throw new IOException(_source + ": " + _response_message);
		}
		try (InputStream in = connection.getInputStream()) {
			byte[] buf = new byte[16384];
			int n;
			while ((n = in.read(buf)) > 0)
				_destination.write(buf, 0, n);
		}
		_destination.flush();
	}

	/** The HTTP connection once it answered, else null. */
	public HttpURLConnection getConnection() {
		return _connection;
	}

	/** "code message" of the answer, or null before one. */
	public String getResponseMessage() {
		return _response_message;
	}

	private final URL _source;
	private final OutputStream _destination;
	private HttpURLConnection _connection;
	private String _response_message;
}
