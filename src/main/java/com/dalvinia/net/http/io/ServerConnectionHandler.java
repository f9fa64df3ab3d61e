/*
 * A client connection to one server. transact writes a request and reads the response head, then
 * the body framed by Content-Length or chunks, or read until the server closes. It parses the raw
 * bytes with HttpAssembler and sets the result on the transaction. exchange opens the socket on
 * demand, to a redirect target when the NetworkContext gives one. It closes the socket after a
 * response when either side asks, when the body ran to the end of the stream, or when keep-alive
 * is off. Every byte moved is counted and throttled, and transact is synchronized, so one
 * transaction at a time uses the socket.
 */
package com.dalvinia.net.http.io;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import com.dalvinia.net.hostname.HostnameResolver;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.http.parsing.ParsingException;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.Error;

/**
 * A connection to a server ("host:port") that sends requests and receives their responses over
 * HTTP/1.1. The connection is kept open between transactions while the server allows it
 * (keep-alive) and opened again when it was closed.
 */
public class ServerConnectionHandler extends ChannelConnectionHandler {

	public ServerConnectionHandler(String hostport) {
		_hostport = hostport;
	}

	/** "host:port" of the server. */
	public String getHostPort() {
		return _hostport;
	}

	/** The handler of the plain connection under this one: itself for a plain connection. */
	public ChannelConnectionHandler getUnderlyingChannelHandler() {
		// A secure subclass can return the plain handler beneath it.
		return this;
	}

	/** The assembler of the request being sent, or null when none is. */
	public HttpAssembler<?> getAssembler() {
		return _assembler;
	}

	/** The assembler of the request being sent: set by the sender while it is assembled. */
	public void setAssembler(HttpAssembler<?> assembler) {
		_assembler = assembler;
	}

	/** The response received so far for the transaction in flight, or null. */
	public HttpResponse peekResponse() {
		// Reset to null when transact starts and set only once a whole response has been parsed.
		return _response;
	}

	/** Where requests are sent instead of their server (see {@link NetworkContext#getHostRedirect}). */
	void setNetworkContext(NetworkContext context) {
		// With no context there is no redirect and no throttling.
		_context = context;
	}

	/** Told when the connection is opened and closed; may be null. */
	void setConnectionListener(ConnectionListener listener) {
		_connection_listener = listener;
	}

	/** See {@link ServerConnectionHandlerPool#setConnectionSettings}. */
	void setConnectionSettings(int receive_buffer_size, boolean use_sni, String ssl_protocol) {
		// A size of 0 or less keeps the system's receive buffer, as open shows.
		_receive_buffer_size = receive_buffer_size;
		_use_sni = use_sni;
		// A null protocol falls back to "TLS".
		_ssl_protocol = ssl_protocol == null ? "TLS" : ssl_protocol;
	}

	protected boolean useSNI() {
		return _use_sni;
	}

	protected String getSslProtocol() {
		return _ssl_protocol;
	}

	/** When false, each transaction gets a connection of its own. */
	public void setKeepAlive(boolean keep_alive) {
		// Checked after every response: when false, the socket is closed, and the next exchange
		// opens a new one.
		_keep_alive = keep_alive;
	}

