/*
 * Runs real monitors against local endpoints and checks the samples they store in the live test
 * result. Each test sets a temporary workspace and a 200 ms sample period on the active
 * LiveMetricService's load profile, and restores both afterwards. awaitSample polls until the
 * monitor's set has a sample both in the stored result and in the live set map; value then reads
 * one metric by its definition. Configurations go through the shared
 * ServerMonitorConfigurationManager.INSTANCE and are removed in finally, so later tests start
 * without them.
 */
package com.dalvinia.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.util.Duration;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.agent.ServerAgentStandIn;

class ServerMonitorTest
{
	@TempDir
	Path _dir;

	/**
	 * Previous value of the workspace property, null if it was unset; it is restored after each
	 * test.
	 */
	private String _workspace;

	@BeforeEach
	void useTemporaryWorkspaceAndShortSamples()
	{
		_workspace = System.setProperty("wpicore.workspace", _dir.resolve("workspace").toString());
		// A short period makes the first sample arrive well within the polling window of
		// awaitSample.
		LiveMetricService.getActiveInstance().getTest().getLoadProfile().setSamplePeriod(new Duration(200L, Duration.Unit.MILLISECONDS));
	}

	@AfterEach
	void restore()
	{
		// Resets the period to 10 seconds rather than to a saved value.
		LiveMetricService.getActiveInstance().getTest().getLoadProfile().setSamplePeriod(new Duration(10L, Duration.Unit.SECONDS));
		if (_workspace == null)
			System.clearProperty("wpicore.workspace");
		else
			System.setProperty("wpicore.workspace", _workspace);
	}

	static int freePort() throws Exception
	{
		// Binding port 0 lets the system choose a free loopback port. The socket closes on return
		// so the caller can bind that port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return socket.getLocalPort();
		}
	}

	/** The first sample the enabled monitor stores in its result, and in the live service. */
	static ISample awaitSample(ServerMonitorConfiguration config) throws InterruptedException
	{
		// The enabled monitor's current definitions identify its metric set, and they must already
		// be registered in the active test.
		ServerMetricDefinition definition = config.getMonitor().getCurrentDefinitions();
		LoadtestResult result = LiveMetricService.getActiveInstance().getTest();
		assertTrue(result.getDefinition().getServerDefinition().getServerMetricDefinitions().contains(definition));
		// 100 tries, 100 ms apart, wait about 10 seconds in all.
		for (int i = 0; i < 100; i++)
		{
			IMetricSet stored = result.getMetricSetMap().getSet(definition.getSetId());
			IMetricSet live = LiveMetricService.getActiveInstance().getLiveSetMap().getSet(definition.getSetId());
			// The live set may not exist before the first sample, hence the null check before
			// reading it.
			if (stored.getLastSample() != null && live != null && live.getLastSample() != null)
				return stored.getLastSample();
			Thread.sleep(100);
		}
		throw new AssertionError("no sample from " + config);
	}

	static Object value(ServerMonitorConfiguration config, ISample sample, PredefinedMetricDefinition metric)
	{
		// Indexes depend on which definitions the monitor holds, so they are looked up rather than
		// fixed.
		return sample.getMetric(config.getMonitor().getCurrentDefinitions().findDefinitionIndex(metric));
	}

	@Test
	void anAgentMonitorStoresTheMeasurementsOfTheAgentsMachine() throws Exception
	{
		int port = freePort();
		try (ServerAgentStandIn agent = ServerAgentStandIn.start(InetAddress.getLoopbackAddress(), port, _dir.resolve("agent").toFile()))
		{
			RemoteAgentServerMonitorConfiguration config = new RemoteAgentServerMonitorConfiguration(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), null);
			ServerMonitorConfigurationManager.INSTANCE.addConfiguration(config);
			try
			{
				config.enable();
				ISample sample = awaitSample(config);

				// The casts expect Integer values and fail if the monitor stores another type.
				int cpu = (Integer) value(config, sample, PredefinedMetricDefinition.CPU_PCT);
				int memory = (Integer) value(config, sample, PredefinedMetricDefinition.MEMORY_PCT);
				assertTrue(cpu >= 0 && cpu <= 100, "cpu " + cpu);
				// Memory must be above zero, while CPU may read an idle 0.
				assertTrue(memory > 0 && memory <= 100, "memory " + memory);
				assertEquals(ServerMonitorType.WP_BASIC, config.getMonitor().getCurrentDefinitions().serverMonitorType());
			}
			finally
			{
				ServerMonitorConfigurationManager.INSTANCE.removeConfiguration(config);
			}
		}
	}

	@Test
	void anHttpMonitorStoresTheValuesOfTheStatusPage() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/status", exchange -> {
			// The page mixes forms: a title line with no value, NAME: value, lower-case name=value
			// with a fraction, and a value that is not a number.
			byte[] page = "Server status\nCPU_PCT: 42\nmemory_pct=17.4\nDISK_USAGE_PCT: n/a\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(page);
			}
		});
		server.start();
		HttpServerMonitorConfiguration config = new HttpServerMonitorConfiguration(
			new HttpUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/status"));
		HttpServerMonitorConfiguration second = new HttpServerMonitorConfiguration(
			new HttpUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/status?again"));
		ServerMonitorConfigurationManager.INSTANCE.addConfiguration(config);
		try
		{
			config.enable();
			ISample sample = awaitSample(config);

			assertEquals(42, value(config, sample, PredefinedMetricDefinition.CPU_PCT));
			// 17.4 is stored as the integer 17, and n/a leaves disk usage null rather than failing
			// the whole sample.
			assertEquals(17, value(config, sample, PredefinedMetricDefinition.MEMORY_PCT));
			assertNull(value(config, sample, PredefinedMetricDefinition.DISK_USAGE_PCT));
			// Index 0 also holds a value, though the page names no metric for it.
			assertNotNull(sample.getMetric(0));
			// a second page of the same host is told apart in the result, from a stopped monitor's too (charts key their series by name)
			String first = config.getMonitor().getCurrentDefinitions().getName();
			config.disable();
			// The second URL differs only in its query, and it is added after the first monitor
			// stops, whose definition stays in the result.
			ServerMonitorConfigurationManager.INSTANCE.addConfiguration(second);
			second.enable();
			assertNotEquals(first, second.getMonitor().getCurrentDefinitions().getName());
		}
		finally
		{
			// Both are removed even when an assertion failed, because INSTANCE is shared by every
			// test.
			ServerMonitorConfigurationManager.INSTANCE.removeConfiguration(second);
			ServerMonitorConfigurationManager.INSTANCE.removeConfiguration(config);
			server.stop(0);
		}
	}
}
