/*
 * Drives LoadtestController end to end against an HTTP server on the loopback address. It checks
 * how failing pages, pausing, live plan edits, fixed durations, startup failures and licence
 * limits show up in the LoadtestResult and in the controller's events. Tests that send traffic
 * call startServer and build a profile from testcase; startOnLocalEngine then enables the shared
 * local engine and starts the run. The handler and requests() share _requests, a per-path hit
 * count that the tests compare with the HITS metric. The controller runs asynchronously, so tests
 * poll with await before asserting, and restore disables the engine and stops the server.
 */
package com.webperfcenter.trainer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.webperfcenter.trainer.controller.LoadTests.await;
import static com.webperfcenter.trainer.controller.LoadTests.last;
import static com.webperfcenter.trainer.controller.LoadTests.profile;
import static com.webperfcenter.trainer.controller.LoadTests.profileWithUsers;
import static com.webperfcenter.trainer.controller.LoadTests.sum;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.LocalEngineConfiguration;
import com.webperfcenter.trainer.model.FixedDurationConfiguration;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.util.Error;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.dalvinia.util.Duration;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.testplan.SteppedLiveTestPlanHarness;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadtestControllerTest
{
	@TempDir
	Path _dir;

	@BeforeEach
	void useTemporaryWorkspace()
	{
		// Set for each test, so anything that resolves the workspace during the run lands in the
		// temporary directory.
		System.setProperty("wpicore.workspace", _dir.toString());
	}

	@AfterEach
	void restore() throws Exception
	{
		// LocalEngineConfiguration.INSTANCE is a static singleton, so leaving it enabled would
		// hand later tests an engine they never enabled.
		LocalEngineConfiguration.INSTANCE.disable();
		System.clearProperty("wpicore.workspace");
		if (_server != null)
			_server.stop(0);
	}

	/** Starts a server on this machine that counts the requests of each path; "/fail" answers 500. */
	private void startServer() throws IOException
	{
		// Port 0 takes a free port, which testcase reads back from getAddress; a backlog of 0
		// means the system default.
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				String path = exchange.getRequestURI().getPath();
				// The hit is counted before the response goes out, so any client holding an answer
				// is already counted; computeIfAbsent keeps racing handler threads from losing a
				// path's first hit.
				_requests.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
				byte[] body = "ok".getBytes(StandardCharsets.ISO_8859_1);
				// Only the exact path /fail answers 500; every other path answers 200, each with
				// the two-byte body and its known length.
				exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		// Without an executor, HttpServer handles every exchange on its single dispatch thread;
		// the cached pool serves concurrent users in parallel.
		_server.setExecutor(Executors.newCachedThreadPool());
		_server.start();
	}

	/** An HTTP testcase of this machine's server: a page for each argument, its paths apart by spaces. */
	private HTTPTestCase testcase(String... pages) throws Exception
	{
		return LoadTests.testcase(_server.getAddress().getPort(), pages);
	}

	private int requests()
	{
		int count = 0;
		for (AtomicInteger each : _requests.values())
			count += each.get();
		return count;
	}

	/**
	 * The local engine must be registered and enabled before start, because start reports
	 * no_engines when no engine is enabled.
	 */
	private static LoadtestController startOnLocalEngine(LoadtestResult result) throws Exception
	{
		EngineConfigurationManager.INSTANCE.addConfiguration(LocalEngineConfiguration.INSTANCE);
		LocalEngineConfiguration.INSTANCE.enable();
		LoadtestController controller = new LoadtestController();
		controller.setLoadtest(result, null);
		controller.start(System.currentTimeMillis());
		return controller;
	}

	@Test
	void aFailingPageIsCountedAsFailedWithItsErrors() throws Exception
	{
		startServer();
		// The assertions expect this profile to visit each of the two pages four times: 8 hits, 4
		// of them on /fail.
		LoadtestResult result = new LoadtestResult(profile(testcase("/home", "/fail"), 2, 2), null, null);
		LoadtestController controller = startOnLocalEngine(result);
		TestSummaryMetricDefinition summary = result.getDefinition().getTestSummaryDefinition();

		// Metrics can still arrive after the controller goes inactive, so the hit total is awaited
		// separately.
		await(() -> !controller.isActive(), 20000);
		await(() -> sum(result, summary, PredefinedMetricDefinition.HITS) == 8, 5000);

		assertEquals(4, _requests.get("/fail").get());
		assertEquals(8, sum(result, summary, PredefinedMetricDefinition.HITS));
		assertEquals(4, last(result, summary, PredefinedMetricDefinition.TOTAL_PAGES_FAILED));
		assertEquals(4, result.getPageFailureCountAfterExclusions());
		// Page steps follow testcase order, so index 1 of the first profile entry is the /fail
		// page.
		PageMetricSetDefinition failing = (PageMetricSetDefinition) summary.getProfileEntryDefinitions().get(0).getPageStepMetricDefinitions().get(1);
		assertEquals(4, last(result, failing, PredefinedMetricDefinition.TOTAL_PAGES_FAILED));
		assertEquals(4, last(result, failing.getTransactionDefinitions().get(0), PredefinedMetricDefinition.TOTAL_PAGES_FAILED));
		assertEquals(4, result.getErrors().size());
		for (Error error : result.getErrors()) {
			assertEquals(failing.getSetId(), ((PlaybackError) error).getMetricSetId());
			// Error times are relative to the test's start, so each one lies between 0 and the
			// run's length in milliseconds.
			assertTrue(error.getTime() >= 0 && error.getTime() <= result.getStopTime() - result.getStartTime(), "timed from the test's start");
		}
	}

	@Test
	void aPausedTestSendsNothingUntilResumedAndStopsWhenEnded() throws Exception
	{
		startServer();
		LoadtestResult result = new LoadtestResult(profile(testcase("/home", "/cart"), 2, 0), null, null);
		LoadtestController controller = startOnLocalEngine(result);
		TestSummaryMetricDefinition summary = result.getDefinition().getTestSummaryDefinition();
		await(() -> requests() > 10, 5000);

		// A 60000 ms pause outlasts every wait in this test, so traffic can only resume through
		// setPaused(0).
		controller.getActiveTestPlan().setPaused(60000);
		// The first sleep lets requests already in flight land before the baseline is taken; the
		// second proves no new ones arrive.
		Thread.sleep(600);
		int paused = requests();
		Thread.sleep(600);
		assertEquals(paused, requests());
		controller.getActiveTestPlan().setPaused(0);
		await(() -> requests() > paused + 10, 5000);
		assertTrue(requests() > paused + 10);
		controller.endTest();
		await(() -> !controller.isActive(), 10000);
		// Metric samples lag behind the requests, so hits are compared with the server's count
		// only once both have settled.
		await(() -> sum(result, summary, PredefinedMetricDefinition.HITS) == requests(), 5000);

		assertFalse(controller.isActive());
		assertTrue(result.isComplete());
		assertEquals(requests(), sum(result, summary, PredefinedMetricDefinition.HITS));
		// The last sample shows zero users after the end, while getMaxUsers keeps the peak of 2.
		assertEquals(0, last(result, summary, PredefinedMetricDefinition.TOTAL_USERS));
		assertTrue(result.getNumberSamples() > 2);
		assertEquals(2, result.getMaxUsers());
	}

	@Test
	void aRampChangeOnARunningTestTakesOverNow() throws Exception
	{
		startServer();
		LoadtestResult result = new LoadtestResult(profile(testcase("/home"), 2, 0), null, null);
		LoadtestController controller = startOnLocalEngine(result);
		TestSummaryMetricDefinition summary = result.getDefinition().getTestSummaryDefinition();
		await(() -> last(result, summary, PredefinedMetricDefinition.TOTAL_USERS) == 2, 5000);

		// as Edit... on the running test hands the edited plan to it
		((SteppedLiveTestPlanHarness) controller.getActiveTestPlan()).setTestPlan(profileWithUsers(3).getTestPlan().createTestPlan());
		// The running plan moves to three users without a restart, and the summary's user count
		// follows within five seconds.
		await(() -> last(result, summary, PredefinedMetricDefinition.TOTAL_USERS) == 3, 5000);
		controller.endTest();
		await(() -> !controller.isActive(), 10000);

		assertEquals(3, result.getMaxUsers());
	}

	@Test
	void aTypedDurationWithSecondsIsWhatTheTestRuns() throws Exception
	{
		startServer();
		LoadProfile profile = profile(testcase("/home"), 1, 0);
		// as the plan's inline duration ("00:02") sets it
		profile.setTestDurationConfiguration(new FixedDurationConfiguration(Duration.millisecondsToDuration(2000)));
		assertEquals(2000, profile.getTotalDuration(), "the header shows it");
		LoadtestController controller = startOnLocalEngine(new LoadtestResult(profile, null, null));

		// At 1200 ms the 2000 ms run must still be active; it must then end by itself, with no
		// endTest call.
		Thread.sleep(1200);
		assertTrue(controller.isActive());
		await(() -> !controller.isActive(), 10000);
		assertFalse(controller.isActive());
	}

	private HttpServer _server;
	/**
	 * Written by server threads and read by the test thread, hence a concurrent map of atomic
	 * counters.
	 */
	private final Map<String, AtomicInteger> _requests = new ConcurrentHashMap<String, AtomicInteger>();

	@Test
	void aTestThatCannotRunItsUsersReportsTheErrorAndStops() throws Exception
	{
		// The test expects no engine to be enabled at this point, so start cannot place the five
		// users and reports no_engines.
		LoadtestController controller = new LoadtestController();
		LoadtestResult result = new LoadtestResult(profileWithUsers(5), null, null);
		final List<String> events = new ArrayList<String>();
		controller.addListener(new iProcessListener()
		{
			public void update(ProcessEvent event)
			{
				// Records type/percent and adds the message only for type 3, which the assertions
				// read as the error event.
				events.add(event.getType() + "/" + event.getPercentFinished() + (event.getType() == 3 ? "/" + event.getMessage() : ""));
			}
		});
		final List<String> lifecycle = new ArrayList<String>();
		LoadtestController.LoadTestLifecycleListener lifecycle_listener = new LoadtestController.LoadTestLifecycleListener()
		{
			public void testStarting(LoadtestController c)
			{
				lifecycle.add("starting " + c.getStatus());
			}

			public void testStopping(LoadtestController c)
			{
				lifecycle.add("stopping " + c.getStatus());
			}
		};
		// Lifecycle listeners are static, so the finally block removes this one before other
		// tests' controllers can call it.
		LoadtestController.addLifecycleListener(lifecycle_listener);
		try
		{
			controller.setLoadtest(result, null);
			controller.start(1000);
		}
		finally
		{
			LoadtestController.removeLifecycleListener(lifecycle_listener);
		}

		// Expected order: type 0 at 0%, the type 3 error naming no_engines, then type 2 at 0% and
		// at 100%.
		assertEquals(4, events.size());
		assertEquals("0/0", events.get(0));
		assertTrue(events.get(1).startsWith("3/0/") && events.get(1).contains("no_engines"));
		assertEquals("2/0", events.get(2));
		assertEquals("2/100", events.get(3));
		assertEquals(List.of("starting 1", "stopping 3"), lifecycle);
		assertFalse(controller.isActive());
		assertTrue(result.isComplete());
		// A completed result's duration is fixed, so it must read the same 20 ms later.
		long duration = result.getDuration();
		Thread.sleep(20);
		assertEquals(duration, result.getDuration());
	}

	@Test
	void moreUsersThanTheLicenceAllowsAreRefusedBeforeAnythingStarts()
	{
		LoadtestController controller = new LoadtestController();
		final List<ProcessEvent> events = new ArrayList<ProcessEvent>();
		controller.addListener(new iProcessListener()
		{
			public void update(ProcessEvent event)
			{
				events.add(event);
			}
		});
		controller.setLoadtest(new LoadtestResult(profileWithUsers(100000), null, null), null);

		// The licence refusal comes before any event is fired and leaves the controller idle.
		assertThrows(IllegalStateException.class, () -> controller.start(0));
		assertTrue(events.isEmpty());
		assertEquals(LoadtestController.STATUS_IDLE, controller.getStatus());
	}

	@Test
	void aTestIsStartedOnlyOnceSet()
	{
		LoadtestController controller = new LoadtestController();

		// Without setLoadtest, start throws; halt on a controller that never started leaves it
		// idle and does not throw.
		assertThrows(IllegalStateException.class, () -> controller.start(0));
		controller.halt();
		assertEquals(LoadtestController.STATUS_IDLE, controller.getStatus());
	}
}
