/*
 * Runs LoadtestController against a remote engine and a server agent started on free loopback
 * ports, while the privilege check for remote engines refuses. The first test enables the engine
 * through BehindTheLicenceGate and calls startOnEnabledEngines directly. It then checks that 2
 * users times 3 repeats reached a local HTTP server, while the server monitor sampled into the
 * same result and left a log tied to the test. The second test calls start itself and checks that
 * the refusal disables the engine, tells activation listeners why, and leaves no engine and no
 * active test.
 */
package com.webperfcenter.trainer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalvinia.agent.server.LogFileDescription;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.sun.net.httpserver.HttpServer;
import com.webperfcenter.trainer.controller.engines.BehindTheLicenceGate;
import com.webperfcenter.trainer.controller.engines.EngineActivationListener;
import com.webperfcenter.trainer.controller.engines.EngineActivationListenerAdapter;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.RemoteEngineConfiguration;
import com.webperfcenter.util.TextFactory;

import standin.agent.ServerAgentStandIn;
import standin.engine.RemoteEngineStandIn;

/** Load tests on a remote engine: past the engines' licence gate of a test's start, and at that gate. */
class LoadtestControllerRemoteEngineTest
{
	@TempDir
	Path _dir;

	private String _workspace;

	@BeforeEach
	void useTemporaryWorkspace()
	{
		// setProperty returns the value it replaced, kept so restore can put it back or clear the
		// property.
		_workspace = System.setProperty("wpicore.workspace", _dir.resolve("workspace").toString());
	}

	@AfterEach
	void restore()
	{
		if (_workspace == null)
			System.clearProperty("wpicore.workspace");
		else
			System.setProperty("wpicore.workspace", _workspace);
	}

