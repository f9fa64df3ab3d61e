/*
 * ThreadFactory whose optional settings are stored by the setters and applied in newThread. Each
 * thread gets the prefix plus a running number, and settings left unset are taken from the thread
 * that calls newThread.
 */
package com.dalvinia.util.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads in a group, with a name prefix followed by a number, a priority and a daemon flag.
 * What is not set is taken from the thread that asks for a new thread.
 */
public class SimpleThreadFactory implements ThreadFactory {
	/**
	 * incrementAndGet runs before the name is built, so numbering starts at 1: "Thread 1", "Thread
	 * 2", and so on.
	 */
	private final AtomicInteger _count = new AtomicInteger();
	private ThreadGroup _group = null;
	private String _name_prefix = "Thread ";
	private Integer _priority = null;
	private Boolean _daemon = null;

	public void setThreadGroup(ThreadGroup group) {
		_group = group;
	}

	public void setThreadNamePrefix(String prefix) {
		_name_prefix = prefix;
	}

	public void setPriority(int priority) {
		_priority = Integer.valueOf(priority);
	}

	/**
	 * @param daemon whether the threads are daemons; null to take it from the asking thread.
	 */
	public void setDaemon(Boolean daemon) {
		_daemon = daemon;
	}

	@Override
	public Thread newThread(Runnable task) {
		// With a null group, the Thread constructor picks the caller's group. A new thread also
		// takes its daemon flag and priority from the calling thread, which the next lines only
		// override when set.
		Thread thread = new Thread(_group, task, _name_prefix + _count.incrementAndGet());
		if (_daemon != null)
			thread.setDaemon(_daemon.booleanValue());
		if (_priority != null)
			thread.setPriority(Math.min(_priority.intValue(), thread.getThreadGroup().getMaxPriority()));
		return thread;
	}
}
