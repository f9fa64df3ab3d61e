package com.webperfcenter.trainer.controller.engines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineConfigurationManagerTest
{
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
		LocalEngineConfiguration.INSTANCE.restoreAutoEnable(false);
	}

	@Test
	void aFreshInstallationListsTheLocalEngine()
	{
		EngineConfiguration[] configurations = new EngineConfigurationManager(_dir.resolve("engines.properties").toFile()).getConfigurations();

		assertEquals(List.of(LocalEngineConfiguration.INSTANCE), List.of(configurations));
	}

	@Test
	void theLocalEngineIsStoredWithItsAutoEnableState()
	{
		EngineConfigurationManager manager = new EngineConfigurationManager(_dir.resolve("engines.properties").toFile());
		manager.addConfiguration(LocalEngineConfiguration.INSTANCE);
		LocalEngineConfiguration.INSTANCE.restoreAutoEnable(true);
		manager.save();
		LocalEngineConfiguration.INSTANCE.restoreAutoEnable(false);

		EngineConfiguration[] read = new EngineConfigurationManager(_dir.resolve("engines.properties").toFile()).getConfigurations();

		assertEquals(1, read.length);
		assertSame(LocalEngineConfiguration.INSTANCE, read[0]);
		assertTrue(read[0].shouldAutomaticallyEnable());
	}

	@Test
	void anEnableTaskEnablesTheLocalEngineAndAFailedOneLeavesTheEngineDisabledAndTellsTheListeners()
	{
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
			new ConfigurationEnableTask(LocalEngineConfiguration.INSTANCE).run();
			assertTrue(LocalEngineConfiguration.INSTANCE.isEnabled());
			assertTrue(LocalEngineConfiguration.INSTANCE.getMonitor().getPingNanos() >= 0);
			ConfigurationEnableTask task = new ConfigurationEnableTask(refusing);
			task.run();
			task.setNotifyAutomaticEnableListenersOnFailure(false);
			task.run();
		}
		finally
		{
			EngineConfigurationManager.INSTANCE.removeListener(listener);
			LocalEngineConfiguration.INSTANCE.disable();
		}

		assertFalse(refusing.isEnabled());
		assertEquals(1, failures.size());
		assertTrue(failures.get(0) instanceof java.io.IOException);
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
		manager.removeConfiguration(LocalEngineConfiguration.INSTANCE);

		assertEquals(List.of(LocalEngineConfiguration.INSTANCE), removed);
		assertEquals(0, manager.getConfigurations().length);
	}
}
