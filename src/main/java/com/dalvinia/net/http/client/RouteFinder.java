/*
 * Builds one HttpRoute for every pair of local address and proxy setting, then, on a daemon
 * thread, tries each route in turn by sending a plain GET and recording the response, success flag
 * or exception on the route. Listeners hear started from the thread that calls start, then
 * startingRouteCheck and finishedRouteCheck around each route and finished at the end, all from
 * the checking thread. Listeners must be added before start to receive started; the copy-on-write
 * list lets one be added during the run without disturbing iteration.
 */
package com.dalvinia.net.http.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.ParsingException;
import com.webperfcenter.browser.BrowserProxySettings;

/**
 * Tries a GET of a URL along every route: from each local address, through each proxy
 * configuration, on its own thread, and tells the listeners how each route went.
 */
public class RouteFinder extends Thread {

	/**
	 * Used both as the connect timeout and as the read timeout, in milliseconds, so a silent route
	 * fails after ten seconds on any single read.
	 */
	private static final int TIMEOUT_MS = 10000;

	/**
	 * @param keep_content false to read only the status line and headers of each answer
	 */
	public RouteFinder(String url, List<InetAddress> addresses, List<BrowserProxySettings> proxies, boolean keep_content) {
		super("RouteFinder " + url);
		setDaemon(true);
		_url = url;
		_keep_content = keep_content;
		// Addresses form the outer loop, so two addresses and three proxies give the order a0p0,
		// a0p1, a0p2, a1p0, a1p1, a1p2; an empty list on either side leaves no route.
		for (InetAddress address : addresses)
			for (BrowserProxySettings proxy : proxies)
				_routes.add(new HttpRoute(address, proxy));
	}

	public void addRouteFinderListener(RouteFinderListener listener) {
		_listeners.add(listener);
	}

	/** Tells the listeners, on the caller's thread, how many routes will be checked, then starts the checks. */
	@Override
	public synchronized void start() {
		// started is called before the thread starts, so listeners learn the total before any
		// startingRouteCheck arrives.
		for (RouteFinderListener listener : _listeners)
			listener.started(_routes.size());
		super.start();
	}

	@Override
	public void run() {
		// Routes are checked one after another, not in parallel; check records its failures on the
		// route instead of throwing them, so every route gets both listener calls.
		for (HttpRoute route : _routes) {
			for (RouteFinderListener listener : _listeners)
				listener.startingRouteCheck(route);
			check(route);
			for (RouteFinderListener listener : _listeners)
				listener.finishedRouteCheck(route);
		}
		for (RouteFinderListener listener : _listeners)
			listener.finished();
	}

	private void check(HttpRoute route) {
		try {
			HttpUrl url = new HttpUrl(_url);
			boolean secure = "https".equalsIgnoreCase(url.getProtocol());
			// A URL without a host, or with a scheme other than http or https, fails here and is
			// recorded as the route's exception.
			if (url.getHostPort() == null || !(secure || "http".equalsIgnoreCase(url.getProtocol())))
				throw new IOException("not an http(s) URL: " + _url);
			String host = HostHeaderParser.getHost(url.getHostPort());
			int port = HostHeaderParser.getPort(url.getHostPort(), secure);
			BrowserProxySettings proxy = route._proxy;
			// The HTTPS or HTTP proxy of the configuration is chosen by the target's scheme; with
			// no configuration the host is null and the port 0.
			String proxy_host = proxy == null ? null : secure ? proxy.getHttpsProxyHost() : proxy.getHttpProxyHost();
			int proxy_port = proxy == null ? 0 : secure ? proxy.getHttpsProxyPort() : proxy.getHttpProxyPort();
			// An empty host counts as no proxy, so a configuration with only an HTTP proxy
			// connects an https URL directly.
			boolean via_proxy = proxy_host != null && !proxy_host.isEmpty();
			try (Socket socket = new Socket()) {
				socket.setSoTimeout(TIMEOUT_MS);
				// Port 0 lets the system pick the local port; binding fixes which local address
				// the connection leaves from.
				socket.bind(new InetSocketAddress(route._outgoing_address, 0));
				socket.connect(via_proxy ? new InetSocketAddress(proxy_host, proxy_port) : new InetSocketAddress(host, port), TIMEOUT_MS);
				Socket channel = socket;
				// HTTPS through a proxy needs a CONNECT tunnel first; TLS then runs over the same
				// socket.
				if (via_proxy && secure) {
					send(socket, "CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n\r\n");
					byte[] answer = readHead(socket.getInputStream());
					int status = HttpAssembler.parseResponse(answer).getStatusLine().getStatusCode();
					// Any status other than 200 means there is no tunnel: the proxy's answer is
					// kept as the response while _successful stays false.
					if (status != 200) {
						route._response = HttpAssembler.parseResponse(answer);
						return;
					}
				}
				if (secure) {
					// autoClose true makes closing the TLS socket close the plain one too; a
					// failed handshake throws an IOException, which is recorded on the route.
					SSLSocket ssl = (SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
					ssl.startHandshake();
					channel = ssl;
				}
				// A plain HTTP proxy needs the absolute URL as the request target, while a direct
				// connection or a tunnel takes only the path and query.
				String target = via_proxy && !secure ? _url : url.getPathQuery();
				send(channel, "GET " + target + " HTTP/1.1\r\nHost: " + url.getHostPort() + "\r\nConnection: close\r\n\r\n");
				// Connection: close lets readAll stop at the end of the stream; readHead stops at
				// the blank line without waiting for the body.
				byte[] answer = _keep_content ? readAll(channel.getInputStream()) : readHead(channel.getInputStream());
				route._response = HttpAssembler.parseResponse(answer);
				// Redirects and other statuses below 400 count as success.
				route._successful = route._response.getStatusLine().getStatusCode() < 400;
			}
		} catch (IOException | ParsingException | RuntimeException e) {
			// Catching RuntimeException too keeps, for example, an out-of-range proxy port
			// rejected by InetSocketAddress from ending the thread and skipping the remaining
			// routes.
			route._exception = e;
		}
	}

	private static void send(Socket socket, String text) throws IOException {
		OutputStream out = socket.getOutputStream();
		// ISO-8859-1 turns each char into one byte, as HTTP header text expects.
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/** Reads up to the end of the header block (or of the data). */
	private static byte[] readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		// state counts line feeds seen with only carriage returns between them and reaches 2 at
		// the blank line that ends the headers; for "HTTP/1.1 200 OK\r\n\r\n" it becomes 1 at the
		// first \n, stays 1 over the \r and becomes 2 at the second \n, and a bare "\n\n" ends the
		// head as well.
		int state = 0;
		int b;
		while ((b = in.read()) >= 0) {
			head.write(b);
			if (b == '\n')
				state++;
			else if (b != '\r')
				state = 0;
			if (state == 2)
				break;
		}
		return head.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// Reads until read returns -1 at the end of the stream; a read timeout throws instead.
		while ((n = in.read(buf)) > 0)
			all.write(buf, 0, n);
		return all.toByteArray();
	}

	private final String _url;
	private final boolean _keep_content;
	/**
	 * Filled once in the constructor and only read afterwards.
	 */
	private final List<HttpRoute> _routes = new ArrayList<HttpRoute>();
	private final List<RouteFinderListener> _listeners = new CopyOnWriteArrayList<RouteFinderListener>();
}
