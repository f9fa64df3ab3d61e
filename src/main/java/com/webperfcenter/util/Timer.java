/*
 * Runs a loop on one daemon thread that sleeps for the delay and then calls the listener. start
 * and stopTimer are synchronized and switch the volatile running flag. The loop rereads the delay
 * and the listener each round, so changes apply from the next sleep.
 */
package com.webperfcenter.util;

/**
 * Calls its listener every delay, on a daemon thread of its own, from {@link #start()} until
 * {@link #stopTimer()}.
 */
public class Timer {
	private static final long DEFAULT_DELAY = 1000;

	private volatile long _delay;
	private volatile TimerListener _listener = null;
	private volatile boolean _running = false;
	private Thread _thread = null;

	public Timer() {
		this(DEFAULT_DELAY);
	}

	public Timer(long delay) {
		_delay = delay;
	}

	public long getDelay() {
		return _delay;
	}

	public void setDelay(long delay) {
		_delay = delay;
	}

	/**
	 * @param listener the listener to call; null to call none.
	 */
	public void setListener(TimerListener listener) {
		_listener = listener;
	}

	public synchronized void start() {
		if (_running)
			return;
		_running = true;
		_thread = new Thread("Timer") {
			@Override
			public void run() {
				while (_running) {
					try {
						// The first call comes one delay after start, not at once.
						Thread.sleep(_delay);
					} catch (InterruptedException e) {
						break;
					}
					TimerListener listener = _listener;
					// The listener is read once into a local, so a setListener(null) from another
					// thread between the check and the call can't cause a NullPointerException.
					if (_running && listener != null) {
						try {
							listener.timeElapsed(Timer.this);
						} catch (RuntimeException e) {
							// A failing listener is logged and the timer keeps running.
							Debug.log.out("Timer - listener failed", e);
						}
					}
				}
			}
		};
		_thread.setDaemon(true);
		_thread.start();
	}

	public synchronized void stopTimer() {
		_running = false;
		if (_thread != null) {
			// The interrupt wakes the sleep at once, so the thread ends without waiting out the
			// delay.
			_thread.interrupt();
			_thread = null;
		}
	}
}
