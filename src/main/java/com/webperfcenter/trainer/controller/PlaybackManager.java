/*
 * Keeps the list of enabled engines that take part in load tests, and hands out the engine test
 * manager only while the load test controller reports a test as active. Engines join through
 * engineEnabled and leave through engineDisabled or kill. The list is guarded by the instance
 * lock, and getEngineList returns a copy, so callers can iterate it while engines come and go.
 */
package com.webperfcenter.trainer.controller;

import java.util.ArrayList;
import java.util.List;

import com.webperfcenter.trainer.controller.engines.EngineMonitor;
import com.webperfcenter.trainer.controller.engines.EngineTestManager;

/**
 * The engines taking part in the running load test.
 */
public class PlaybackManager {

	/** The monitors of the enabled engines (those running the test while one runs), in the order they joined. */
	public synchronized List<EngineMonitor> getEngineList() {
		// The copy is taken under the lock, so it is one consistent state of the list.
		return new ArrayList<EngineMonitor>(_engines);
	}

	/** The manager of the running test's engines, or null when no test runs. */
	public EngineTestManager getTestManager() {
		return isTesting() ? _test_manager : null;
	}

	public boolean isTesting() {
		return LoadtestController.getInstance().isActive();
	}

	/** An engine was enabled: it takes part in the tests from now on. */
	public synchronized void engineEnabled(EngineMonitor engine) {
		if (!_engines.contains(engine))
			_engines.add(engine);
	}

	public synchronized void engineDisabled(EngineMonitor engine) {
		_engines.remove(engine);
	}

	/**
	 * Takes a failed or unwanted engine out of the running test: its users are stopped, it is
	 * disabled and the engine listeners told.
	 * @param reason why the engine is removed, recorded with the test
	 */
	public void kill(EngineMonitor engine, Exception reason, Object definition, String test_name, long time) {
		synchronized (this) {
			// Removal under the lock decides which caller handles the engine. A second kill of the
			// same engine, or a kill of an engine never enabled, returns here, so the stop and the
			// disable run at most once. The remote calls below run outside the lock, so a slow
			// engine does not block the other list operations.
			if (!_engines.remove(engine))
				return;
		}
		com.webperfcenter.util.Debug.log.out("PlaybackManager - " + engine + " removed from " + test_name + " at " + time + ": "
			+ reason.getLocalizedMessage());
		try {
			engine.sendTestCommand("stopTest", Boolean.TRUE);
		} catch (Exception e) {
			// A failed stop is only logged, and the engine is still disabled on the next line.
			com.webperfcenter.util.Debug.log.out("PlaybackManager - the users of " + engine + " could not be stopped", e);
		}
		engine.forciblyDisabled(reason);
	}

	private final List<EngineMonitor> _engines = new ArrayList<EngineMonitor>();
	private final EngineTestManager _test_manager = new EngineTestManager(this);
}