	static int freePort() throws IOException
	{
		// Binding port 0 on loopback picks a free port, and the socket is closed on return so that
		// port can be given to an engine or agent.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return socket.getLocalPort();
		}
	}

	@Test
	void aRemoteEngineRunsTheLoadTestWhileAServerMonitorReportsIntoItsResult() throws Exception
	{
		// Both tests rely on remote-engine privileges being refused here.
		assertFalse(PrivilegeManager.getInstance().checkRemoteEnginePrivileges().isAllowed());
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Each request is counted and answered with a 200 and the two bytes "ok", matching the
		// declared length of 2.
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes(StandardCharsets.ISO_8859_1));
			exchange.close();
		});
		// A cached pool lets concurrent users be served at once instead of on the server's single
		// dispatching thread.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		int engine_port = freePort();
		int agent_port = freePort();
		// The configuration for this host and port comes from EngineConfigurationManager and is
		// removed again in finally.
		RemoteEngineConfiguration engine = EngineConfigurationManager.INSTANCE.getRemoteEngineConfiguration(new HostPort("127.0.0.1", engine_port));
		RemoteAgentServerMonitorConfiguration monitor = new RemoteAgentServerMonitorConfiguration(
			new InetSocketAddress(InetAddress.getLoopbackAddress(), agent_port), null);
		// Both are closed by try-with-resources before finally removes their configurations.
		try (RemoteEngineStandIn engine_stand_in = RemoteEngineStandIn.start(InetAddress.getLoopbackAddress(), engine_port, _dir.resolve("engine").toFile());
			ServerAgentStandIn agent = ServerAgentStandIn.start(InetAddress.getLoopbackAddress(), agent_port, _dir.resolve("agent").toFile()))
		{
			BehindTheLicenceGate.enable(engine);
			// The monitor is registered with the manager and then enabled so that the run below
			// samples it.
			ServerMonitorConfigurationManager.INSTANCE.addConfiguration(monitor);
			monitor.enable();
			// Two users each running /home three times gives the 6 requests asserted below, and
			// repeats above 0 make the test run to completion.
			LoadtestResult result = new LoadtestResult(LoadTests.profile(LoadTests.testcase(server.getAddress().getPort(), "/home"), 2, 3), null, null);
			LoadtestController controller = LoadtestController.getInstance();
			controller.setLoadtest(result, null);
			// past the engines' licence gate of start(), which the test below shows shut
			controller.startOnEnabledEngines(System.currentTimeMillis());
			// The first second lets the run get under way before isActive is polled, followed by
			// up to 200 checks 100 ms apart, 20 seconds more.
			Thread.sleep(1000);
			for (int i = 0; i < 200 && controller.isActive(); i++)
				Thread.sleep(100);

			assertFalse(controller.isActive());
			assertEquals(6, requests.get());
			// The first engine in the result's definition must carry the engine's name and have
			// received samples.
			EngineMetricSetDefinition engine_set = result.getDefinition().getEngineDefinition().getEngineList().get(0);
			assertEquals(engine.getEngineName(), engine_set.getName());
			assertTrue(result.getMetricSetMap().getSet(engine_set.getSetId()).getNumberSamples() > 0);
			ServerMetricDefinition server_set = result.getDefinition().getServerDefinition().getServerMetricDefinitions().get(0);
			assertTrue(result.getMetricSetMap().getSet(server_set.getSetId()).getNumberSamples() > 0);
			assertTrue(server_set.hasMergePending());
			// The agent holds exactly one log, tagged with this test's id and the server set's id.
			Collection<LogFileDescription> logs = agent.getAvailableLogs();
			assertEquals(1, logs.size());
			assertEquals(result.getTestId(), logs.iterator().next().getTestId());
			assertEquals(server_set.getSetId(), logs.iterator().next().getControllerMetricSetId());
		}
		finally
		{
			// Configurations are removed even on failure so that later tests see no leftover
			// engine or monitor.
			ServerMonitorConfigurationManager.INSTANCE.removeConfiguration(monitor);
			EngineConfigurationManager.INSTANCE.removeConfiguration(engine);
			server.stop(0);
		}
	}

	@Test
	void aRemoteEngineLeftEnabledIsDisabledWhenATestStartsWithoutALicenceAndTheListenersHearWhy() throws Exception
	{
		assertFalse(PrivilegeManager.getInstance().checkRemoteEnginePrivileges().isAllowed());
		int engine_port = freePort();
		RemoteEngineConfiguration engine = EngineConfigurationManager.INSTANCE.getRemoteEngineConfiguration(new HostPort("127.0.0.1", engine_port));
		final List<Exception> failures = new ArrayList<Exception>();
		// Only engineAutoActivationFailed is overridden, and the adapter supplies the other
		// callbacks.
		EngineActivationListener listener = new EngineActivationListenerAdapter()
		{
			@Override
			public void engineAutoActivationFailed(EngineConfiguration config, Exception e)
			{
				failures.add(e);
			}
		};
		EngineConfigurationManager.INSTANCE.addListener(listener);
		try (RemoteEngineStandIn engine_stand_in = RemoteEngineStandIn.start(InetAddress.getLoopbackAddress(), engine_port, _dir.resolve("engine").toFile()))
		{
			// enabled past the licence check of enable(), as before the licence ran out
			BehindTheLicenceGate.enable(engine);
			// The testcase points at a free port that nothing listens on, since the test never
			// runs and so no server is started for it.
			LoadtestResult result = new LoadtestResult(LoadTests.profile(LoadTests.testcase(freePort(), "/home"), 2, 3), null, null);
			LoadtestController controller = LoadtestController.getInstance();
			controller.setLoadtest(result, null);
			// Unlike startOnEnabledEngines, start runs the licence check, which here disables the
			// engine instead of running the test.
			controller.start(System.currentTimeMillis());

			assertFalse(engine.isEnabled());
			assertEquals(1, failures.size());
			// The failure's message is the cloud_requires_license text looked up through
			// TextFactory.
			assertEquals(TextFactory.getText("AddEngine.cloud_requires_license"), failures.get(0).getMessage());
			assertTrue(result.getDefinition().getEngineDefinition().getEngineList().isEmpty());
			assertFalse(controller.isActive());
		}
		finally
		{
			// halt covers a controller that start left running, and the listener and engine are
			// then removed so that they do not outlast the test.
			LoadtestController.getInstance().halt();
			EngineConfigurationManager.INSTANCE.removeListener(listener);
			EngineConfigurationManager.INSTANCE.removeConfiguration(engine);
		}
	}
}
