/*
 * Runs a short real load test end to end. A local HTTP server counts requests per path, the local
 * playback engine is enabled, and StartLoadTestCommand runs a profile against the server, adds the
 * result to the repository and opens its editor in a proxy window that only records openEditor.
 * After the controller stops and the hit total reaches 18, the server's request count and the
 * result's metrics must agree. Each test gets its own temporary workspace property, and restore
 * disables the engine and stops the server.
 */
package com.dalvinia.plugin.wpicore.playback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.webperfcenter.trainer.controller.LoadTests.await;
import static com.webperfcenter.trainer.controller.LoadTests.last;
import static com.webperfcenter.trainer.controller.LoadTests.profile;
import static com.webperfcenter.trainer.controller.LoadTests.sum;
import static com.webperfcenter.trainer.controller.LoadTests.testcase;

import java.io.File;
import java.lang.reflect.Proxy;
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
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.repository.WptRepository;
import com.sun.net.httpserver.HttpServer;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.LocalEngineConfiguration;
import com.webperfcenter.trainer.server.LocalPlaybackEngine;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartLoadTestCommandTest
{
	@TempDir
	Path _dir;

	private HttpServer _server;
	/**
	 * Server handler threads from the cached pool update it concurrently, hence the concurrent map
	 * and atomic counters.
	 */
	private final Map<String, AtomicInteger> _requests = new ConcurrentHashMap<String, AtomicInteger>();
	/**
	 * Filled by the page proxy's openEditor calls; only the count is checked.
	 */
	private final List<Object> _opened = new ArrayList<Object>();

	@BeforeEach
	void useTemporaryWorkspace()
	{
		System.setProperty("wpicore.workspace", _dir.toString());
	}

	@AfterEach
	void restore()
	{
		// The engine configuration is a shared singleton, so it is disabled to keep this test's
		// state from leaking into later ones.
		LocalEngineConfiguration.INSTANCE.disable();
		System.clearProperty("wpicore.workspace");
		if (_server != null)
			_server.stop(0);
	}

	/** A server on this machine that counts the requests of each path. */
	private void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back from getAddress when the
		// profile is built.
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/", exchange -> {
			_requests.computeIfAbsent(exchange.getRequestURI().getPath(), k -> new AtomicInteger()).incrementAndGet();
			// Content length 2 matches the two bytes of "ok".
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes(StandardCharsets.ISO_8859_1));
			exchange.close();
		});
		// A cached pool lets the concurrent virtual users be served in parallel instead of one at
		// a time.
		_server.setExecutor(Executors.newCachedThreadPool());
		_server.start();
	}

	/** The workbench window the command opens the result's editor in. */
	private IWorkbenchWindow window()
	{
		IWorkbenchPage page = (IWorkbenchPage) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IWorkbenchPage.class },
			(proxy, method, args) -> {
				// In IWorkbenchPage.openEditor(input, id), args[1] is the editor id; each call
				// adds one entry.
				if (method.getName().equals("openEditor"))
					_opened.add(args[1]);
				return null;
			});
		return (IWorkbenchWindow) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IWorkbenchWindow.class },
			(proxy, method, args) -> method.getName().equals("getActivePage") ? page : null);
	}

	@Test
	void aShortLoadTestRunsItsUsersAndItsSamplesAddUpWithTheServersCount() throws Exception
	{
		startServer();
		WptRepository repository = new WptRepository(new File(_dir.toFile(), "Shop.wpt"));
		// the plug-in, whose settings the result's editor reads (the workbench's are not here), and
		// the engines the preparation job readies before the command starts the test
		new WpiCore()
		{
			@Override
			public IDialogSettings getSettings(String section_name)
			{
				return new DialogSettings(section_name);
			}
		};
		EngineConfigurationManager.INSTANCE.addConfiguration(LocalEngineConfiguration.INSTANCE);
		LocalEngineConfiguration.INSTANCE.enable();
		// Each run fetches three resources on two pages: "/home" with "/logo.png", then "/cart".
		// The numbers 2 and 3 multiply to six runs, so 6 × 3 = 18 hits and 6 × 2 = 12 completed
		// pages.
		StartLoadTestCommand command = new StartLoadTestCommand(profile(testcase(_server.getAddress().getPort(), "/home /logo.png", "/cart"), 2, 3), repository, window());

		command.startTestNow();
		LoadtestResult result = command.getResult();
		LoadtestController controller = LoadtestController.getInstance();
		TestSummaryMetricDefinition summary = result.getDefinition().getTestSummaryDefinition();
		// First waits up to 20 s for the controller to stop, then up to 5 s more for the hit
		// total, which may be recorded after it stops.
		await(() -> !controller.isActive(), 20000);
		await(() -> sum(result, summary, PredefinedMetricDefinition.HITS) == 18, 5000);

		// The command added its result to the repository.
		assertTrue(repository.getTestResultList().contains(result));
		assertEquals(1, _opened.size(), "the result's editor opens");
		assertFalse(controller.isActive());
		assertTrue(result.isComplete());
		int requests = 0;
		for (AtomicInteger each : _requests.values())
			requests += each.get();
		// The server's own total over all paths must match the 18 hits the result records.
		assertEquals(18, requests);
		assertEquals(18, sum(result, summary, PredefinedMetricDefinition.HITS));
		assertEquals(12, sum(result, summary, PredefinedMetricDefinition.PAGES_COMPLETED));
		// The last sample of the failed-page total is 0, so no page failed.
		assertEquals(0, last(result, summary, PredefinedMetricDefinition.TOTAL_PAGES_FAILED));
		ProfileEntryMetricSetDefinition entry = summary.getProfileEntryDefinitions().get(0);
		assertEquals(6, last(result, entry, PredefinedMetricDefinition.TOTAL_COMPLETIONS));
		// The first page step is the home page; its transaction 1 is "/logo.png", fetched once in
		// each of the six runs.
		PageMetricSetDefinition home = (PageMetricSetDefinition) entry.getPageStepMetricDefinitions().get(0);
		assertEquals(6, sum(result, home.getTransactionDefinitions().get(1), PredefinedMetricDefinition.HITS));
		EngineMetricSetDefinition engine = result.getDefinition().getEngineDefinition().getEngineList().get(0);
		// The engine's metric set received samples during the run.
		assertTrue(result.getMetricSetMap().getSet(engine.getSetId()).getNumberSamples() > 0);
		// The last recorded engine capacity is the local engine's default.
		assertEquals(LocalPlaybackEngine.DEFAULT_CAPACITY, last(result, engine, PredefinedMetricDefinition.ENGINE_TOTAL_CAP));
	}
}
