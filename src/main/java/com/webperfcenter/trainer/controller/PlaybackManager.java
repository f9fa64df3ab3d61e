package com.webperfcenter.trainer.controller;

import java.util.ArrayList;
import java.util.List;

import com.webperfcenter.trainer.controller.engines.EngineMonitor;
import com.webperfcenter.trainer.controller.engines.EngineTestManager;

/**
 * The engines taking part in the running load test.
 */
public class PlaybackManager {

	/** The monitors of the engines running the test, in the order they joined it. */
	public synchronized List<EngineMonitor> getEngineList() {
		return new ArrayList<EngineMonitor>(_engines);
	}

	/** The manager of the running test's engines, or null when no test runs. */
	public EngineTestManager getTestManager() {
		return isTesting() ? _test_manager : null;
	}

	public boolean isTesting() {
		return LoadtestController.getInstance().isActive();
	}

	/** The engines of the test that starts. */
	synchronized void testStarted(List<EngineMonitor> engines) {
		_engines.clear();
		_engines.addAll(engines);
	}

	/** The test ended: no engine takes part any more. */
	synchronized void testEnded() {
		_engines.clear();
	}

	/**
	 * Takes a failed or unwanted engine out of the running test: its users are stopped, it is
	 * disabled and the engine listeners told.
	 * @param reason why the engine is removed, recorded with the test
	 */
	public void kill(EngineMonitor engine, Exception reason, Object definition, String test_name, long time) {
		synchronized (this) {
			if (!_engines.remove(engine))
				return;
		}
		com.webperfcenter.util.Debug.log.out("PlaybackManager - " + engine + " removed from " + test_name + " at " + time + ": "
			+ reason.getLocalizedMessage());
		try {
			engine.sendTestCommand("stopTest", Boolean.TRUE);
		} catch (Exception e) {
			com.webperfcenter.util.Debug.log.out("PlaybackManager - the users of " + engine + " could not be stopped", e);
		}
		engine.forciblyDisabled(reason);
	}

	private final List<EngineMonitor> _engines = new ArrayList<EngineMonitor>();
	private final EngineTestManager _test_manager = new EngineTestManager(this);
}
