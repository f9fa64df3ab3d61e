/*
 * Runs the Replayer end to end against an HttpServer on a loopback port. setUp starts the server
 * and a repository with a one-column dataset. buildTestcase records two pages from the server's
 * URLs and rewires the second into a form post built from the dataset value and an extracted
 * token. replay drives the replayer and blocks until its stopped event. The server records each
 * posted body in _posted, and _welcome and _delay change its answer and its speed between runs.
 * Each test builds its own testcase, and the workspace property is redirected for each test and
 * restored afterwards.
 */
package com.dalvinia.analyzer.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;
import com.dalvinia.plugin.wpicore.playback.StartMultipleReplayCommand;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.net.http.validator.ContentValidator;
import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroup;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParamID;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.model.ValidationError;
import com.webperfcenter.trainer.model.replay.CappedTTG;
import com.webperfcenter.trainer.model.urlasm.UrlListTestcaseBuilder;
import com.dalvinia.util.Duration;
import com.webperfcenter.util.Error;

/**
 * Replays a testcase made from the URLs of a local server: a dataset value posted in a form, a
 * value extracted from one answer sent in a later request, a changed answer failing a validator,
 * an answer slower than the timeout failing once;
 * pause and stop; a group replay as the navigator starts it.
 */
class ReplayerTest {

	@BeforeEach
	void setUp() throws IOException {
		// The previous value is kept so tearDown can restore it rather than clear a value that was
		// set elsewhere.
		_old_workspace = System.getProperty("wpicore.workspace");
		_workspace = Files.createTempDirectory("replayer").toFile();
		System.setProperty("wpicore.workspace", _workspace.getPath());
		// Port 0 lets the system pick a free port; buildTestcase reads the chosen port back from
		// getAddress.
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The login page's answer carries the token value that the extractor later pulls out.
		_server.createContext("/login.html", exchange -> answer(exchange, "<form><input name=token value=\"abc123\"></form>"));
		_server.createContext("/form", exchange -> {
			// Records each body before the delay, so a request counts even when the client gives
			// up waiting.
			_posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			try {
				// _delay stays 0 except in the timeout test, which sets it above the configured
				// HTTP timeout.
				Thread.sleep(_delay);
			} catch (InterruptedException e) {
			}
			answer(exchange, _welcome);
		});
		// Handles exchanges on pooled threads, so a delayed form answer does not hold up other
		// requests.
		_server.setExecutor(Executors.newCachedThreadPool());
		_server.start();
		_repository = new WptRepository();
		// The dataset users has a column name with two values; each replay in these tests posts
		// the first one.
		_repository.addDataset(new DataSet("users", new String[] { "name" }, new String[][] { { "alice", "bob" } }));
	}

