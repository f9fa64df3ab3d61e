package com.webperfcenter.trainer.controller.engines;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.webperfcenter.trainer.server.iPlaybackEngine;

/**
 * The controller's connection to an enabled engine: the engine, its answer time and the metric set
 * it reports in the running test.
 */
public class EngineMonitor implements EngineAccessor {

	EngineMonitor(EngineConfiguration configuration, iPlaybackEngine engine) {
		_configuration = configuration;
		_engine = engine;
	}

	/**
	 * Checks that an engine can take a command.
	 * @throws IllegalStateException when there is no engine, or a load test uses it
	 */
	public static void validateForCommand(iPlaybackEngine engine) {
		if (engine == null)
			throw new IllegalStateException("No engine to send the command to");
		if (EngineConfigurationManager.INSTANCE.getPlaybackManager().isTesting())
			throw new IllegalStateException("The engine runs a load test");
	}

	public EngineConfiguration getConfiguration() {
		return _configuration;
	}

	public iPlaybackEngine getEngine() {
		return _engine;
	}

	/** The time the engine took to answer the last ping, negative when it did not answer. */
	public long getPingNanos() {
		return _ping_nanos;
	}

	/** The metric set definition the engine reports in the running test, or null. */
	public EngineMetricSetDefinition getActiveEngineDefinitions() {
		return _active_definitions;
	}

	@Override
	public String toString() {
		return _configuration.getEngineName();
	}

	private final EngineConfiguration _configuration;
	private final iPlaybackEngine _engine;
	private volatile long _ping_nanos = -1;
	private volatile EngineMetricSetDefinition _active_definitions;
}
