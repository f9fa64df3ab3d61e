/*
 * Exercises the Recorder singleton as a recording proxy. Each test sends requests through its HTTP
 * port to a local HttpServer, then checks what the current testcase or repository recorded. Setup
 * points the workspace at a temporary directory and starts the server on a free loopback port. It
 * sets manual ports of 0 and starts a recording named 'New Recording 1' into a fresh
 * Recordings.wpt. It then builds a client proxied through the port the recorder took. Teardown
 * stops recording, turns manual ports off, stops the server and restores the workspace.
 * Browser-extension messages are posted directly to RealBrowserIntegration's URL.
 */
package com.webperfcenter.trainer.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.server.proxy.GlobalBlockList;
import com.dalvinia.net.http.server.proxy.UrlIntercept;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.playback.actions.PlaybackSelectionListenerAction;
import com.dalvinia.plugin.wpicore.playback.actions.PlaybackSelectionListenerAction.TestcaseSelectionStatus;
import com.dalvinia.plugin.wpicore.recording.StopAction;
import com.dalvinia.plugin.wpicore.selections.SingleTestcaseMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.realbrowsers.BrowserHttpTransactionHandler;
import com.dalvinia.realbrowsers.NavigationPageBreakHandler;
import com.dalvinia.realbrowsers.RBIMessageType;
import com.dalvinia.realbrowsers.RealBrowserIntegration;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.async.AsyncUpdater;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;

class RecorderTest {

	@TempDir
	Path _dir;
	private String _workspace;
	private HttpServer _server;
	private WptRepository _repository;
	private HttpClient _client;
	private final Recorder _recorder = Recorder.getInstance();

	@BeforeEach
	void startServersAndRecording() throws Exception {
		// Saved so stop can restore it, or clear it when there was none.
		_workspace = System.getProperty("wpicore.workspace");
		System.setProperty("wpicore.workspace", _dir.toString());
		InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
		// A backlog of 0 leaves the queue length to the system default.
		_server = HttpServer.create(loopback, 0);
		_server.createContext("/", RecorderTest::answer);
		_server.start();

		// Manual ports of 0 let the proxy take free ports, and getInUseHttpPort then reports the
		// HTTP one in use.
		SystemProperties.getInstance().setManualConfigurePorts(true);
		SystemProperties.getInstance().setPort(0);
		SystemProperties.getInstance().setSecurePort(0);
		_repository = new WptRepository(new File(_dir.toFile(), "Recordings.wpt"));
		// The third argument is null here, where the modem test passes MODEM_56K.
		new RecordCommand("New Recording 1", _repository, null).execute();
		_client = clientThrough(_recorder.getInUseHttpPort());
	}

	@AfterEach
	void stop() {
		// Stopping the recording first leaves the recorder idle for the next test's RecordCommand.
		_recorder.setRecording(false);
		SystemProperties.getInstance().setManualConfigurePorts(false);
		_server.stop(0);
		if (_workspace == null)
			System.clearProperty("wpicore.workspace");
		else
			System.setProperty("wpicore.workspace", _workspace);
	}

	/** Pages are HTML naming their path; /style.css is a style sheet. */
	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = "page " + path;
		// Only a path ending in .css gets text/css, which the tests use for /style.css and
		// /style.css?3, since a query is not part of the path.
		exchange.getResponseHeaders().add("Content-Type", path.endsWith(".css") ? "text/css" : "text/html");
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The length is the UTF-8 byte count of the body. For example, 'page /home' is 10 bytes.
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A client that goes through the proxy port. */
	private static HttpClient clientThrough(int port) {
		// Plain HTTP/1.1 keeps the client from offering an HTTP/2 upgrade to the proxy, and the
		// proxy selector sends every request through the recorder's port.
		return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
			.proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", port))).connectTimeout(Duration.ofSeconds(10)).build();
	}

	private String url(String path) {
		// Built from the server's actual port, since it was bound to port 0.
		return "http://127.0.0.1:" + _server.getAddress().getPort() + path;
	}

	private String send(HttpRequest.Builder request) throws Exception {
		HttpResponse<String> response = _client.send(request.timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString());
		// Joins status and body with a space, for example '200 page /check', so tests compare both
		// in one string.
		return response.statusCode() + " " + response.body();
	}

	private static String pathOf(HttpTransaction txn) {
		return txn.getRequest().getRequestLine().getUrl().getPathQuery();
	}

	@Test
	void aRecordingAtModemSpeedSendsTheRequestsAtThatSpeed() throws Exception {
		// The first recording is stopped and a second started at MODEM_56K. The client is rebuilt
		// because the port in use is read again.
		_recorder.setRecording(false);
		new RecordCommand("New Recording 2", _repository, NetworkSpeedSettingManager.MODEM_56K).execute();
		_client = clientThrough(_recorder.getInUseHttpPort());
		long start = System.nanoTime();

		// 8000 bytes at 56K (7168 bytes a second)
		send(HttpRequest.newBuilder(URI.create(url("/upload"))).POST(HttpRequest.BodyPublishers.ofString("x".repeat(8000))));

		// 8000 / 7168 is about 1.12 s, so at least one second must have passed. The message gives
		// the elapsed milliseconds.
		assertTrue(System.nanoTime() - start >= 1000000000L, (System.nanoTime() - start) / 1000000 + " ms");
	}

