/*
 * Fans every progress call out to each added listener in the order they were added, so one
 * operation can report to several observers at once.
 */
package com.dalvinia.util.progress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the progress on to each of its listeners; the operation is cancelled when any of them
 * cancels it.
 */
public class CompoundConcurrentStepProgressListener implements ConcurrentStepProgressListener {
	/**
	 * A CopyOnWriteArrayList lets addListener run on another thread while a loop is iterating;
	 * each loop sees a snapshot of the listeners.
	 */
	private final List<ConcurrentStepProgressListener> _listeners = new CopyOnWriteArrayList<ConcurrentStepProgressListener>();

	public void addListener(ConcurrentStepProgressListener listener) {
		_listeners.add(listener);
	}

	@Override
	public void checkForCancellation() throws CancelledOperationException {
		// The first listener that throws CancelledOperationException ends the loop, and the
		// exception reaches the caller, so later listeners are not asked.
		for (ConcurrentStepProgressListener listener : _listeners)
			listener.checkForCancellation();
	}

	@Override
	public void stepCompleted() {
		for (ConcurrentStepProgressListener listener : _listeners)
			listener.stepCompleted();
	}

	@Override
	public void stepFailed(Exception ex) {
		for (ConcurrentStepProgressListener listener : _listeners)
			listener.stepFailed(ex);
	}
}
