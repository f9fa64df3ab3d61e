/*
 * Passes progress events from concurrent steps to an Eclipse progress monitor. Each finished step
 * adds one unit of work, and cancellation on the monitor is raised as an exception when a step
 * asks. Failures are gathered in a list guarded by its own lock and never thrown.
 */
package com.dalvinia.jface.progress;

import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Relays progress events into an {@link IProgressMonitor}
 */
public class ConcurrentStepListenerToProgressMonitorAdapter implements ConcurrentStepProgressListener
{
	protected final IProgressMonitor _monitor;

	public ConcurrentStepListenerToProgressMonitorAdapter(IProgressMonitor monitor)
	{
		// A null monitor becomes a NullProgressMonitor, so later calls never need a null check.
		if (monitor == null)
			monitor = new NullProgressMonitor();
		_monitor = monitor;
	}

	public void stepCompleted()
	{
		_monitor.worked(1);
	}

	/**
	 * Steps must call this themselves; cancelling the monitor does not stop them on its own.
	 */
	public void checkForCancellation()
	throws CancelledOperationException
	{
		if (_monitor.isCanceled())
			throw new CancelledOperationException();
	}

	/**
	 * Failures are collected rather than thrown. getFailures returns a read-only snapshot of this
	 * list.
	 */
	public void stepFailed(Exception ex)
	{
		synchronized (_failures)
		{
			_failures.add(ex);
		}
	}

	public Collection<Exception> getFailures()
	{
		synchronized (_failures)
		{
			// The copy is made while the lock is held, so the caller can iterate it while other
			// steps keep failing.
			return Collections.unmodifiableCollection(new LinkedList<Exception>(_failures));
		}
	}

	private final Collection<Exception> _failures = new LinkedList<Exception>();
}