	/**
	 * Sends the transaction's request and receives its response in a thread of its own; the
	 * transaction listeners are told of the progress (responseCompleted or transactionFailure
	 * ends it).
	 */
	public void sendRequest(final HttpTransaction txn) {
		// Runs transact on a daemon thread named after the host:port, so it never keeps the JVM
		// alive; the caller returns at once and learns the outcome only through the listeners.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Dropped, since transact already closed the connection and fired
					// transactionFailure.
					transact(txn);
				} catch (IOException e) {
					// the listeners were told
				}
			}
		}, "HTTP " + _hostport);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Sends the transaction's request and waits for its response, which is set on the
	 * transaction. A kept-alive connection that the server closed before answering is opened
	 * again and the request sent once more; a timeout fails the transaction without sending it again.
	 * @throws IOException when the exchange fails (its message says how); the listeners were told
	 *         of the failure
	 */
	public synchronized HttpResponse transact(HttpTransaction txn) throws IOException {
		_response = null;
		try {
			// Whether the socket was open before this call; a failure on a fresh connection is not
			// retried.
			boolean reused = _socket != null;
			try {
				return exchange(txn);
			} catch (IOException e) {
				// No retry once a response byte has arrived, since the server may already have
				// acted on the request, and none on a timeout. Otherwise a kept-alive socket the
				// server closed while idle fails on its first read, and the request goes once more
				// over a new socket.
				if (!reused || _response_started || e instanceof SocketTimeoutException)
					throw e;
				// A normal close, so the connection listener sees no error; exchange then reopens,
				// since _socket is null.
				close(null);
				fireTransactionRestarted(txn);
				return exchange(txn);
			}
		} catch (IOException e) {
			String description = describe(e);
			// Any failure, the retry's included, closes the connection with the error and tells
			// the listeners before the described exception is thrown.
			close(new Error(description, e.toString(), e));
			fireTransactionFailure(txn, new Error(description, e.toString(), e));
			throw new IOException(description, e);
		}
	}

	/**
	 * Turns the exception into the message callers see, such as "timeout waiting for h:80" or
	 * "unable to connect to h:80: " followed by the cause.
	 */
	private String describe(IOException e) {
		if (e instanceof SocketTimeoutException)
			return "timeout waiting for " + _hostport;
		if (e instanceof java.net.ConnectException)
			return "unable to connect to " + _hostport + ": " + e.getMessage();
		if (e instanceof java.net.UnknownHostException)
			return "unknown host " + e.getMessage();
		return "connection to " + _hostport + " failed: " + (e.getMessage() == null ? e.toString() : e.getMessage());
	}

	private HttpResponse exchange(HttpTransaction txn) throws IOException {
		// Reset on each attempt, so responseStarted fires once per attempt, at its first byte.
		_response_started = false;
		if (_socket == null)
			open();
		// The metrics and listeners bracket the write: started before the first byte, completed
		// after the flush.
		txn.getMetrics().requestStarted();
		fireRequestStarted(txn);
		byte[] request = toBytes(txn.getRequest());
		_out.write(request);
		_out.flush();
		countWritten(request.length);
		txn.getMetrics().requestCompleted();
		fireRequestCompleted(txn);
		boolean head = "HEAD".equalsIgnoreCase(txn.getRequest().getRequestLine().getMethodString());
		ByteArrayOutputStream raw;
		ResponseHead info;
		do {
			raw = new ByteArrayOutputStream();
			info = readHead(raw, txn);
		} while (info.code >= 100 && info.code < 200 && info.code != 101);
		boolean until_close = false;
		// HEAD, 204 and 304 have no body; chunked wins over Content-Length, and with neither the
		// body runs until the server closes.
		if (head || info.code == 204 || info.code == 304)
			; // no body
		else if (info.chunked)
			readChunked(raw);
		else if (info.length >= 0)
			readFully(raw, info.length);
		else
			until_close = readUntilClose(raw);
		HttpResponse response;
		try {
			// The raw bytes hold the head as well as the body, so the parser gets the whole
			// message.
			response = HttpAssembler.parseResponse(raw.toByteArray());
		} catch (ParsingException e) {
			throw new IOException("unreadable response from " + _hostport + ": " + e.getMessage(), e);
		}
		_response = response;
		txn.setResponse(response);
		String request_connection = txn.getRequest().getHeaders().getHeaderValueByID(new HeaderID("Connection"));
		txn.getMetrics().responseCompleted();
		fireResponseCompleted(txn);
		// E.g. an HTTP/1.0 response without Connection: keep-alive sets info.close, so the socket
		// is closed after it.
		if (until_close || !_keep_alive || info.close || (request_connection != null && request_connection.toLowerCase(Locale.ROOT).contains("close")))
			close(null);
		return response;
	}

	/**
	 * The request as sent to the server: an absolute URL goes in the request line as its path
	 * and query (the Host header names the server).
	 */
	private static byte[] toBytes(HttpRequest request) {
		HttpUrl url = request.getRequestLine().getUrl();
		// A request line without a protocol is already in origin form and is sent as it is.
		if (url.getProtocol() == null)
			return request.toBytes();
		String pathquery = url.getPathQuery();
		if (pathquery == null || pathquery.isEmpty())
			pathquery = "/";
		else if (!pathquery.startsWith("/"))
			pathquery = "/" + pathquery;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A request line without a version is sent as HTTP/1.1.
		byte[] line = (request.getRequestLine().getMethodString() + " " + pathquery + " " + (request.getRequestLine().getVersion() == null ? "HTTP/1.1" : request.getRequestLine().getVersion()) + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
		out.write(line, 0, line.length);
		HeaderSet headers = request.getHeaders();
		// Host comes from the URL only when the request has none.
		if (headers.getHeaderValueByID(HeaderID.HOST) == null) {
			byte[] host = ("Host: " + url.getHostPort() + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
			out.write(host, 0, host.length);
		}
		out.write(headers.peekBytes(), 0, headers.getLength());
		MessageBody body = request.getBody();
		if (body != null && body.peekBytes() != null)
			out.write(body.peekBytes(), 0, body.getLength());
		return out.toByteArray();
	}

	private static class ResponseHead {
		int code;
		/**
		 * -1 means the head had no Content-Length.
		 */
		long length = -1;
		boolean chunked;
		boolean close;
	}

	/** Reads the status line and headers into raw; fires responseStarted at the first byte. */
	private ResponseHead readHead(ByteArrayOutputStream raw, HttpTransaction txn) throws IOException {
		ResponseHead head = new ResponseHead();
		String status = readLine(raw, txn);
		// Blank lines before the status line are skipped.
		while (status.isEmpty())
			status = readLine(raw, txn);
		String[] parts = status.split(" ");
		// "HTTP/1.1 200 OK" splits into a version and a code; a status line with only one part is
		// rejected.
		if (parts.length < 2 || !parts[0].startsWith("HTTP/"))
			throw new IOException("not an HTTP response from " + _hostport + ": " + status);
		try {
			head.code = Integer.parseInt(parts[1]);
		} catch (NumberFormatException e) {
			throw new IOException("no status code from " + _hostport + ": " + status);
		}
		// HTTP/1.0 starts closed and HTTP/1.1 starts open; the Connection header below can change
		// either.
		head.close = parts[0].equals("HTTP/1.0");
		String line;
		while (!(line = readLine(raw, txn)).isEmpty()) {
			int colon = line.indexOf(':');
			// Lines without a colon, or starting with one, are ignored.
			if (colon <= 0)
				continue;
			String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
			String value = line.substring(colon + 1).trim().toLowerCase(Locale.ROOT);
			if (name.equals("content-length"))
				head.length = Long.parseLong(value);
			else if (name.equals("transfer-encoding"))
				head.chunked = value.contains("chunked");
			else if (name.equals("connection"))
				head.close = value.contains("close") || (head.close && !value.contains("keep-alive"));
		}
		return head;
	}

	/** Reads a line (to LF) into raw; returns it without its terminator. */
	private String readLine(ByteArrayOutputStream raw, HttpTransaction txn) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		while (true) {
			int b = _in.read();
			if (b < 0)
				throw new EOFException("connection to " + _hostport + " closed by the server");
			// The first byte of the response stamps responseStarted; chunk lines pass a null txn,
			// since they come after the head anyway.
			if (!_response_started && txn != null) {
				_response_started = true;
				txn.getMetrics().responseStarted();
				fireResponseStarted(txn);
			}
			// Counted one byte at a time, so throttling here is per byte.
			countRead(1);
			raw.write(b);
			if (b == '\n')
				break;
			line.write(b);
		}
		// The trim drops the CR of a CRLF ending.
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1).trim();
	}

	private void readChunked(ByteArrayOutputStream raw) throws IOException {
		while (true) {
			String size = readLine(raw, null);
			int semi = size.indexOf(';');
			long length;
			try {
				length = Long.parseLong((semi >= 0 ? size.substring(0, semi) : size).trim(), 16);
			} catch (NumberFormatException e) {
				throw new IOException("bad chunk size from " + _hostport + ": " + size);
			}
			if (length == 0) {
				// trailers up to the empty line
				while (!readLine(raw, null).isEmpty())
					;
				return;
			}
			readFully(raw, length);
			// Consumes the CRLF after the chunk data.
			readLine(raw, null);
		}
	}

	private void readFully(ByteArrayOutputStream raw, long length) throws IOException {
		byte[] buf = new byte[8192];
		while (length > 0) {
			// Reads no more than what is left, so the bytes of a following response are not taken.
			int n = _in.read(buf, 0, (int)Math.min(buf.length, length));
			if (n < 0)
				throw new EOFException("connection to " + _hostport + " closed before the end of the response");
			countRead(n);
			raw.write(buf, 0, n);
			length -= n;
		}
	}

	/** @return true: the connection is closed at the end */
	private boolean readUntilClose(ByteArrayOutputStream raw) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		// Ends only when the server closes; the read timeout set in open still applies to each
		// read.
		while ((n = _in.read(buf)) >= 0) {
			countRead(n);
			raw.write(buf, 0, n);
		}
		return true;
	}

	/** The "host:port" connected to: the server's, or the one the network context redirects to. */
	private String getTarget() {
		String redirect = _context == null ? null : _context.getHostRedirect(isSecure());
		// Without a redirect, the port is made explicit for the scheme chosen by isSecure.
		return redirect != null ? redirect : HttpConstants.makeHostPortExplicit(_hostport, isSecure());
	}

	protected boolean isSecure() {
		// The plain connection; a secure subclass overrides this, and it selects the default port
		// and the redirect.
		return false;
	}

	private void open() throws IOException {
		String target = getTarget();
		String host = HostHeaderParser.getHost(target);
		int port = HostHeaderParser.getPort(target, isSecure());
		SocketChannel channel = SocketChannel.open();
		// Set before connecting, so getConnection already works in connectionInitiated.
		setConnection(channel);
		if (_connection_listener != null)
			_connection_listener.connectionInitiated(this);
		try {
			// Only the first resolved address is tried.
			InetAddress[] addresses = RESOLVER.getAddresses(host);
			// The virtual-user HTTP timeout, clamped to int milliseconds, bounds both the connect
			// and every later read.
			int timeout = (int)Math.min(Integer.MAX_VALUE, SystemProperties.getInstance().getVuHttpTimeout().toMilliSeconds());
			Socket socket = channel.socket();
			// Set before connect, since TCP negotiates its receive window scaling when the
			// connection is made.
			if (_receive_buffer_size > 0)
				socket.setReceiveBufferSize(_receive_buffer_size);
			socket.connect(new InetSocketAddress(addresses[0], port), timeout);
			socket.setSoTimeout(timeout);
			socket.setTcpNoDelay(true);
			// layer gets the host from _hostport, not from any redirect target, together with the
			// target's port.
			_socket = layer(socket, HostHeaderParser.getHost(_hostport), port);
			_in = new java.io.BufferedInputStream(_socket.getInputStream());
			_out = new java.io.BufferedOutputStream(_socket.getOutputStream());
		} catch (IOException e) {
			// The channel is closed before the failure goes on to transact.
			channel.close();
			throw e;
		}
		if (_connection_listener != null)
			_connection_listener.connectionOpened(this);
	}

	/** The bytes read are counted, and take as long as the user's network speed says. */
	@Override
	protected void countRead(int count) {
		super.countRead(count);
		// Throttling blocks the caller for as long as the context decides, so reads and writes
		// follow the user's network speed.
		if (_context != null)
			_context.throttle(count);
	}

	/** The bytes written are counted, and take as long as the user's network speed says. */
	@Override
	protected void countWritten(int count) {
		super.countWritten(count);
		if (_context != null)
			_context.throttle(count);
	}

	/** The socket the messages go over: the plain one here; a secure connection layers TLS on it. */
	protected Socket layer(Socket plain, String server_host, int port) throws IOException {
		// A secure subclass overrides this to wrap the plain socket in TLS.
		return plain;
	}

	/** Closes the connection, if open; the connection listener is told. */
	public void close() {
		close(null);
	}

	private void close(Error error) {
		// Read once and cleared before closing, so a second close returns at once and the listener
		// hears of each connection only once.
		Socket socket = _socket;
		if (socket == null)
			return;
		_socket = null;
		try {
			socket.close();
			if (getConnection() != null)
				getConnection().close();
		} catch (IOException e) {
			Debug.log.out("ServerConnectionHandler.close() - " + _hostport, e);
		}
		if (_connection_listener != null)
			_connection_listener.connectionClosed(this, error);
	}

	@Override
	public String toString() {
		return _hostport;
	}

	/**
	 * One resolver shared by every handler.
	 */
	private static final HostnameResolver RESOLVER = LocalHostnameResolverFactory.INSTANCE.createResolver();

	private final String _hostport;
	private volatile HttpAssembler<?> _assembler;
	private volatile HttpResponse _response;
	private volatile NetworkContext _context;
	private volatile ConnectionListener _connection_listener;
	private volatile boolean _keep_alive = true;
	private volatile int _receive_buffer_size;
	private volatile boolean _use_sni = true;
	private volatile String _ssl_protocol = "TLS";
	/**
	 * Null while no connection is open; exchange opens one when it finds it null.
	 */
	private volatile Socket _socket;
	/**
	 * Set at the first byte of a response; transact uses it to refuse a retry.
	 */
	private volatile boolean _response_started;
	/**
	 * Replaced with new streams each time open succeeds.
	 */
	private InputStream _in;
	private OutputStream _out;
}
