/*
 * Checks that turning the shared local engine off and on again leaves the live metric test
 * definition with no two engine metric sets of the same name. Each test runs against a temporary
 * workspace set as a system property, and afterwards the engine is disabled and the property
 * cleared so the singleton's state does not carry into later tests.
 */
package com.webperfcenter.trainer.controller.engines;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineMonitorTest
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
		// Disabling the singleton after every test means no test starts with the engine left
		// enabled by another.
		LocalEngineConfiguration.INSTANCE.disable();
		System.clearProperty("wpicore.workspace");
	}

	@Test
	void disablingAndEnablingAnEngineLeavesOneDataSetPerName() throws Exception
	{
		LocalEngineConfiguration engine = LocalEngineConfiguration.INSTANCE;
		engine.enable();
		engine.disable();
		engine.enable();

		// the Engines view charts each of these as a series keyed by its name
		List<EngineMetricSetDefinition> sets = LiveMetricService.getBackgroundInstance().getTest().getDefinition().getEngineDefinition().getEngineList();
		Set<String> names = new HashSet<String>();
		for (EngineMetricSetDefinition set : sets)
			names.add(set.getName());
		// Comparing the size of the list with the size of the set of names fails on any repeated
		// name; two sets of one name give 2 against 1, and the message lists the names found.
		assertEquals(sets.size(), names.size(), names.toString());
	}
}
