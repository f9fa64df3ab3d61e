/*
 * Checks how EngineConfigurationManager loads, saves, re-enables and removes engine
 * configurations, each test using an engines.properties file in a fresh temporary workspace.
 * Stored engines use the properties format engine.count followed by engine.N.type, autoenable,
 * host and port. Most tests build their own manager on that file. Listeners added to the shared
 * EngineConfigurationManager.INSTANCE are removed in finally blocks.
 * LocalEngineConfiguration.INSTANCE is shared as well, so restore clears its auto-enable flag
 * after every test.
 */
package com.webperfcenter.trainer.controller.engines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.privilege.PrivilegeManager;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;

import standin.engine.RemoteEngineStandIn;

class EngineConfigurationManagerTest
{
	/**
	 * Fresh per test, so every manager starts with no engines.properties unless the test writes
	 * one.
	 */
	@TempDir
	Path _dir;

	@BeforeEach
	void useTemporaryWorkspace()
	{
		System.setProperty("wpicore.workspace", _dir.toString());
	}

	@AfterEach
	void restore()
	{
		System.clearProperty("wpicore.workspace");
		// Resets the flag set by theLocalEngineLeftEnabled test on the shared local engine, so it
		// does not carry into the next test.
		LocalEngineConfiguration.INSTANCE.restoreAutoEnable(false);
	}

	@Test
	void aFreshInstallationListsTheLocalEngine()
	{
		// With no file present, the manager lists just the local engine.
		EngineConfiguration[] configurations = new EngineConfigurationManager(_dir.resolve("engines.properties").toFile()).getConfigurations();

		assertEquals(List.of(LocalEngineConfiguration.INSTANCE), List.of(configurations));
	}

	@Test
	void aReadThatFailsOnceIsTriedAgainSoTheNextSaveKeepsTheStoredEngines() throws Exception
	{
		File file = _dir.resolve("engines.properties").toFile();
		// there, but not readable as a file
		assertTrue(file.mkdir());
		EngineConfigurationManager manager = new EngineConfigurationManager(file);
		assertEquals(0, manager.getConfigurations().length);
		assertTrue(file.delete());
		Files.writeString(file.toPath(), "engine.count=1\nengine.0.type=remote\nengine.0.autoenable=false\nengine.0.host=127.0.0.1\nengine.0.port=7000\n");

		// save must read the file again first. Had it kept the empty result of the failed read, it
		// would write the stored engine away.
		manager.save();

		// A new manager reads the saved file. Equality with a RemoteEngineConfiguration for the
		// same host and port shows the engine survived.
		assertEquals(List.of(new RemoteEngineConfiguration(new HostPort("127.0.0.1", 7000))), List.of(new EngineConfigurationManager(file).getConfigurations()));
	}

	@Test
	void theLocalEngineLeftEnabledIsStoredAndEnabledAgainAtTheNextStart() throws Exception
	{
		EngineConfigurationManager manager = new EngineConfigurationManager(_dir.resolve("engines.properties").toFile());
		// The local engine is added and flagged to auto-enable, and saved. The flag is then
		// cleared in memory, so only the stored value can turn it back on.
		manager.addConfiguration(LocalEngineConfiguration.INSTANCE);
		LocalEngineConfiguration.INSTANCE.restoreAutoEnable(true);
		manager.save();
		LocalEngineConfiguration.INSTANCE.restoreAutoEnable(false);
		try
		{
			// A separate manager reads the stored flag. The loop polls isEnabled up to 100 times,
			// 100 ms apart, which is about 10 seconds.
			new EngineConfigurationManager(_dir.resolve("engines.properties").toFile()).enableEnginesLeftEnabled();
			for (int i = 0; i < 100 && !LocalEngineConfiguration.INSTANCE.isEnabled(); i++)
				Thread.sleep(100);

			assertTrue(LocalEngineConfiguration.INSTANCE.shouldAutomaticallyEnable());
			assertTrue(LocalEngineConfiguration.INSTANCE.isEnabled());
			assertTrue(LocalEngineConfiguration.INSTANCE.getMonitor().getPingNanos() >= 0);
			// The version reported must be the engine version from SystemProperties.
			assertEquals(SystemProperties.getInstance().getEngineVersion(), LocalEngineConfiguration.INSTANCE.getVersion());
		}
		finally
		{
			// Runs in finally, so the shared local engine is stopped even when an assertion fails.
			LocalEngineConfiguration.INSTANCE.disable();
		}
	}

