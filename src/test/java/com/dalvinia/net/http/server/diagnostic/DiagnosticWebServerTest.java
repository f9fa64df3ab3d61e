/*
 * Starts the diagnostic web server over a response source, then checks a URL against it with a
 * route finder. A response recorded for a request is served while that request is in flight. Once
 * the source is told the response completed, the same URL gets a 404. The server is stopped in
 * every case, so its port is freed even when an assertion fails.
 */
package com.dalvinia.net.http.server.diagnostic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.client.HttpRoute;
import com.dalvinia.net.http.client.RouteFinder;
import com.dalvinia.net.http.client.RouteFinderListener;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.webperfcenter.browser.BrowserProxySettings;

class DiagnosticWebServerTest {

	@Test
	void recordedResponsesAreServedToTheRequestsInFlight() throws Exception {
		// The source is shared: the test feeds it transactions, and the server answers from it.
		VUResponseSource source = new VUResponseSource();
		DiagnosticWebServer server = new DiagnosticWebServer(new NetworkContext(), source);
		server.start();
		try {
			String base = "http://localhost:" + server.getPort();
			// The recorded response uses chunked framing, with one 5-byte chunk and then the
			// terminator.
			HttpTransaction recorded = new HttpTransaction(HttpRequestFactory.createGET(base + "/page?x=1"),
				HttpAssembler.parseResponse("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\n"
					.getBytes(StandardCharsets.ISO_8859_1)), false);
			// Marks the recorded transaction as in flight, so the server can serve it for a
			// matching request.
			source.requestStarted(recorded, null);

			List<HttpRoute> routes = new ArrayList<HttpRoute>();
			// A single loopback address and default proxy settings give the finder one route to
			// check.
			RouteFinder finder = new RouteFinder(base + "/page?x=1", Collections.singletonList(InetAddress.getLoopbackAddress()),
				Collections.singletonList(new BrowserProxySettings()), true);
			// Only finished checks matter here; each finished route is collected for the
			// assertions after run.
			finder.addRouteFinderListener(new RouteFinderListener() {
				public void started(int num_to_check) {
				}

				public void startingRouteCheck(HttpRoute route) {
				}

				public void finishedRouteCheck(HttpRoute route) {
					routes.add(route);
				}

				public void finished() {
				}
			});
			// The routes list is read right after this call, so run finishes its checks before it
			// returns.
			finder.run();

			HttpRoute route = routes.get(0);
			assertNull(route._exception);
			assertTrue(route._successful);
			// The server sends the joined body with a Content-Length of 5, not the recorded
			// chunked framing.
			assertEquals("5", route._response.getHeaders().getHeaderValueByID(HeaderID.CONTENT_LENGTH));
			assertEquals("hello", new String(route._response.getBody().peekBytes(), StandardCharsets.ISO_8859_1));

			// After completion the transaction is no longer served, so the next check of the same
			// URL fails.
			source.responseCompleted(recorded, null);
			routes.clear();
			finder = new RouteFinder(base + "/page?x=1", Collections.singletonList(InetAddress.getLoopbackAddress()),
				Collections.singletonList(new BrowserProxySettings()), false);
			finder.addRouteFinderListener(new RouteFinderListener() {
				public void started(int num_to_check) {
				}

				public void startingRouteCheck(HttpRoute route) {
				}

				public void finishedRouteCheck(HttpRoute route) {
					routes.add(route);
				}

				public void finished() {
				}
			});
			finder.run();
			assertFalse(routes.get(0)._successful);
			assertEquals(404, routes.get(0)._response.getStatusLine().getStatusCode());
		} finally {
			server.stop();
		}
	}
}
