package com.webperfcenter.trainer.controller.engines;

import java.io.IOException;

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

	/**
	 * Asks the engine for its status and keeps the time it took to answer.
	 * @throws IOException when the engine does not answer
	 */
	public Object ping() throws IOException {
		long start = System.nanoTime();
		try {
			Object status = _engine.receiveCommand(new Object[] { "ping" });
			_ping_nanos = System.nanoTime() - start;
			return status;
		} catch (IOException | RuntimeException e) {
			_ping_nanos = -1;
			throw e;
		}
	}

	/**
	 * Sends a command of a running test to the engine, keeping the time it took to answer.
	 * @throws IOException when the engine does not answer
	 */
	public Object sendTestCommand(Object... command) throws IOException {
		long start = System.nanoTime();
		Object answer = _engine.receiveCommand(command);
		_ping_nanos = System.nanoTime() - start;
		return answer;
	}

	/** The metric set definition the engine reports in the running test, or null. */
	public EngineMetricSetDefinition getActiveEngineDefinitions() {
		return _active_definitions;
	}

	public void setActiveEngineDefinitions(EngineMetricSetDefinition definitions) {
		_active_definitions = definitions;
	}

	/** The users the engine takes in the running test. */
	public int getCapacity() {
		return _capacity;
	}

	public void setCapacity(int capacity) {
		_capacity = capacity;
	}

	/** The engine failed during a test and was taken out of it: it is disabled and the listeners told. */
	public void forciblyDisabled(Exception reason) {
		_configuration.disable();
		EngineConfigurationManager.INSTANCE.fireForcablyDisabled(_configuration, _active_definitions, reason);
	}

	@Override
	public String toString() {
		return _configuration.getEngineName();
	}

	private final EngineConfiguration _configuration;
	private final iPlaybackEngine _engine;
	private volatile long _ping_nanos = -1;
	private volatile EngineMetricSetDefinition _active_definitions;
	private volatile int _capacity;
}
