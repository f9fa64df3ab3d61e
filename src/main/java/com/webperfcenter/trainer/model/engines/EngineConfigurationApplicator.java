/*
 * Adds the steps that change engines to the simulation: after configure, the launch pool holds one
 * task per account and the connection pool one per engine to turn on.
 */
package com.webperfcenter.trainer.model.engines;

import java.util.Map;

import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.CloudEngineLauncher;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.model.LoadProfile;

/**
 * Puts an engine assignment into effect: disables the engines left out at once, then gives the
 * cloud launches and the engine connections to be awaited.
 */
public class EngineConfigurationApplicator extends EngineAssignmentSimulator {

	public EngineConfigurationApplicator(LoadProfile profile) {
		super(profile);
	}

	/** The launches of the cloud engines the assignment lacks. */
	CloudEngineLaunchPool createLaunchPool() {
		CloudEngineLaunchPool pool = new CloudEngineLaunchPool();
		for (Map.Entry<CloudAccountConfiguration, Integer> launch : getCloudLaunches().entrySet()) {
			final CloudAccountConfiguration account = launch.getKey();
			// One task per account launches that account's whole count; its result is null because
			// only completion matters.
			final int engines = launch.getValue();
			pool.add(() -> {
				new CloudEngineLauncher(account, null, engines).launchEngines(true);
				return null;
			});
		}
		return pool;
	}

	/** Disables the engines left out and gives the connections to the engines used. */
	EngineConnectionPool createConnectionPool() {
		EngineConnectionPool pool = new EngineConnectionPool();
		for (Map.Entry<EngineConfiguration, Boolean> state : getEngineStates().entrySet()) {
			final EngineConfiguration engine = state.getKey();
			// Disabling happens at once on the calling thread while the pool is built; only
			// enabling is deferred to tasks.
			if (!state.getValue()) {
				if (engine.isEnabled())
					engine.disable();
			} else if (!engine.isEnabled())
				pool.add(() -> {
					// An engine already enabled gets no task, so it adds no connection step.
					engine.enable();
					return null;
				});
		}
		return pool;
	}
}
