/*
 * Tests Chrome's profile preferences and a full recording run through the recording proxy. Each
 * test points the wpicore.workspace property at a temporary folder, then restores the earlier
 * value or clears it. The recording test serves a plain page on a local server whose script at
 * once posts a form to a page on a local HTTPS server. It launches a headless Chromium and waits
 * until both pages are recorded in the recorder's current testcase and a recording status has
 * arrived.
 */
package com.webperfcenter.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.NavigationPageBreakHandler;
import com.dalvinia.realbrowsers.RBIMessageType;
import com.dalvinia.realbrowsers.RealBrowserIntegration;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.webperfcenter.net.ssl.ServerCertificateManager;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.recorder.RecordCommand;
import com.webperfcenter.trainer.recorder.Recorder;

class ChromeTest {

	@TempDir
	Path _dir;
	/**
	 * Workspace property value before the test, null when it was unset, used by restore.
	 */
	private String _workspace;

	@BeforeEach
	void useTemporaryWorkspace() {
		_workspace = System.getProperty("wpicore.workspace");
		System.setProperty("wpicore.workspace", _dir.toString());
	}

	@AfterEach
	void restore() {
		if (_workspace == null)
			System.clearProperty("wpicore.workspace");
		else
			System.setProperty("wpicore.workspace", _workspace);
	}

	@Test
	void developerModeIsTurnedOnInTheProfileKeepingItsOtherPreferences() throws Exception {
		// Preferences is written first, giving a known profile with developer_mode false and an
		// unrelated homepage entry.
		File preferences = new File(Chrome.getProfileLocation(), "Default/Preferences");
		preferences.getParentFile().mkdirs();
		Files.writeString(preferences.toPath(), "{\"homepage\": \"about:blank\", \"extensions\": {\"ui\": {\"developer_mode\": false}}}");
		assertEquals(false, Chrome.isDeveloperModeEnabled());

		Chrome.ensureDeveloperModeEnabled();

		assertTrue(Chrome.isDeveloperModeEnabled());
		// The homepage entry still being there shows ensureDeveloperModeEnabled rewrote the file
		// while keeping its other keys.
		assertTrue(Files.readString(preferences.toPath()).contains("about:blank"));
	}

	@Test
	void chromiumRecordsAPlainAndASecurePageThroughTheProxyAndItsExtensionReportsIn() throws Exception {
		// Uses the first installation found, so the test fails at once when none is installed.
		Browser chrome = Chrome.findInstallations().get(0);
		List<String> statuses = new CopyOnWriteArrayList<String>();
		// The listeners are added before recording starts so that no early status message is
		// missed.
		RealBrowserIntegration.getInstance().addListener(RBIMessageType.RecordingStatus, statuses::add);
		// HttpTransaction messages go to a NavigationPageBreakHandler, and the page checks below
		// rely on the form's navigation having started a new page.
		RealBrowserIntegration.getInstance().addListener(RBIMessageType.HttpTransaction, new NavigationPageBreakHandler());
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		HttpsServer secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(ServerCertificateManager.getInstance().getServerContext("127.0.0.1")));
		// The port is known as soon as the server is created, so the URL can be built before the
		// handlers that embed it.
		String secure_url = "https://127.0.0.1:" + secure.getAddress().getPort() + "/secure";
		for (HttpServer each : new HttpServer[] { server, secure }) {
			each.createContext("/", exchange -> {
				// The request body is read out so the form's POST is consumed before the reply is
				// written.
				exchange.getRequestBody().readAllBytes();
				// Every path echoes itself in the page, and only /plain adds a form that a script
				// submits at once to secure_url, posting user=ann.
				byte[] page = ("<html><body>" + exchange.getRequestURI().getPath()
					+ (exchange.getRequestURI().getPath().equals("/plain") ? "<form method='post' action='" + secure_url + "'><input name='user' value='ann'></form><script>document.forms[0].submit()</script>" : "")
					+ "</body></html>").getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().add("Content-Type", "text/html");
				exchange.sendResponseHeaders(200, page.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(page);
				}
			});
			each.start();
		}
		// --headless=new lets the browser run without a display.
		System.setProperty(Chrome.ARGS_PROPERTY, "--headless=new");
		// Ports of 0 under manual configuration leave the proxy to take free ports, and the end
		// checks that getInUseHttpPort is -1 once recording stops.
		SystemProperties.getInstance().setManualConfigurePorts(true);
		SystemProperties.getInstance().setPort(0);
		SystemProperties.getInstance().setSecurePort(0);
		Recorder recorder = Recorder.getInstance();
		Process process = null;
		try {
			// Extensions are set up from the working directory and the recorder URL is injected
			// before recording starts and the browser is launched.
			Chrome.setupBrowserExtensions(new File(".").getAbsolutePath());
			Chrome.injectRecorderUrl();
			new RecordCommand("Chromium", null, null).execute();
			process = chrome.displayURL("http://127.0.0.1:" + server.getAddress().getPort() + "/plain", BrowserLaunchContext.REAL_BROWSER_RECORDING);
			HTTPTestCase testcase = recorder.getCurrentTestcase();
			// Waits at most 30 seconds, polling every 200 ms, until a status has arrived and
			// /secure was recorded with a 200; the assertions below then report whatever is still
			// missing.
			long deadline = System.currentTimeMillis() + 30000;
			while (System.currentTimeMillis() < deadline && (statuses.isEmpty() || !recorded(testcase, "/secure")))
				Thread.sleep(200);

			assertTrue(recorded(testcase, "/plain"));
			assertTrue(recorded(testcase, "/secure"));
			assertTrue(statuses.get(0).contains("ready"));
			// the form's navigation to the secure page starts a page, recorded with the form's data and the server's answer
			HttpTransaction secure_page = testcase.getPage(testcase.getNumberPages() - 1).getTransaction(0);
			assertEquals("/secure", secure_page.getRequest().getRequestLine().getUrl().getPath());
			assertTrue(secure_page.isSecure());
			assertEquals("user=ann", new String(secure_page.getRequest().getContentBytes(), StandardCharsets.UTF_8));
			assertEquals("<html><body>/secure</body></html>", new String(secure_page.getResponse().getContentBytes(), StandardCharsets.UTF_8));
			// Recording is stopped before its health and port are read.
			recorder.setRecording(false);
			assertTrue(recorder.getRecordingHealthInfo().recordingWasHealthy());
			assertEquals(-1, recorder.getInUseHttpPort());
		}
		finally {
			System.clearProperty(Chrome.ARGS_PROPERTY);
			SystemProperties.getInstance().setManualConfigurePorts(false);
			// The browser process and its descendants are collected before close, so the test can
			// then wait up to 10 seconds for each of them to exit.
			List<ProcessHandle> processes = new ArrayList<ProcessHandle>();
			if (process != null) {
				processes.add(process.toHandle());
				process.descendants().forEach(processes::add);
			}
			chrome.close(true);
			for (ProcessHandle each : processes)
				each.onExit().get(10, TimeUnit.SECONDS);
			// Stopped again in case an assertion failed before the earlier stop.
			recorder.setRecording(false);
			server.stop(0);
			secure.stop(0);
		}
	}

	/**
	 * True only when some recorded transaction has the path and a 200 status, so a request that
	 * got no reply or a failed one does not count.
	 */
	private static boolean recorded(HTTPTestCase testcase, String path) {
		for (HttpTransaction txn : testcase.getTransactions())
			if (txn.getRequest().getRequestLine().getUrl().getPath().equals(path) && txn.getResponse().getStatusLine().getStatusCode() == 200)
				return true;
		return false;
	}
}
