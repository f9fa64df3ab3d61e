/*
 * Checks how server monitor configurations are kept. They are saved to a properties file and read
 * back in order with their enabled state. They are refused when they repeat a server or need a
 * tier or licence that is not in force, and they are disabled and announced when removed. Each
 * test points the workspace property at its own temporary directory. Monitors that actually poll
 * are served on the loopback interface, and each test disables what it enabled so that no sampling
 * outlives it.
 */
package com.dalvinia.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.privilege.AccountTierService;
import com.sun.net.httpserver.HttpServer;

import standin.agent.ServerAgentStandIn;

class ServerMonitorConfigurationManagerTest
{
	@TempDir
	Path _dir;

	@BeforeEach
	void useTemporaryWorkspace()
	{
		// Monitoring code reads this property. Clearing it afterwards keeps the next test from
		// using a deleted directory.
		System.setProperty("wpicore.workspace", _dir.toString());
	}

	@AfterEach
	void restore()
	{
		System.clearProperty("wpicore.workspace");
	}

	@Test
	void savedConfigurationsReadBackAndThoseSavedEnabledAreEnabledAgain() throws Exception
	{
		// Port 0 picks any free port; the page gives the HTTP monitor something to read once it is
		// enabled.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/status", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("CPU_PCT: 12\n".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.start();
		File file = _dir.resolve("servermonitors.properties").toFile();
		ServerMonitorConfigurationManager manager = new ServerMonitorConfigurationManager(file);
		HttpServerMonitorConfiguration status = new HttpServerMonitorConfiguration(new HttpUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/status"));
		manager.addConfiguration(status);
		manager.addConfiguration(new CloudWatchTagRuleServerMonitorConfiguration("prod", "checkout"));
		manager.addConfiguration(new RemoteAgentServerMonitorConfiguration("db.example.test", 1099,
			new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("gateway.example.test", 1080))));
		List<ServerMonitorConfiguration> read = null;
		try
		{
			// The file records the state at save time. So the HTTP monitor is enabled, saved, then
			// disabled to stop its polling before the file is read back.
			status.enable();
			manager.saveConfiguration();
			status.disable();

			// A second manager on the same file reads it from scratch and enables the entries that
			// were saved enabled.
			read = new ServerMonitorConfigurationManager(file).getConfigurations();

			// Equality holds in adding order: the HTTP monitor, the tag rule, then the remote
			// agent.
			assertEquals(manager.getConfigurations(), read);
			assertTrue(read.get(0).isEnabled());
			assertFalse(read.get(1).isEnabled());
			assertEquals("checkout", ((CloudWatchTagRuleServerMonitorConfiguration) read.get(1)).getSearchTerm());
		}
		finally
		{
			// read stays null if reading failed; otherwise the re-enabled copy must be stopped
			// before the server it polls.
			if (read != null)
				read.get(0).disable();
			server.stop(0);
		}
	}

	@Test
	void aCloudWatchMonitorSavedEnabledStaysDisabledWithoutThePROTier() throws Exception
	{
		// Precondition: the PRO tier must not be in force, or the refusal this test expects would
		// not happen.
		assertNotEquals(AccountTierService.AccountTier.PRO, AccountTierService.getCurrentTier());
		File file = _dir.resolve("servermonitors.properties").toFile();
		ServerMonitorConfigurationManager manager = new ServerMonitorConfigurationManager(file);
		CloudWatchServerMonitorConfiguration instance = new CloudWatchServerMonitorConfiguration("prod", "us-east-1", "i-0abc", "web-1");
		manager.addConfiguration(instance);
		// enabled right behind the tier gate, e.g. while the PRO tier was in force
		instance.enableLicensed();
		manager.saveConfiguration();
		instance.disable();

		List<ServerMonitorConfiguration> read = new ServerMonitorConfigurationManager(file).getConfigurations();

		assertEquals(List.of(instance), read);
		// Read back without the PRO tier, the entry stays disabled although it was saved enabled,
		// while it still compares equal to the original.
		assertFalse(read.get(0).isEnabled());
	}

	@Test
	void aCloudWatchMonitorTickedInTheServersViewIsRefusedWithoutThePROTier()
	{
		assertNotEquals(AccountTierService.AccountTier.PRO, AccountTierService.getCurrentTier());
		CloudWatchServerMonitorConfiguration instance = new CloudWatchServerMonitorConfiguration("prod", "us-east-1", "i-0abc", "web-1");

		// as the view's check box enables it (BackgroundConfigurationEnabler), which reports the refusal
		assertThrows(MonitorLicenseViolationException.class, instance::enable);
		// The refused enable leaves the configuration fully disabled.
		assertFalse(instance.isEnabled());
	}

