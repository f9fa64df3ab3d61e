package com.dalvinia.jface.progress;

import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;
import com.dalvinia.util.threads.SimpleThreadFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Executes a set of concurrent operations from a single thread. It expects subtypes
 * to submit the actual work in {@link #submitTasks()}, which is called from within
 * {@link #run(org.eclipse.core.runtime.IProgressMonitor)} of the {@link org.eclipse.jface.operation.IRunnableWithProgress}
 * implementation
 */
public abstract class ConcurrentOperationsRunnable implements IRunnableWithProgress
{
	/**
	 * The name to use on the dialog
	 */
	protected abstract String getName();

	/**
	 * Worker threads are non-daemon and belong to the core thread group, so a running task keeps
	 * the JVM alive until it ends.
	 */
	protected ThreadFactory createExecutorThreadFactory()
	{
		SimpleThreadFactory factory = new SimpleThreadFactory();
		factory.setDaemon(Boolean.FALSE);
		factory.setThreadGroup(CoreThreadUtils.getWpiCoreThreadGroup());
		return factory;
	}

	protected ExecutorService createExecutorService()
	{
		return Executors.newCachedThreadPool(createExecutorThreadFactory());
	}

	/**
	 * Must run before any submitTask call. Calling shutdown after submitTasks rejects later
	 * submissions and lets awaitTermination in run return once the submitted work finishes.
	 */
	protected void scheduleWork()
	{
        _executor_service = createExecutorService();
        submitTasks();
        _executor_service.shutdown();
	}

	protected abstract void submitTasks();

	protected <V> Future<V> submitTask(Callable<V> callable)
	{
		Future<V> f = _executor_service.submit(callable);
		_submitted_tasks.add(f);
		return f;
	}

	protected Future<?> submitTask(Runnable r)
	{
		Future<?> f = _executor_service.submit(r);
		_submitted_tasks.add(f);
		return f;
	}

	/**
	 * Completes and removes finished futures and returns how many there were. A failed or
	 * cancelled task throws out of here and ends the polling loop.
	 */
	private int removeSucceededTasks()
	throws ExecutionException, InterruptedException
	{
		int workdone = 0;
		for (Iterator<Future<?>> it = _submitted_tasks.iterator(); it.hasNext(); )
		{
			Future<?> f = it.next();
			if (f.isDone())
			{
				completeTask(f);
				it.remove();
				++workdone;
			}
		}
		return workdone;
	}

	public void setEstimateCompletionByTasksSubmitted(boolean estimate)
	{
		_estimate_completion_by_tasks = estimate;
	}

	/**
	 * Allows subtypes to override the management of a future upon failure and completion (i.e.
	 * adding to a set of failed tasks). By default, this just calls Future#get().
	 *
	 * @param task
	 */
	protected void completeTask(Future<?> task)
	throws ExecutionException, CancellationException, InterruptedException
	{
		task.get();
	}

	/**
	 * Runs the operation until completion.
	 *
	 * @param monitor
	 * @throws InvocationTargetException if a task fails
	 * @throws InterruptedException if a task is cancelled or the wait is interrupted
	 */
	@Override
	public void run(final IProgressMonitor monitor)
	throws InvocationTargetException, InterruptedException
	{
		scheduleWork();

		// Progress units are whole tasks. With estimation off, or with at most one task, the bar
		// is indeterminate.
		int todo = _submitted_tasks.size();
		if ( (!_estimate_completion_by_tasks) || (todo <= 1))
			todo = IProgressMonitor.UNKNOWN;
        monitor.beginTask(getName(), todo);

    	try
        {
        	// Waits in slices of _polling_interval_ms so that cancellation and progress are
        	// checked while tasks run.
        	while (!_executor_service.awaitTermination(_polling_interval_ms, TimeUnit.MILLISECONDS))
        	{
        		if (monitor.isCanceled())
        			_executor_service.shutdownNow();
        		int workdone = removeSucceededTasks();
        		if (workdone != 0)
        			monitor.worked(workdone);
        	}

        	// Complete the tasks that remain after the executor has terminated
        	Future<?> done;
        	// Tasks that finished between the last poll and termination are completed here, one
        	// work unit each.
        	while ((done = _submitted_tasks.poll()) != null)
        	{
        		completeTask(done);
        		monitor.worked(1);
        	}
        }
        catch (CancellationException ce)
        {
        	throw new InterruptedException(ce.getMessage());
        }
        catch (ExecutionException ee)
        {
        	throw new InvocationTargetException(ee);
        }
        monitor.done();
	}

	private ExecutorService _executor_service;
	/**
	 * Also bounds how long a cancel request waits before it is acted on.
	 */
	protected long _polling_interval_ms = 500;
	private boolean _estimate_completion_by_tasks = false;
	private final Queue<Future<?>> _submitted_tasks = new LinkedList<Future<?>>();
}
