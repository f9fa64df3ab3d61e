/*
 * Runs each item of a group through a new test Replayer on a daemon thread, waiting for one replay
 * to stop before starting the next, and reports start, progress and finish to its listeners. A
 * failure inside one replay is logged and counted, while an unsupported operation or a validation
 * failure ends the run. cancel sets a flag that is checked between items, and also asks the
 * current replayer to stop.
 */
package com.dalvinia.analyzer.replay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroup;
import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroupItem;
import com.webperfcenter.util.Debug;

/**
 * Replays the testcases of a group one after the other, unattended, on a thread of its own. A
 * testcase whose replay fails counts as a failure and the run goes on; a failure to replay at all
 * ends the run.
 */
public class MultipleReplayController {

	public MultipleReplayController(TestcaseGroup testcases) {
		_items = testcases.getTestcases();
	}

	public void addMultipleReplayListener(MultipleReplayListener listener) {
		_listeners.addIfAbsent(listener);
	}

	public void removeMultipleReplayListener(MultipleReplayListener listener) {
		_listeners.remove(listener);
	}

	/** Stops the run after the current testcase. */
	public void cancel() {
		// Asking the current replayer to stop ends its replay, which releases the wait in replay.
		_cancelled = true;
		// Read once into a local, because the run thread sets _current to null when a replay ends.
		Replayer replayer = _current;
		if (replayer != null)
			replayer.requestStop();
	}

	/** Starts the run and returns at once. */
	public void start() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				runAll();
			}
		}, "Multiple replay");
		// A daemon thread does not keep the JVM alive if the run is still going when the program
		// exits.
		thread.setDaemon(true);
		thread.start();
	}

	void runAll() {
		int total = _items.size();
		for (MultipleReplayListener listener : _listeners)
			listener.multipleReplayStarted(total);
		int completed = 0;
		int failures = 0;
		for (TestcaseGroupItem item : _items) {
			// A cancelled run reports itself as aborted with the count so far; for example,
			// cancelling during the third of five items gives 2.
			if (_cancelled) {
				finished(completed, true, null);
				return;
			}
			for (MultipleReplayListener listener : _listeners)
				listener.multipleReplayProgressStart(item._testcase.getName());
			try {
				replay(item);
			} catch (UnsupportedOperationException | ReplayValidationFailure e) {
				// The run ends and the exception is handed to the listeners; the item that failed
				// is not counted as completed.
				finished(completed, true, e);
				return;
			} catch (Exception e) {
				Debug.log.out("MultipleReplayController - the replay of " + item._testcase.getName() + " failed", e);
				failures++;
			}
			// An item counts as completed whether or not its replay failed.
			completed++;
			for (MultipleReplayListener listener : _listeners)
				listener.multipleReplayProgressFinish(completed, total, failures);
		}
		finished(completed, _cancelled, null);
	}

	private void replay(TestcaseGroupItem item) throws Exception {
		// Released by replayStopped, so the loop waits for the replay to end, not just to start.
		final CountDownLatch stopped = new CountDownLatch(1);
		Replayer replayer = Replayer.createTestReplayer();
		replayer.addReplayerListener(new BaseReplayListener() {
			@Override
			public void replayStopped() {
				stopped.countDown();
			}
		});
		replayer.setTestcase(item._repository, item._testcase);
		replayer.setFastMode(true);
		replayer.setPlayMode(PlayMode.DEFAULT_MODE_REPLAY_NONINTERACTIVE);
		_current = replayer;
		try {
			replayer.play();
			stopped.await();
			// A serious error in the result becomes an exception carrying the first error's
			// description, so runAll counts it as a failure.
			if (replayer.getResult() != null && replayer.getResult().hasSeriousError())
				throw new Exception(replayer.getResult().getErrors().get(0).getDescription());
		} finally {
			_current = null;
		}
	}

	private void finished(int completed, boolean aborted, Exception exception) {
		for (MultipleReplayListener listener : _listeners)
			listener.multipleReplayFinished(completed, aborted, exception);
	}

	private final List<TestcaseGroupItem> _items;
	private final CopyOnWriteArrayList<MultipleReplayListener> _listeners = new CopyOnWriteArrayList<MultipleReplayListener>();
	private volatile boolean _cancelled;
	private volatile Replayer _current;
}
