/*
 * Tests engine assignment configurations: one built with the local engine off and other engines
 * disabled keeps its rules through Java serialization, and an EngineAssignmentSimulator adds up
 * the cloud engines that two rules ask of one saved account's datacenter.
 */
package com.webperfcenter.trainer.model.engines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.List;

import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonRegion;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineAssignmentConfigurationTest {

	@TempDir
	Path _dir;

	@Test
	void onlySavedEnginesModeSurvivesSavingAndReading() throws Exception {
		EngineAssignmentConfigurationBuilder builder = new EngineAssignmentConfigurationBuilder();
		builder.setLocalEngineEnabled(false);
		// With the local engine off and other engines disabled, the built configuration holds two
		// rules, one of them DisableAllRule.
		builder.setDisableOtherEngines(true);
		EngineAssignmentConfiguration config = builder.build();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// A round trip through object streams stands for saving and reading the configuration.
			out.writeObject(config);
		}
		EngineAssignmentConfiguration read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (EngineAssignmentConfiguration) in.readObject();
		}

		// contains() on the read rules finds the shared DisableAllRule.INSTANCE, so reading must
		// give back an equal rule.
		assertTrue(read.getRules().contains(DisableAllRule.INSTANCE));
		assertEquals(2, read.getRules().size());
	}

	@Test
	void twoCloudRulesOfOneDatacenterLaunchTheEnginesOfBoth() throws Exception {
		System.setProperty("wpicore.workspace", _dir.toString());
		try {
			AmazonConfiguration account = new AmazonConfiguration("AKIDEXAMPLE", "secret", AmazonRegion.EU_WEST_1);
			// The account is saved in the temporary workspace so that the datacenter the rules
			// name can be found by the simulator.
			CloudAccountConfiguration.saveConfigurations(List.of(account));
			EngineAssignmentConfigurationBuilder builder = new EngineAssignmentConfigurationBuilder();
			builder.addRule(new CloudEngineAssignmentRule(account.getDatacenter(), 2, true, false));
			builder.addRule(new CloudEngineAssignmentRule(account.getDatacenter(), 3, true, false));
			EngineAssignmentSimulator simulator = new EngineAssignmentSimulator(null);

			// The simulator is built with null and then configured from the rules alone.
			simulator.configure(builder.build());

			// Both rules for the same datacenter count: 2 plus 3 gives 5 new engines, not just the
			// larger or the later one.
			assertEquals(5, simulator.getNewCloudEngines());
		} finally {
			System.clearProperty("wpicore.workspace");
		}
	}
}