	@AfterEach
	void tearDown() {
		// Stops at once, without waiting for open exchanges to finish.
		_server.stop(0);
		if (_old_workspace == null)
			System.clearProperty("wpicore.workspace");
		else
			System.setProperty("wpicore.workspace", _old_workspace);
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html");
		// The length is sent up front, so the body written must be exactly these bytes.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * The testcase of two pages made from URLs; the second posts the form with the user's name
	 * from the dataset and the token the first page's answer held, and must say "welcome".
	 */
	private HTTPTestCase buildTestcase(String name) throws Exception {
		String base = "http://127.0.0.1:" + _server.getAddress().getPort();
		// The builder fetches each URL while building, so the server must already be running; the
		// pages keep its live answers.
		HTTPTestCase testcase = new UrlListTestcaseBuilder(_repository, name, base + "/login.html\n" + base + "/form").build();
		HttpTransaction login = testcase.getPage(0).getTransaction(0);
		assertTrue(new String(login.getResponse().getContentBytes(), StandardCharsets.UTF_8).contains("abc123"), "the builder keeps the server's answer");
		// Pulls the text between value=" and the next quote out of the login answer into the user
		// state variable token, which UserStateSource reads back below.
		login.getExtractors().addExtractor(new StringDelimitedExtractor("value=\"", "\"", 1, "token", null, null));
		HttpTransaction form = testcase.getPage(1).getTransaction(0);
		DataSourceInitializer init = DataSourceInitializer.createUserInitiatedContext();
		RequestDataSource recorded = form.getRequestDataSource();
		// The body is assembled from its parts at replay time; with the first dataset value and
		// the extracted token it yields the string the tests expect in _posted.
		DataSource body = new ConcatenatingDataSource(init, Arrays.asList(constant(init, "user="),
			new DatasetParameterSource(new ParamID("users", "name")), constant(init, "&token="), new UserStateSource(init, "token")));
		// Keeps the recorded headers and appends a form content type line, ending in CRLF like
		// each header line.
		DataSource headers = new ConcatenatingDataSource(init, Arrays.asList(recorded.getPart(RequestDataSource.HEADERS),
			constant(init, "Content-Type: application/x-www-form-urlencoded\r\n")));
		// Replaces the recorded request with a POST to the recorded URL that carries the assembled
		// headers and body.
		form.setRequestDataSource(new RequestDataSource(init, "POST", recorded.getUrlSource(), headers, body));
		ContentValidator validator = new ContentValidator();
		// Compares the answer with welcome; the test that changes _welcome expects this validator
		// to fail.
		validator.setContentSource(constant(init, "welcome"));
		form.getValidators().addActor(validator);
		testcase.getPage(0).setTimeDelay(60000);
		// The builder's own fetch of /form also went through the handler and added an entry;
		// clearing the list leaves only the replayed posts.
		_posted.clear();
		return testcase;
	}

	private static DataSource constant(DataSourceInitializer init, String text) {
		return new ByteArrayDataSource<Object>(init, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Plays as the testcase editor's Play (PlayAction) sets the replayer up, and waits for the end; returns the replay. */
	private static HTTPTestCaseReplay replay(Replayer replayer, HTTPTestCase testcase, WptRepository repository, PlayMode mode) throws Exception {
		// Counted down by the stopped event; the await below limits the wait to 20 seconds.
		CountDownLatch stopped = new CountDownLatch(1);
		BaseReplayListener listener = new BaseReplayListener() {
			@Override
			public void replayStopped() {
				stopped.countDown();
			}
		};
		// Removed in finally so a reused replayer never counts down the latch of an earlier call.
		replayer.addReplayerListener(listener);
		try {
			replayer.setTestcase(repository, testcase);
			replayer.setFastMode(false);
			replayer.setReplayMode(ReplayMode.INTERACTIVE);
			replayer.setPlayMode(mode);
			replayer.setThinkTimeGenerator(new CappedTTG(new Duration(50L, Duration.Unit.MILLISECONDS)));
			replayer.play();
			assertTrue(stopped.await(20, TimeUnit.SECONDS), "the replay ends");
		} finally {
			replayer.removeReplayerListener(listener);
		}
		// Checked after the event fired, so the stopped event must come with a stopped state.
		assertTrue(replayer.isStopped());
		return replayer.getReplay();
	}

	@Test
	void replaysWithDatasetExtractorAndValidator() throws Exception {
		HTTPTestCase testcase = buildTestcase("Login");
		// The instance from getInstance is used twice in this test, with a different play mode
		// each time.
		Replayer replayer = Replayer.getInstance();
		HTTPTestCaseReplay replay = replay(replayer, testcase, _repository, PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE);
		assertEquals(List.of("user=alice&token=abc123"), _posted);
		assertNotNull(replay);
		assertTrue(testcase.getReplays().contains(replay));
		assertEquals(2, replay.getTestcase().getNumberPages());
		HttpTransaction replayed = replay.getTestcase().getPage(1).getTransaction(0);
		assertEquals("welcome", new String(replayed.getResponse().getContentBytes(), StandardCharsets.UTF_8));
		assertTrue(replayed.getMetrics().getDuration() >= 0 && replayed.getMetrics().getResponseSize() > 0);
		// The error list is the failure message, shown only if the assertion fails.
		assertFalse(replayer.getResult().hasSeriousError(), String.valueOf(replayer.getResult().getErrors()));

		// the server answers otherwise: the validator's failure is the replay's error, on the form
		_welcome = "go away";
		// Same testcase and same replayer; only the server's answer differs.
		HTTPTestCaseReplay second = replay(replayer, testcase, _repository, PlayMode.DEFAULT_MODE_REPLAY_NONINTERACTIVE);
		List<Error> errors = second.getResult().getErrors();
		assertEquals(1, errors.size(), String.valueOf(errors));
		assertTrue(errors.get(0) instanceof ValidationError);
		// Error times are measured from the replay's start, so the time must lie between zero and
		// the replay's length; the + 1 admits an error in its last millisecond.
		assertTrue(errors.get(0).getTime() >= 0 && errors.get(0).getTime() < second.getResult().getStopTime() - second.getResult().getStartTime() + 1, "timed from the replay's start");
		// findTransaction maps the error's metric set id to a transaction, which must be the form
		// transaction of the original testcase.
		HttpTransaction failed = second.getResult().findTransaction(((ValidationError) errors.get(0)).getMetricSetId());
		assertEquals(testcase.getPage(1).getTransaction(0), failed);
	}

	/** The form's answer comes after the timeout, on the connection the first page kept alive: it is posted once and fails with the timeout. */
	@Test
	void aRequestSlowerThanTheTimeoutIsSentOnce() throws Exception {
		HTTPTestCase testcase = buildTestcase("Slow");
		// The global HTTP timeout is saved and put back in finally, because SystemProperties is
		// shared by every test.
		Duration timeout = SystemProperties.getInstance().getVuHttpTimeout();
		SystemProperties.getInstance().setVuHttpTimeout(new Duration(500L, Duration.Unit.MILLISECONDS));
		// A server delay of 2000 ms against a 500 ms timeout makes the form's answer always late.
		_delay = 2000;
		try {
			HTTPTestCaseReplay replay = replay(Replayer.createTestReplayer(), testcase, _repository, PlayMode.DEFAULT_MODE_REPLAY_NONINTERACTIVE);
			List<Error> errors = replay.getResult().getErrors();
			assertEquals(1, errors.size(), String.valueOf(errors));
			assertTrue(errors.get(0).getDescription().contains("timeout waiting for"), errors.get(0).getDescription());
		} finally {
			SystemProperties.getInstance().setVuHttpTimeout(timeout);
		}
		assertEquals(1, _posted.size(), "the form is posted once");
	}

	@Test
	void pausesAfterAPageOrAUrlResumesAndStops() throws Exception {
		HTTPTestCase testcase = buildTestcase("Paged");
		Replayer replayer = Replayer.createTestReplayer();
		List<String> events = new CopyOnWriteArrayList<String>();
		replayer.addReplayerListener(new BaseReplayListener() {
			@Override
			public void replayPaused() {
				events.add("paused");
			}

			@Override
			public void replayStopped() {
				events.add("stopped");
			}
		});
		replayer.setTestcase(_repository, testcase);
		// SINGLE_PAGE pauses once the first page is done, before the form is posted.
		replayer.setPlayMode(PlayMode.SINGLE_PAGE);
		replayer.play();
		waitFor(events, "paused");
		assertTrue(replayer.isPaused());
		assertEquals(0, replayer.getLastCompletedPage());
		assertTrue(_posted.isEmpty());
		replayer.requestStop();
		waitFor(events, "stopped");
		assertTrue(_posted.isEmpty(), "the second page is not sent after the stop");
		// The replay holds only the pages played before the stop.
		assertEquals(1, replayer.getReplay().getTestcase().getNumberPages());

		// next URL: paused after the first request, Play sends the next one
		events.clear();
		replayer.setPlayMode(PlayMode.SINGLE_URL);
		replayer.play();
		waitFor(events, "paused");
		assertTrue(_posted.isEmpty());
		// Play sets the testcase and mode again before it resumes
		replayer.setTestcase(_repository, testcase);
		replayer.setPlayMode(PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE);
		replayer.play();
		waitFor(events, "stopped");
		// A single post with the first dataset value, even though this run followed a stopped one.
		assertEquals(List.of("user=alice&token=abc123"), _posted, "each replay starts at the first row");
	}

	private static void waitFor(List<String> events, String event) throws InterruptedException {
		// Polls every 10 ms for up to 20 seconds; if the event never comes, the final assertion
		// reports the events that were seen.
		long end = System.currentTimeMillis() + 20000;
		while (!events.contains(event) && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertTrue(events.contains(event), event + " in " + events);
	}

	/**
	 * The navigator's group replay: each testcase of the group is replayed and holds its replay,
	 * the one whose server is gone with its error, while the monitor dialog shows the progress.
	 */
	@Test
	void groupReplayReplaysEachTestcaseOfTheGroup() throws Exception {
		TestcaseGroup group = new TestcaseGroup();
		HTTPTestCase reachable = buildTestcase("Reachable");
		group.addTestcase(_repository, reachable);
		// The server is started only so the builder can fetch its URL, then stopped, so this
		// testcase cannot connect when the group replays.
		HttpServer gone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gone.start();
		String url = "http://127.0.0.1:" + gone.getAddress().getPort() + "/";
		HTTPTestCase unreachable = new UrlListTestcaseBuilder(_repository, "Unreachable", url).build();
		gone.stop(0);
		group.addTestcase(_repository, unreachable);
		Display display = Display.getDefault();
		// The previous display is saved and put back in finally, because AsyncUpdater is a shared
		// instance.
		Display old = AsyncUpdater.getInstance().getDisplay();
		AsyncUpdater.getInstance().setDisplay(display);
		Shell shell = new Shell(display);
		try {
			// The loop below pumps SWT events until both testcases hold a finished replay, or
			// until 30 seconds pass.
			new StartMultipleReplayCommand(group, false, shell).run(false);
			long end = System.currentTimeMillis() + 30000;
			while (!(replayed(reachable) && replayed(unreachable)) && System.currentTimeMillis() < end)
				if (!display.readAndDispatch())
					Thread.sleep(10);
		} finally {
			// Disposes every shell, including any dialog the command opened, not only the one made
			// here.
			for (Shell open : display.getShells())
				open.dispose();
			AsyncUpdater.getInstance().setDisplay(old);
		}
		assertTrue(replayed(reachable) && replayed(unreachable));
		assertEquals(List.of("user=alice&token=abc123"), _posted);
		assertFalse(reachable.getReplay(0).getResult().hasSeriousError(), String.valueOf(reachable.getReplay(0).getResult().getErrors()));
		assertTrue(unreachable.getReplay(0).getResult().hasSeriousError());
	}

	/** Whether the testcase holds a replay that ended. */
	private static boolean replayed(HTTPTestCase testcase) {
		// Requires exactly one replay, so a second replay of the same testcase would fail this
		// check.
		return testcase.getNumberReplays() == 1 && testcase.getReplay(0).getResult().isComplete();
	}

	@Test
	void nothingIsReplayedWithoutATestcaseAndAStoppedReplayIgnoresPauseAndStop() {
		Replayer replayer = Replayer.createTestReplayer();
		List<String> events = new CopyOnWriteArrayList<String>();
		replayer.addReplayerListener(new BaseReplayListener() {
			@Override
			public void replayPaused() {
				events.add("paused");
			}

			@Override
			public void replayStopped() {
				events.add("stopped");
			}
		});
		// Play without a testcase throws, and pause and stop on the idle replayer then fire no
		// events.
		assertThrows(IllegalStateException.class, replayer::play);
		replayer.pause();
		replayer.requestStop();
		assertTrue(events.isEmpty());
		assertTrue(replayer.isStopped());
	}

	private String _old_workspace;
	private File _workspace;
	private HttpServer _server;
	private WptRepository _repository;
	/**
	 * Written by server threads and read by the test thread, hence a concurrent list.
	 */
	private final List<String> _posted = new CopyOnWriteArrayList<String>();
	/**
	 * volatile because the handler threads read values the test thread sets.
	 */
	private volatile String _welcome = "welcome";
	private volatile long _delay;
}
