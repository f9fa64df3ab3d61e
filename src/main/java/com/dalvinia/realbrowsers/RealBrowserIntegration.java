/*
 * Runs a small HTTP server on a loopback port for the browser extension and routes each posted
 * message to the listeners registered for its type. getUrl starts the server on first use through
 * start, whose daemon thread accepts one connection at a time, reads one request, dispatches it,
 * and answers with an empty response before closing. Listeners are kept per type in copy-on-write
 * lists, so they can be registered while messages are being dispatched.
 */
package com.dalvinia.realbrowsers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.webperfcenter.util.Debug;

/**
 * The link with the browser extension: the handlers of each kind of message it sends. The
 * extension posts each message to this machine's loopback address, at {@link #getUrl()} followed
 * by the name of its {@link RBIMessageType}; the body is the message.
 */
public class RealBrowserIntegration {

	/** Handles the messages of one kind. */
	public interface MessageListener {
		void messageReceived(String message);
	}

	static final String PATH = "/rbi/";

	private static final RealBrowserIntegration INSTANCE = new RealBrowserIntegration();

	private final Map<RBIMessageType, List<MessageListener>> _listeners = new ConcurrentHashMap<RBIMessageType, List<MessageListener>>();
	private ServerSocket _socket;

	private RealBrowserIntegration() {
	}

	public static RealBrowserIntegration getInstance() {
		return INSTANCE;
	}

	public void addListener(RBIMessageType type, MessageListener listener) {
		// computeIfAbsent creates the list for a type atomically, so concurrent first
		// registrations share one list; a listener added twice gets each message twice.
		_listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<MessageListener>()).add(listener);
	}

	/** Hands the message to the listeners of its kind; a failing listener is logged and skipped. */
	public void messageReceived(RBIMessageType type, String message) {
		// A type with no listeners gets an empty list, so its message is dropped without a log
		// entry.
		for (MessageListener listener : _listeners.getOrDefault(type, Collections.<MessageListener>emptyList())) {
			try {
				listener.messageReceived(message);
			}
			catch (RuntimeException e) {
				Debug.log.out("RealBrowserIntegration - " + type + " listener failed on " + message, e);
			}
		}
	}

	/** The address the extension posts its messages to (the kind's name follows); starts listening. */
	public String getUrl() throws IOException {
		// Each call may start the server, so this is the way to get a reachable address, not a URL
		// built from getPort.
		return "http://127.0.0.1:" + start() + PATH;
	}

	/** The port listened on, or -1 before the first {@link #getUrl()}. */
	public synchronized int getPort() {
		return _socket == null ? -1 : _socket.getLocalPort();
	}

	private synchronized int start() throws IOException {
		// A closed socket is replaced by a new one, possibly on a different port, so a URL handed
		// out earlier may no longer reach the server.
		if (_socket == null || _socket.isClosed()) {
			// Port 0 lets the system choose a free port, the loopback address keeps the server off
			// other interfaces, and 50 is the connection backlog.
			final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Thread thread = new Thread(new Runnable() {
				public void run() {
					// Connections are served one after another on this thread; once the socket is
					// closed, accept throws and the loop ends without logging.
					while (!socket.isClosed()) {
						try (Socket connection = socket.accept()) {
							serve(connection);
						}
						catch (IOException e) {
							if (!socket.isClosed())
								Debug.log.out("RealBrowserIntegration - message failed", e);
						}
					}
				}
			}, "RealBrowserIntegration:" + socket.getLocalPort());
			thread.setDaemon(true);
			thread.start();
			_socket = socket;
		}
		return _socket.getLocalPort();
	}

	private void serve(Socket connection) throws IOException {
		// The ten-second read timeout keeps a silent client from holding the only serving thread
		// indefinitely.
		connection.setSoTimeout(10000);
		HttpRequest request = read(connection.getInputStream());
		String status = "404 Not Found";
		// Any OPTIONS request, as sent by a browser's CORS preflight, is answered 204 whatever its
		// path.
		if (request != null && "OPTIONS".equals(request.getRequestLine().getMethodString()))
			status = "204 No Content";
		else if (request != null && request.getRequestLine().getUrl().getPath().startsWith(PATH)) {
			try {
				// The rest of the path must be an exact constant name: "/rbi/HttpTransaction" is
				// dispatched, while "/rbi/httptransaction" makes valueOf throw
				// IllegalArgumentException and gets 404.
				RBIMessageType type = RBIMessageType.valueOf(request.getRequestLine().getUrl().getPath().substring(PATH.length()));
				byte[] body = request.getContentBytes();
				// A missing body is delivered as an empty string; messageReceived keeps listener
				// failures to itself, so the only thing that turns a posted message into a 404 is
				// an unknown type.
				messageReceived(type, body == null ? "" : new String(body, StandardCharsets.UTF_8));
				status = "204 No Content";
			}
			catch (IllegalArgumentException e) {
				Debug.log.out("RealBrowserIntegration - unknown message " + request.getRequestLine());
			}
		}
		OutputStream out = connection.getOutputStream();
		// Every reply has an empty body, closes the connection, and allows requests from any
		// origin with POST or OPTIONS.
		out.write(("HTTP/1.1 " + status + "\r\nAccess-Control-Allow-Origin: *\r\nAccess-Control-Allow-Methods: POST, OPTIONS\r\n"
			+ "Access-Control-Allow-Headers: Content-Type\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/** Reads a request: its headers, then as many body bytes as Content-Length says. */
	private static HttpRequest read(InputStream in) throws IOException {
		HttpAssembler<HttpRequest> assembler = HttpAssembler.forRequest();
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		// last holds the previous byte other than CR, so both "\n\n" and "\r\n\r\n" end the
		// headers.
		int b, last = -1;
		while ((b = in.read()) >= 0) {
			head.write(b);
			if (b == '\n' && last == '\n')
				break;
			if (b != '\r')
				last = b;
		}
		byte[] bytes = head.toByteArray();
		assembler.append(bytes, 0, bytes.length);
		HttpRequest request = assembler.getMessage();
		// Null when the header bytes don't form a request, for example when the stream ended
		// early; serve then answers 404.
		if (request == null)
			return null;
		String length = request.getHeaders().getHeaderValueByID(HeaderID.CONTENT_LENGTH);
		int remaining;
		try {
			// No Content-Length means no body; an unparsable one returns the request without
			// reading any body.
			remaining = length == null ? 0 : Integer.parseInt(length.trim());
		}
		catch (NumberFormatException e) {
			return request;
		}
		byte[] buf = new byte[8192];
		// Reads at most 8192 bytes at a time and never past Content-Length, so the read doesn't
		// wait on a connection the client keeps open; a stream that ends early stops the loop, and
		// whatever the assembler holds is returned.
		while (remaining > 0 && (b = in.read(buf, 0, Math.min(buf.length, remaining))) > 0) {
			assembler.append(buf, 0, b);
			remaining -= b;
		}
		return assembler.getMessage();
	}
}
