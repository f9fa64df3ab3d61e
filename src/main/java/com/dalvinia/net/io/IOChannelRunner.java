/*
 * start opens a selector and a thread that selects on it in a loop. dispose sets a flag and closes
 * the selector, which ends the loop either at its next check or through the exception the closed
 * selector raises.
 */
package com.dalvinia.net.io;

import java.io.IOException;
import java.nio.channels.Selector;

import com.webperfcenter.util.Debug;

/**
 * The thread that runs the non-blocking connections of a client or server: it waits on a
 * selector for the channels registered with it until disposed.
 */
public class IOChannelRunner {

	public IOChannelRunner(ThreadGroup group) {
		_group = group;
	}

	public void setDaemon(boolean daemon) {
		_daemon = daemon;
	}

	/** @throws IllegalStateException when already started or no selector can be opened */
	public synchronized void start() {
		// A runner starts once; a second start throws, even after dispose.
		if (_thread != null)
			throw new IllegalStateException("already started");
		try {
			_selector = Selector.open();
		} catch (IOException e) {
			throw new IllegalStateException("unable to open a selector", e);
		}
		_thread = new Thread(_group, new Runnable() {
			@Override
			public void run() {
				runLoop();
			}
		}, "IOChannelRunner");
		// Daemon by default, so the thread doesn't keep the program running.
		_thread.setDaemon(_daemon);
		_thread.start();
	}

	private void runLoop() {
		try {
			while (!_disposed && _selector.isOpen()) {
				// The one-second timeout bounds how long the loop takes to notice _disposed; the
				// selected keys are cleared each round.
				_selector.select(1000);
				_selector.selectedKeys().clear();
			}
		} catch (IOException | java.nio.channels.ClosedSelectorException e) {
			// After dispose, the exception from the closed selector is expected, so only other
			// failures are logged.
			if (!_disposed)
				Debug.log.out("IOChannelRunner - selector failed", e);
		}
	}

	/** Stops the thread and closes the selector and the channels on it. */
	public synchronized void dispose() {
		_disposed = true;
		if (_selector != null) {
			try {
				_selector.close();
			} catch (IOException e) {
				Debug.log.out("IOChannelRunner.dispose()", e);
			}
		}
	}

	private final ThreadGroup _group;
	private boolean _daemon = true;
	private Thread _thread;
	private Selector _selector;
	private volatile boolean _disposed;
}
