/*
 * A stopwatch that adds the time of each start-to-stop run into a total. Every method is
 * synchronized, so one timer can be shared across threads.
 */
package com.dalvinia.util;

/**
 * Measures elapsed time like a stopwatch: the time adds up while it runs, from each start to the
 * next stop, until it is reset.
 */
public class ElapsedTimer {
	private long _accumulated = 0;
	private long _started_at = 0;
	private boolean _running = false;

	public synchronized void start() {
		// Starting a running timer does nothing, so the first start of a run counts.
		if (_running)
			return;
		_started_at = System.nanoTime();
		_running = true;
	}

	public synchronized void stop() {
		if (!_running)
			return;
		// nanoTime is used because it is monotonic and can't jump with the wall clock.
		_accumulated += System.nanoTime() - _started_at;
		_running = false;
	}

	/**
	 * Clears the measured time; a running timer goes on from zero.
	 */
	public synchronized void reset() {
		_accumulated = 0;
		// Moving the start point makes a running timer count from now. A stopped timer ignores it
		// until its next start resets it.
		_started_at = System.nanoTime();
	}

	public synchronized boolean isRunning() {
		return _running;
	}

	/**
	 * @return the measured time in milliseconds.
	 */
	public synchronized long getElapsedTime() {
		// Adds the current run, so a running timer can be read without stopping it.
		long nanos = _accumulated + (_running ? System.nanoTime() - _started_at : 0);
		// Truncated to whole milliseconds.
		return nanos / 1000000;
	}
}
