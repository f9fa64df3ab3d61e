/*
 * Wraps one connected engine for the controller: commands go through it, each answered command
 * records its round-trip time, and samples are stored into the engine's metric set. From enable to
 * disable, a shared single-thread poller asks the engine for a sample every five seconds and
 * stores it in a set of the background live test. When a test assigns other active definitions,
 * the poller skips until testEnded switches back.
 */
package com.webperfcenter.trainer.controller.engines;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SampleSaveEvent;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.util.NameManager;
import com.webperfcenter.trainer.server.EngineSample;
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
		// Checks the global playback state, not this engine alone: while any test runs, commands
		// to every engine are refused.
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
		// Uses nanoTime, not wall time, so clock changes do not skew the measure; a failed ping
		// records -1 before rethrowing.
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
		// Unlike ping, a failure here leaves the last time in place; the idle poller sets -1
		// itself when this throws.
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

	/**
	 * Samples the engine every few seconds while it is enabled and takes part in no test, into an
	 * engine set of the background live metrics.
	 */
	void startMonitoring() {
		LoadtestResult idle = LiveMetricService.getBackgroundInstance().getTest();
		// Adding the engine and creating its set under the storage modification lock keeps other
		// holders of that lock from seeing the definition without its set.
		synchronized (MetricStorageService.getModificationLock()) {
			// named apart from the sets of its earlier enables, which the background keeps
			List<String> names = new ArrayList<String>();
			for (EngineMetricSetDefinition other : idle.getDefinition().getEngineDefinition().getEngineList())
				names.add(other.getName());
			_idle_definitions = idle.getDefinition().addEngine(NameManager.synthesizeName(toString(), names));
			idle.getMetricSetMap().getOrCreateSet(_idle_definitions.getSetId());
		}
		_active_definitions = _idle_definitions;
		// Fixed delay with no initial wait: the first sample is taken at once, and each later one
		// five seconds after the previous poll ends.
		_monitoring = POLLER.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				// A reference comparison: once a test sets its own definitions, the poll does
				// nothing, so no idle sample is stored while those definitions are active.
				if (_active_definitions != _idle_definitions)
					return;
				try {
					// The time stamp is milliseconds since the background test started;
					// storeSample then files the sample under the idle definitions.
					storeSample((EngineSample) sendTestCommand("getSample"), System.currentTimeMillis() - idle.getStartTime(), idle);
				} catch (Exception e) {
					// Any failure, including an answer that is not a sample and fails the cast,
					// marks the engine unreachable and the polling goes on; an exception escaping
					// would cancel the schedule.
					_ping_nanos = -1;
				}
			}
		}, 0, IDLE_SAMPLE_MILLIS, TimeUnit.MILLISECONDS);
	}

	void stopMonitoring() {
		ScheduledFuture<?> monitoring = _monitoring;
		if (monitoring != null)
			monitoring.cancel(false);
	}

	/** Back to the background metrics once the engine's test ended. */
	public void testEnded() {
		_active_definitions = _idle_definitions;
	}

	/** Adds the engine's sample to its set (of the active definitions) in the result. */
	public void storeSample(EngineSample sample, long elapsed, LoadtestResult result) {
		// Read once, so a switch of definitions during the call cannot mix sets; a null value
		// means nothing is stored.
		EngineMetricSetDefinition definition = _active_definitions;
		if (definition == null)
			return;
		// The values are listed in the order of BASE_ENGINE_METRICS and matched to it by position;
		// a metric the definition lacks has index -1 and is left out.
		Object[] values = { elapsed, sample._status, sample._users, sample._capacity, sample._cpu_pct, sample._memory_pct, sample._vm_memory_pct };
		Sample stored = new Sample(definition.getNumberDefinitions());
		for (int i = 0; i < values.length; i++) {
			int index = definition.findDefinitionIndex(PredefinedMetricDefinition.BASE_ENGINE_METRICS[i]);
			if (index >= 0)
				stored.setMetric(index, values[i]);
		}
		// Saved through the storage service at live priority; the set is created if the result
		// lacks it.
		MetricStorageService.schedule(new SampleSaveEvent(SaveSchedulingPriority.LIVE_SAVE, stored, result.getMetricSetMap().getOrCreateSet(definition.getSetId())));
	}

	/** The engine failed during a test and was taken out of it: it is disabled and the listeners told. */
	public void forciblyDisabled(Exception reason) {
		// Disabling first stops the idle poller and removes the engine from the playback manager
		// before the listeners hear why; disable leaves the active definitions as they were, so
		// those are the ones reported.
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
	private volatile EngineMetricSetDefinition _idle_definitions;
	private volatile ScheduledFuture<?> _monitoring;

	private static final long IDLE_SAMPLE_MILLIS = 5000;
	/**
	 * One daemon thread polls every monitor, so a slow engine delays the other engines' samples,
	 * and the thread never keeps the process alive.
	 */
	private static final ScheduledExecutorService POLLER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable task) {
			Thread thread = new Thread(task, "Engine monitor");
			thread.setDaemon(true);
			return thread;
		}
	});
}
