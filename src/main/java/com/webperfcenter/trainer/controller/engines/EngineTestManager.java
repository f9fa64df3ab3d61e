/*
 * Runs one action against every engine the playback manager lists, on a fixed thread pool, and
 * blocks until every run has ended. Each engine gets an EngineCallResult, which the caller may
 * collect. If an action throws, the exception is stored in that result and logged instead of
 * rethrown. One failing engine therefore never stops the others or reaches the caller.
 */
package com.webperfcenter.trainer.controller.engines;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.webperfcenter.trainer.controller.PlaybackManager;
import com.webperfcenter.util.Debug;

/**
 * Runs an action on each engine of the running test, several engines at a time.
 */
public class EngineTestManager {

	/**
	 * A value callers may pass as the parallelism argument; doToEachEngine never reads it on its
	 * own.
	 */
	public static final int DEFAULT_PARALLELISM = 8;

	/** An action run once for each engine. */
	public interface PerEngineAction {

		void call(EngineCallResult result) throws RemoteException, NotBoundException;
	}

	/** The engine an action runs for. */
	public static class EngineCallResult {

		EngineCallResult(EngineMonitor engine_monitor) {
			_engine_monitor = engine_monitor;
		}

		public final EngineMonitor _engine_monitor;

		/** The error the action ended with on this engine, or null if it succeeded. */
		public volatile Exception _failure;
	}

	public EngineTestManager(PlaybackManager playback) {
		_playback = playback;
	}

	/**
	 * Runs the action for each engine, at most parallelism at a time, and waits for all of them.
	 * @param results where the result of each engine is added, or null
	 */
	public void doToEachEngine(final PerEngineAction action, List<EngineCallResult> results, int parallelism) {
		// Values below 1 become 1, so 0 or a negative count runs the engines one after another.
		// With 20 engines and parallelism 8, eight run at once and twelve wait in the pool's
		// queue.
		ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, parallelism));
		List<Future<?>> pending = new ArrayList<Future<?>>();
		try {
			for (EngineMonitor engine : _playback.getEngineList()) {
				final EngineCallResult result = new EngineCallResult(engine);
				// Results are added on the calling thread, in engine-list order, before any action
				// can finish, so the caller's list lines up with getEngineList.
				if (results != null)
					results.add(result);
				pending.add(executor.submit(new Runnable() {
					public void run() {
						try {
							action.call(result);
						} catch (Exception e) {
							// The exception is kept instead of rethrown, so the task's future
							// completes normally and the caller reads failures from the results.
							result._failure = e;
							Debug.log.out("EngineTestManager - the action failed on " + result._engine_monitor, e);
						}
					}
				}));
			}
			// Waits on every future in submission order, so the method returns only after every
			// action has ended; an action's own failure never surfaces here because the task
			// catches it.
			for (Future<?> future : pending) {
				try {
					future.get();
				} catch (Exception e) {
					Debug.log.out("EngineTestManager.doToEachEngine()", e);
				}
			}
		} finally {
			// Placed in finally so the pool's threads end even if listing engines or submitting
			// throws; shutdown still lets tasks already queued run to their end.
			executor.shutdown();
		}
	}

	private final PlaybackManager _playback;
}
