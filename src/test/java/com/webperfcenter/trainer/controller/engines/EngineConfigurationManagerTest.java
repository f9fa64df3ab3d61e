package com.webperfcenter.trainer.controller.engines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
	void aFailedEnableTaskLeavesTheEngineDisabledAndTellsTheListeners()
	{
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
			ConfigurationEnableTask task = new ConfigurationEnableTask(LocalEngineConfiguration.INSTANCE);
			task.run();
			task.setNotifyAutomaticEnableListenersOnFailure(false);
			task.run();
		}
		finally
		{
			EngineConfigurationManager.INSTANCE.removeListener(listener);
		}

		assertFalse(LocalEngineConfiguration.INSTANCE.isEnabled());
		assertEquals(1, failures.size());
		assertTrue(failures.get(0) instanceof UnsupportedOperationException);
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
		assertThrows(UnsupportedOperationException.class, LocalEngineConfiguration.INSTANCE::enable);
	}
}
