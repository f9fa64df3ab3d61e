/*
 * Runs a TestPlanSimulator for a profile's plan, builds its chart and hands both to the registered
 * listeners and to an optional one-time listener. setInflightStatus supplies the time run and the
 * users running, which the next setTestPlan passes on. Background runs go to one daemon thread, so
 * they finish in the order they were asked for.
 */
package com.webperfcenter.trainer.model.testplan;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.dalvinia.chart.SimpleChart;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;

/**
 * Simulates the test plan of a load profile, in the background when asked, and hands the result
 * and its chart (users over time) to the listeners.
 */
public class TestPlanSimulationRunner {

	public interface SimulationResultListener {

		void resultAvailable(TestPlanSimulator simulator, SimpleChart chart);

		void clearResult();
	}

	public void addListener(SimulationResultListener listener) {
		_listeners.addIfAbsent(listener);
	}

	public void removeListener(SimulationResultListener listener) {
		_listeners.remove(listener);
	}

	/** During a running test: the time run so far and the users running now. */
	public void setInflightStatus(long elapsed_millis, long extant_users) {
		_elapsed_millis = elapsed_millis;
		_extant_users = extant_users;
	}

	/**
	 * Simulates the profile's plan (in the background when asked) and tells the listeners, and
	 * also the one-time listener when one is given.
	 */
	public void setTestPlan(final LoadProfile profile, boolean background, final SimulationResultListener once) {
		// Listeners are cleared first, on the caller's thread, so no old result stays shown while
		// the new one is worked out.
		for (SimulationResultListener listener : _listeners)
			listener.clearResult();
		final ISteppedTestPlanFactory plan = profile.getTestPlan();
		// Copied now, so a later status change does not alter a simulation already queued.
		final long elapsed = _elapsed_millis;
		final long extant = _extant_users;
		Runnable simulation = new Runnable() {
			@Override
			public void run() {
				try {
					TestPlanSimulator simulator = new TestPlanSimulator(plan, elapsed, extant);
					SimpleChart chart = TestPlanChart.create(simulator);
					for (SimulationResultListener listener : _listeners)
						listener.resultAvailable(simulator, chart);
					if (once != null)
						once.resultAvailable(simulator, chart);
				} catch (RuntimeException e) {
					// A failed simulation is only logged: the listeners stay cleared and the
					// one-time listener is never called.
					Debug.log.out("TestPlanSimulationRunner - the simulation of " + profile.getName() + " failed", e);
				}
			}
		};
		if (background)
			_executor.execute(simulation);
		else
			simulation.run();
	}

	private final CopyOnWriteArrayList<SimulationResultListener> _listeners = new CopyOnWriteArrayList<SimulationResultListener>();
	private final ExecutorService _executor = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "TestPlanSimulationRunner");
		thread.setDaemon(true);
		return thread;
	});
	private volatile long _elapsed_millis;
	/**
	 * -1 means no test is running; TestPlanSimulator then counts no users before the offset.
	 */
	private volatile long _extant_users = -1;
}