	@Test
	void aSecondConfigurationOfTheSameServerIsRefused()
	{
		ServerMonitorConfigurationManager manager = new ServerMonitorConfigurationManager(_dir.resolve("m.properties").toFile());
		CloudWatchServerMonitorConfiguration config = new CloudWatchServerMonitorConfiguration("prod", "us-east-1", "i-0abc", "web-1");

		assertTrue(manager.addConfiguration(config));
		// Adding the same object again returns false instead of throwing. A different object for
		// the same region and instance, differing only in its last argument, throws.
		assertFalse(manager.addConfiguration(config));
		assertThrows(IllegalArgumentException.class,
			() -> manager.addConfiguration(new CloudWatchServerMonitorConfiguration("prod", "us-east-1", "i-0abc", "renamed")));
		assertEquals(1, manager.getConfigurations().size());
	}

	@Test
	void removingDisablesTheConfigurationAndTellsTheListeners() throws Exception
	{
		ServerMonitorConfigurationManager manager = new ServerMonitorConfigurationManager(_dir.resolve("m.properties").toFile());
		final List<ServerMonitorConfiguration> removed = new ArrayList<ServerMonitorConfiguration>();
		manager.addListener(new ServerMonitorConfigurationListener()
		{
			public void configurationAdded(ServerMonitorConfiguration config)
			{
			}

			public void configurationRemoved(ServerMonitorConfiguration config)
			{
				removed.add(config);
			}

			public void configurationStateChanged(ServerMonitorConfiguration config)
			{
			}
		});
		RDSServerMonitorConfiguration db = new RDSServerMonitorConfiguration("prod", "eu-west-1", "orders-db", null);
		manager.addConfiguration(db);
		// enableLicensed enables without the tier check, so removal has a running monitor to stop.
		db.enableLicensed();

		// Removal both disables the monitor and reports it to listeners, exactly once.
		manager.removeConfiguration(db);

		assertFalse(db.isEnabled());
		assertEquals(List.of(db), removed);
		assertEquals(0, manager.getNumberEnabledConfigurations());
	}

	@Test
	void anAgentThatDoesNotAnswerIsNotEnabledNorAdvancedMonitoringWithoutALicence() throws Exception
	{
		// freePort gives a loopback port that nothing listens on, so the agent cannot answer.
		RemoteAgentServerMonitorConfiguration agent = new RemoteAgentServerMonitorConfiguration(
			new InetSocketAddress(InetAddress.getLoopbackAddress(), ServerMonitorTest.freePort()), null);

		// Enabling contacts the agent, and the missing answer is reported as a validation failure.
		assertThrows(MonitorValidationException.class, agent::enable);
		assertFalse(agent.isEnabled());
		// Advanced mode can be set while the monitor is disabled, and it changes the reported
		// monitor type at once.
		agent.setAdvancedMode(true);
		assertEquals(ServerMonitorType.WP_ADVANCED, agent.getServerMonitorType());
		// without a licence in force, advanced monitoring is refused before any connection
		assertThrows(MonitorLicenseViolationException.class, agent::enable);
	}

	@Test
	void aRunningBasicAgentMonitorIsNotSwitchedToAdvancedWithoutALicence() throws Exception
	{
		int port = ServerMonitorTest.freePort();
		RemoteAgentServerMonitorConfiguration agent = new RemoteAgentServerMonitorConfiguration(
			new InetSocketAddress(InetAddress.getLoopbackAddress(), port), null);
		// ServerAgentStandIn answers as an agent on the chosen port, keeping its files under the
		// temporary directory; try-with-resources shuts it down.
		try (ServerAgentStandIn stand_in = ServerAgentStandIn.start(InetAddress.getLoopbackAddress(), port, _dir.resolve("agent").toFile()))
		{
			agent.enable();
			try
			{
				// Without a licence, a running basic monitor is not switched to advanced. Its type
				// stays WP_BASIC and it keeps running, with no exception raised.
				agent.setAdvancedMode(true);

				assertEquals(ServerMonitorType.WP_BASIC, agent.getServerMonitorType());
				assertTrue(agent.isEnabled());
			}
			finally
			{
				agent.disable();
			}
		}
	}
}
