/*
 * start opens a loopback server socket on a port the system picks, either plain or from the
 * certificate manager's context for the loopback address, and runs acceptLoop on a daemon thread.
 * Connections are served one at a time: the request is read up to its header end plus any
 * Content-Length body, parsed, and looked up in the response source. toSend fixes the length and
 * adds Connection: close, and then the socket is closed. stop closes the listening socket, which
 * ends the loop.
 */
package com.dalvinia.net.http.server.diagnostic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.http.parsing.ParsingException;
import com.webperfcenter.net.ssl.ServerCertificateManager;
import com.webperfcenter.util.Debug;

/**
 * A web server on this machine (loopback, a free port) that answers each request with the
 * response its source gives (404 when none), one request per connection; secure, it shows a
 * certificate of the recording proxy's authority.
 */
public class DiagnosticWebServer {

	public DiagnosticWebServer(NetworkContext context, VUResponseSource source) {
		_context = context;
		_source = source;
	}

	/** Serves HTTPS instead of HTTP. */
	public void setSecure(boolean secure) {
		// Takes effect only when set before start, which reads it once.
		_secure = secure;
	}

	public synchronized void start() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		if (_secure) {
			try {
				// Port 0 lets the system pick a free port, which getPort reports; the backlog is
				// 50 pending connections.
				_socket = ServerCertificateManager.getInstance().getServerContext(loopback.getHostAddress()).getServerSocketFactory().createServerSocket(0, 50, loopback);
			} catch (GeneralSecurityException e) {
				throw new IOException("no server certificate for " + loopback.getHostAddress() + ": " + e.getMessage(), e);
			}
		} else
			_socket = new ServerSocket(0, 50, loopback);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "DiagnosticWebServer:" + _socket.getLocalPort());
		// A daemon thread, so the server doesn't keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop() {
		if (_socket == null)
			return;
		try {
			// Closing makes the blocked accept throw; acceptLoop then sees the socket closed and
			// exits.
			_socket.close();
		} catch (IOException e) {
			Debug.log.out("DiagnosticWebServer.stop()", e);
		}
	}

	/** The port listened on; -1 before start. */
	public synchronized int getPort() {
		return _socket == null ? -1 : _socket.getLocalPort();
	}

	private void acceptLoop() {
		while (!_socket.isClosed()) {
			try (Socket connection = _socket.accept()) {
				serve(connection);
			} catch (IOException e) {
				// Failures after stop are expected and aren't logged.
				if (!_socket.isClosed())
					Debug.log.out("DiagnosticWebServer - connection failed", e);
			}
		}
	}

	private void serve(Socket connection) throws IOException {
		// A client that sends nothing for 30 seconds makes a read time out, and that connection is
		// dropped.
		connection.setSoTimeout(30000);
		HttpResponse response;
		try {
			HttpRequest request = HttpAssembler.parseRequest(readRequest(connection.getInputStream()));
			response = _source.getResponseFor(request);
		} catch (ParsingException e) {
			// A request that can't be parsed gets the 404 from toSend.
			response = null;
		}
		connection.getOutputStream().write(toSend(response).toBytes());
		connection.getOutputStream().flush();
	}

	/** The response with a body length that fits what is sent, or a 404. */
	static HttpResponse toSend(HttpResponse response) {
		byte[] body = response == null ? new byte[0] : response.getBody() == null || response.getBody().peekBytes() == null
			? new byte[0] : response.getBody().peekBytes();
		HeaderSet headers = response == null ? new HeaderSet() : new HeaderSet(response.getHeaders().peekBytes());
		// The body is sent whole, so chunked encoding is dropped and Content-Length is set to the
		// real size, for example 0 for a 404.
		headers.removeHeaders(HeaderID.TRANSFER_ENCODING);
		headers.setHeaderValue(HeaderID.CONTENT_LENGTH, Integer.toString(body.length));
		headers.setHeaderValue(new HeaderID("Connection"), "close");
		StatusLine status = response == null ? new StatusLine(404, "Not Found") : response.getStatusLine();
		return new HttpResponse(status, headers, new MessageBody(body));
	}

	/** Reads the header block and as many body bytes as Content-Length says. */
	private static byte[] readRequest(InputStream in) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int newlines = 0;
		int b;
		while ((b = in.read()) >= 0) {
			data.write(b);
			// Counts line ends while skipping CR, so both CRLF CRLF and LF LF end the header
			// block; any other byte resets the count.
			if (b == '\n')
				newlines++;
			else if (b != '\r')
				newlines = 0;
			if (newlines == 2)
				break;
		}
		try {
			// Parses the headers read so far only to learn the body length.
			String length = HttpAssembler.parseRequest(data.toByteArray()).getHeaders().getHeaderValueByID(HeaderID.CONTENT_LENGTH);
			int remaining = length == null ? 0 : Integer.parseInt(length.trim());
			byte[] buf = new byte[8192];
			// Reads at most 8192 bytes at a time and stops early at end of stream.
			while (remaining > 0 && (b = in.read(buf, 0, Math.min(buf.length, remaining))) > 0) {
				data.write(buf, 0, b);
				remaining -= b;
			}
		} catch (ParsingException | NumberFormatException e) {
			// answered with a 404 by the caller
		}
		return data.toByteArray();
	}

	private final NetworkContext _context;
	private final VUResponseSource _source;
	private boolean _secure;
	private ServerSocket _socket;
}
