/*
 * Plays testcases built from URL lists against a local HTTP server and checks, from the requests
 * the server logs, how a VirtualUser answers a Basic challenge, loops between pages and carries
 * cookies. Each test sets a temporary workspace and starts the server on a free loopback port. It
 * then builds a testcase with build, runs it with run, and compares the logged request lines with
 * the expected order.
 */
package com.dalvinia.trainer.playback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.tcloops.FixedIterationLoopCondition;
import com.webperfcenter.trainer.model.urlasm.UrlListTestcaseBuilder;

/**
 * A virtual user answers the server's challenge with the testcase's identity, sends the cookies
 * the server set, and repeats the testcase's loop over its passes.
 */
class VirtualUserTest {

	@BeforeEach
	void setUp() throws IOException {
		// Kept so tearDown can restore the previous workspace property; null means it was unset.
		_old_workspace = System.getProperty("wpicore.workspace");
		System.setProperty("wpicore.workspace", Files.createTempDirectory("vuser").toFile().getPath());
		// Port 0 gives a free port, which build reads when writing the URLs.
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/", this::answer);
		_server.start();
	}

	@AfterEach
	void tearDown() {
		_server.stop(0);
		if (_old_workspace == null)
			System.clearProperty("wpicore.workspace");
		else
			System.setProperty("wpicore.workspace", _old_workspace);
	}

	/** /secret asks for Basic credentials (alice, s3cret); /login sets a session cookie; the others answer. */
	private void answer(HttpExchange exchange) throws IOException {
		// Each request is logged with its Authorization and Cookie headers, shown as null when
		// absent, so assertions can see whether a credential or cookie was sent.
		String path = exchange.getRequestURI().getPath();
		String credentials = exchange.getRequestHeaders().getFirst("Authorization");
		_seen.add(path + " " + credentials);
		_cookies.add(path + " " + exchange.getRequestHeaders().getFirst("Cookie"));
		// Only /secret is guarded, and only the exact header in SECRET passes it; anything else
		// gets 401 with a Basic challenge.
		boolean allowed = !path.equals("/secret") || SECRET.equals(credentials);
		if (!allowed)
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
		if (path.equals("/login"))
			exchange.getResponseHeaders().add("Set-Cookie", "H1SESSION=7f52; Path=/");
		// The body is the path itself, so its length is known before sendResponseHeaders.
		byte[] body = path.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(allowed ? 200 : 401, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private HTTPTestCase build(String... paths) throws Exception {
		StringBuilder urls = new StringBuilder();
		for (String path : paths)
			urls.append("http://127.0.0.1:").append(_server.getAddress().getPort()).append(path).append('\n');
		// One URL per line, each on the server's port; the builder gets a fresh WptRepository.
		HTTPTestCase testcase = new UrlListTestcaseBuilder(new WptRepository(), "Test", urls.toString()).build();
		// Cleared after building, so the lists hold only the requests made during the run.
		_seen.clear();
		_cookies.clear();
		return testcase;
	}

	private static void run(VirtualUser user) throws InterruptedException {
		user.start();
		// The run is bounded at 20 seconds, and any errors the user reports are printed in the
		// failure message.
		assertTrue(user.join(20000), "the user ends");
		assertTrue(user.getErrors().isEmpty(), String.valueOf(user.getErrors()));
	}

	@Test
	void answersTheChallengeWithTheTestcaseIdentity() throws Exception {
		HTTPTestCase testcase = build("/secret");
		testcase.setIdentity(null, new FixedIdentity("alice", "s3cret", null, null));
		VirtualUser user = new VirtualUser(testcase);
		run(user);
		// The first /secret request goes without credentials and gets 401. The user then retries
		// with the identity's header, so two requests are logged.
		assertEquals(List.of("/secret null", "/secret " + SECRET), _seen);
		// The last pass's first transaction holds the final 200, not the earlier 401.
		assertEquals(200, user.getLastPass().getTransactions().get(0).getResponse().getStatusLine().getStatusCode());
	}

	/** The loop runs from page /b to page /b twice, then the testcase goes on to its end and starts over. */
	@Test
	void repeatsTheLoopFromTheRestartPageToTheRuntoPage() throws Exception {
		HTTPTestCase testcase = build("/a", "/b", "/c");
		testcase.setOverrideRestartPage(true);
		// Restart and run-to both point at index 1, the /b page.
		testcase.setRestartPageIndex(1);
		testcase.setOverrideRuntoPage(true);
		testcase.setRuntoPageIndex(1);
		testcase.setLoopExitCondition(new FixedIterationLoopCondition(2));
		VirtualUser user = new VirtualUser(testcase);
		user.setPasses(3);
		run(user);
		// Trace: /a, then /b twice for the two loop iterations, then /c ends the testcase. The run
		// then starts over with /a and /b, six requests in all.
		assertEquals(List.of("/a null", "/b null", "/b null", "/c null", "/a null", "/b null"), _seen);
	}

	/**
	 * The session cookie a server set in the pass is sent in place of the recorded one; a Cookie
	 * header that the user gave a source of its own keeps it.
	 */
	@Test
	void sendsTheCookieTheServerSetInPlaceOfTheRecordedOne() throws Exception {
		HTTPTestCase testcase = build("/login", "/next", "/mine");
		for (int page = 0; page < 3; page++)
			testcase.getPage(page).getTransaction(0).getRequest().getHeaders().addHeader("Cookie", "H1SESSION=3039");
		HttpRequestFieldFacade mine = new HttpRequestFieldFacade(testcase.getPage(2).getTransaction(0));
		// The Cookie header added above is the last header child of the /mine request.
		NameValueFieldFacade cookie = (NameValueFieldFacade)mine.getHeaderSet().getChildren().get(mine.getHeaderSet().getChildren().size() - 1);
		// A user-initiated fixed source, set with NEVER_REPLACE, so the cookie the server sets
		// does not take its place.
		cookie.getNaturalValue().setSource(new FixedValueSource<Object>(DataSourceInitializer.createUserInitiatedContext(), "H1SESSION=user"), true,
			DataSourceReplacementConflictHandler.NEVER_REPLACE);
		run(new VirtualUser(testcase));
		// /login still sends the recorded cookie, since no server cookie exists yet. /next sends
		// the one /login set, and /mine keeps the user's value.
		assertEquals(List.of("/login H1SESSION=3039", "/next H1SESSION=7f52", "/mine H1SESSION=user"), _cookies);
	}

	/**
	 * The exact header a Basic answer carries for the identity used below: user and password
	 * joined by a colon, then Base64-encoded.
	 */
	private static final String SECRET = "Basic " + Base64.getEncoder().encodeToString("alice:s3cret".getBytes(StandardCharsets.ISO_8859_1));

	private String _old_workspace;
	private HttpServer _server;
	/**
	 * Thread-safe lists, because the server's handler thread writes them while the test thread
	 * reads them.
	 */
	private final List<String> _seen = new CopyOnWriteArrayList<String>();
	private final List<String> _cookies = new CopyOnWriteArrayList<String>();
}