	@Test
	void afterStopTheRecordedTestcaseIsOfferedForReplay() throws Exception {
		// Captured while recording, because after the stop it is the selection that is checked.
		HTTPTestCase testcase = _recorder.getCurrentTestcase();
		send(HttpRequest.newBuilder(URI.create(url("/home"))));
		// Stops as the stop action does, after which the repository and that testcase must be
		// viable for replay in the application's current state.
		StopAction.stopRecording();

		assertEquals(TestcaseSelectionStatus.VIABLE_FOR_REPLAY, PlaybackSelectionListenerAction.isSelectionViable(
			new SingleTestcaseMultipleElementsSelection(_repository, testcase, null, Collections.emptyList()), AppStateMonitor.getInstance().getState()));
	}

	@Test
	void eachPageGetsTheTimeUntilTheNextPageAsThinkTime() throws Exception {
		send(HttpRequest.newBuilder(URI.create(url("/one"))));
		// The 600 ms pause becomes the first page's think time, and the 300 ms after /two becomes
		// the last page's think time at the stop.
		Thread.sleep(600);
		send(HttpRequest.newBuilder(URI.create(url("/two"))));
		Thread.sleep(300);
		Display display = Display.getDefault();
		Display old = AsyncUpdater.getInstance().getDisplay();
		// The SWT display is swapped into AsyncUpdater so the refresh posted when recording stops
		// runs on this thread. readAndDispatch drains it until nothing is queued.
		AsyncUpdater.getInstance().setDisplay(display);
		AtomicInteger refreshes = new AtomicInteger();
		RefreshManager.Refreshable editor = refreshes::incrementAndGet;
		RefreshManager.getInstance().addRefreshableWithExplicitDispose(editor);
		try {
			_recorder.setRecording(false);
			while (display.readAndDispatch())
				;
		} finally {
			RefreshManager.getInstance().removeRefreshable(editor);
			// Restored in finally so other tests keep the previous display.
			AsyncUpdater.getInstance().setDisplay(old);
		}

		// the open editor shows the last page's think time, set at the stop
		assertTrue(refreshes.get() > 0);
		List<WebPage> pages = _repository.getTestcaseList().get(0).getWebPages();
		assertEquals(2, pages.size());
		// Think time is the gap from one page's stop to the next page's start. For example, a stop
		// at 1000 and a start at 1620 give 620. The bounds of 500 and 200 leave room for timing.
		assertEquals(pages.get(1).getStartTime() - pages.get(0).getStopTime(), pages.get(0).getTimeDelay());
		assertTrue(pages.get(0).getTimeDelay() >= 500, "think time " + pages.get(0).getTimeDelay());
		assertTrue(pages.get(1).getTimeDelay() >= 200, "think time " + pages.get(1).getTimeDelay());
	}

	@Test
	void theBrowsersNavigationsBreakPagesThatReferrersWouldJoin() throws Exception {
		// Routes the extension's HttpTransaction messages to the handler that breaks pages at
		// navigations.
		RealBrowserIntegration.getInstance().addListener(RBIMessageType.HttpTransaction, new NavigationPageBreakHandler());
		HTTPTestCase testcase = _recorder.getCurrentTestcase();
		send(HttpRequest.newBuilder(URI.create(url("/one"))));
		// A style sheet whose Referer is /one joins the first page.
		send(HttpRequest.newBuilder(URI.create(url("/style.css"))).header("Referer", url("/one")));
		// the extension reports the navigation before the proxy sees it
		report(url("/two"), true);
		send(HttpRequest.newBuilder(URI.create(url("/two"))).header("Referer", url("/one")));
		// and after: the page is split at the navigation
		send(HttpRequest.newBuilder(URI.create(url("/three"))).header("Referer", url("/two")));
		send(HttpRequest.newBuilder(URI.create(url("/style.css?3"))).header("Referer", url("/three")));
		report(url("/three"), true);

		List<WebPage> pages = testcase.getWebPages();
		// Page one holds /one and its style sheet, /two stands alone, and /three starts the third
		// page with its style sheet as second transaction.
		assertEquals(3, pages.size());
		assertEquals(2, pages.get(0).getTransactions().size());
		assertEquals("/two", pathOf(pages.get(1).getTransaction(0)));
		assertEquals(1, pages.get(1).getTransactions().size());
		assertEquals("/style.css?3", pathOf(pages.get(2).getTransaction(1)));
	}