	@Test
	void aStoredRemoteEngineStaysDisabledAtStartWithoutALicenceAndTheListenersHearWhy() throws Exception
	{
		// Precondition: this test relies on the remote-engine privilege being refused here.
		assertFalse(PrivilegeManager.getInstance().checkRemoteEnginePrivileges().isAllowed());
		int port = RemoteEngineConfigurationTest.freePort();
		// The failure may arrive after enableEnginesLeftEnabled returns, so it goes into a
		// blocking queue that poll waits on for up to 10 seconds.
		final BlockingQueue<Exception> failures = new LinkedBlockingQueue<Exception>();
		EngineActivationListener listener = new EngineActivationListenerAdapter()
		{
			@Override
			public void engineAutoActivationFailed(EngineConfiguration config, Exception e)
			{
				// Only remote-engine failures count, so another configuration's failure cannot
				// satisfy the poll.
				if (config instanceof RemoteEngineConfiguration)
					failures.add(e);
			}
		};
		File home = _dir.resolve("engine").toFile();
		File file = _dir.resolve("engines.properties").toFile();
		// The stored engine has auto-enable on and points at the port the engine server listens on
		// below.
		Files.writeString(file.toPath(), "engine.count=1\nengine.0.type=remote\nengine.0.autoenable=true\nengine.0.host=127.0.0.1\nengine.0.port=" + port + "\n");
		EngineConfigurationManager manager = new EngineConfigurationManager(file);
		EngineConfiguration remote = manager.getConfigurations()[0];
		EngineConfigurationManager.INSTANCE.addListener(listener);
		try (RemoteEngineStandIn stand_in = RemoteEngineStandIn.start(InetAddress.getLoopbackAddress(), port, home))
		{
			// The engine server is up with version 3.2 installed, so the failure expected below is
			// the licence refusal.
			RemoteEngineConfigurationTest.installVersion(home, "3.2");
			manager.enableEnginesLeftEnabled();

			Exception refused = failures.poll(10, TimeUnit.SECONDS);
			// A timed-out poll gives null, which is compared as null so the assertion shows the
			// expected licence text.
			assertEquals(TextFactory.getText("AddEngine.cloud_requires_license"), refused == null ? null : refused.getMessage());
			assertFalse(remote.isEnabled());
		}
		finally
		{
			EngineConfigurationManager.INSTANCE.removeListener(listener);
			remote.disable();
		}
	}

	@Test
	void aFailedEnableTaskLeavesTheEngineDisabledAndTellsTheListenersOnlyWhenAsked()
	{
		// A configuration whose connect always throws IOException, so every enable attempt fails.
		EngineConfiguration refusing = new EngineConfiguration()
		{
			public String getEngineName()
			{
				return "refusing";
			}

			protected String getIdentity()
			{
				return "refusing";
			}

			protected String getTypeKey()
			{
				return "refusing";
			}

			protected void store(java.util.Properties props, String prefix)
			{
			}

			protected EngineMonitor connect() throws Exception
			{
				throw new java.io.IOException("Connection refused");
			}
		};
		final List<Exception> failures = new ArrayList<Exception>();
		EngineActivationListener listener = new EngineActivationListenerAdapter()
		{
			@Override
			public void engineAutoActivationFailed(EngineConfiguration config, Exception e)
			{
				failures.add(e);
			}
		};
		EngineConfigurationManager.INSTANCE.addListener(listener);
		try
		{
			ConfigurationEnableTask task = new ConfigurationEnableTask(refusing);
			// The first run uses the default setting, which notifies listeners. The second run,
			// with notification off, fails silently, so failures ends with exactly one entry.
			task.run();
			task.setNotifyAutomaticEnableListenersOnFailure(false);
			task.run();
		}
		finally
		{
			EngineConfigurationManager.INSTANCE.removeListener(listener);
		}

		assertFalse(refusing.isEnabled());
		assertEquals(1, failures.size());
	}

	@Test
	void removingAnEngineTellsTheListenersOnce()
	{
		EngineConfigurationManager manager = new EngineConfigurationManager(_dir.resolve("engines.properties").toFile());
		final List<EngineConfiguration> removed = new ArrayList<EngineConfiguration>();
		manager.addListener(new EngineActivationListenerAdapter()
		{
			@Override
			public void engineConfigurationRemoved(EngineConfiguration config)
			{
				removed.add(config);
			}
		});
		manager.addConfiguration(LocalEngineConfiguration.INSTANCE);

		manager.removeConfiguration(LocalEngineConfiguration.INSTANCE);
		// The second removal is of an engine no longer held and must not notify, so removed holds
		// the local engine once.
		manager.removeConfiguration(LocalEngineConfiguration.INSTANCE);

		assertEquals(List.of(LocalEngineConfiguration.INSTANCE), removed);
		assertEquals(0, manager.getConfigurations().length);
	}
}
