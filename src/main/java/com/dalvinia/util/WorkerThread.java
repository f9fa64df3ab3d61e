package com.dalvinia.util;

import com.webperfcenter.util.Debug;

/**
 * A daemon thread that does work as it arrives: while there is work to do it does it, and when
 * there is none it waits until {@link #receivedWork()} is called.
 */
public abstract class WorkerThread extends Thread {
	protected WorkerThread() {
		super("WorkerThread");
		setDaemon(true);
	}

	/**
	 * @return whether there is work waiting.
	 */
	public abstract boolean haveWorkToDo();

	/**
	 * Does one piece of the waiting work.
	 */
	public abstract void doWork();

	/**
	 * Tells the thread that work arrived.
	 */
	public synchronized void receivedWork() {
		notifyAll();
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			boolean work;
			synchronized (this) {
				work = haveWorkToDo();
				if (!work) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
			}
			if (work) {
				try {
					doWork();
				} catch (RuntimeException e) {
					Debug.log.out("WorkerThread.run() - work failed", e);
				}
			}
		}
	}
}