	/** Posts a transaction message as the browser extension does: a navigation, or a request the browser sent. */
	private static void report(String url, boolean navigation) throws Exception {
		// Sent directly, not through the recording proxy, since these messages go to the
		// integration's own URL.
		HttpClient direct = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		HttpResponse<Void> response = direct.send(HttpRequest.newBuilder(URI.create(RealBrowserIntegration.getInstance().getUrl() + "HttpTransaction"))
			.POST(HttpRequest.BodyPublishers.ofString("{\"url\": \"" + url + "\", \"navigation\": " + navigation + "}")).timeout(Duration.ofSeconds(10)).build(),
			HttpResponse.BodyHandlers.discarding());
		// A 204 means the message was accepted.
		assertEquals(204, response.statusCode());
	}

	@Test
	void aPageThatTheProxyRecordedBeforeTheExtensionReportedItDoesNotStallTheRecording() throws Exception {
		// This handler pairs the extension's request reports with what the proxy recorded.
		RealBrowserIntegration.getInstance().addListener(RBIMessageType.HttpTransaction, new BrowserHttpTransactionHandler());
		// the extension's messages for a page of a fast server: the navigation, then the request after the proxy recorded it
		report(url("/fast"), true);
		send(HttpRequest.newBuilder(URI.create(url("/fast"))));
		report(url("/fast"), false);
		// The long wait gives a stall time to be reported before isStalled is read, so this test
		// takes over half a minute.
		Thread.sleep(31000);

		assertFalse(_recorder.getMonitor().isStalled());
	}

	@Test
	void anInterceptIsAnsweredInsteadOfForwardedForItsUses() throws Exception {
		// Answers /check with a redirect to /home for one use, the third argument.
		UrlIntercept intercept = new UrlIntercept(url("/check"), HttpResponseFactory.createRedirect(url("/home"), "test"), 1);
		_recorder.registerIntercept(intercept);

		// Sent without send so the Location header can be read. The 302 comes from the intercept,
		// not the server.
		HttpResponse<String> first = _client.send(HttpRequest.newBuilder(URI.create(url("/check"))).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(302, first.statusCode());
		assertEquals(url("/home"), first.headers().firstValue("Location").orElse(null));
		// An intercepted answer records no page.
		assertEquals(0, _recorder.getCurrentTestcase().getNumberPages());
		// With its one use spent, the intercept lets the second request through to the server, and
		// it is recorded.
		assertEquals("200 page /check", send(HttpRequest.newBuilder(URI.create(url("/check")))));
		assertEquals(1, intercept.getUsageCount());
		assertEquals(1, _recorder.getCurrentTestcase().getNumberTransactions());
	}

	@Test
	void blockedDomainsAndUrlsAreForwardedButLeftOut() throws Exception {
		GlobalBlockList blocked = GlobalBlockList.getInstance();
		blocked.getURLList().setProperty(url("/ads"), "BLOCK");
		blocked.getDomainList().setProperty("7.0.0.1", "BLOCK");
		try {
			// A blocked URL is still answered, but it is not recorded.
			assertEquals("200 page /ads", send(HttpRequest.newBuilder(URI.create(url("/ads")))));
			assertEquals("200 page /kept", send(HttpRequest.newBuilder(URI.create(url("/kept")))));
			assertEquals(1, _recorder.getCurrentTestcase().getNumberTransactions());
			// Blocking the server's own domain leaves /other answered but unrecorded, so the count
			// stays at 1.
			blocked.getDomainList().setProperty("127.0.0.1", "BLOCK");
			assertEquals("200 page /other", send(HttpRequest.newBuilder(URI.create(url("/other")))));
			assertEquals(1, _recorder.getCurrentTestcase().getNumberTransactions());
		}
		finally {
			// The block list is shared, so every entry added here is removed.
			blocked.getURLList().remove(url("/ads"));
			blocked.getDomainList().remove("7.0.0.1");
			blocked.getDomainList().remove("127.0.0.1");
		}
	}

	@Test
	void updatePortsMovesTheRunningProxy() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		int old_port = _recorder.getInUseHttpPort();
		// Reset to 0 in finally, so later tests keep automatic ports.
		SystemProperties.getInstance().setPort(port);
		try {
			_recorder.updatePorts();
		}
		finally {
			SystemProperties.getInstance().setPort(0);
		}
		assertEquals(port, _recorder.getInUseHttpPort());
		// The old client targets the old port, so a new one is built for the moved proxy.
		_client = clientThrough(port);
		assertEquals("200 page /moved", send(HttpRequest.newBuilder(URI.create(url("/moved")))));
		assertEquals(1, _recorder.getCurrentTestcase().getNumberTransactions());
		try (java.net.Socket old = new java.net.Socket()) {
			// Connecting to the old port must fail, which shows the proxy left it.
			assertNull(tryConnect(old, old_port));
		}
	}

	/** @return null when nothing listens on the port */
	private static InputStream tryConnect(java.net.Socket socket, int port) {
		try {
			// Waits at most 2000 ms. Any IOException, refused or timed out, counts as nothing
			// listening.
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
			return socket.getInputStream();
		}
		catch (IOException e) {
			return null;
		}
	}
}
