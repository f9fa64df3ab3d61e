package com.dalvinia.jface.progress;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;

public abstract class ProgressTasks
{
	/**
	 * The delay in milliseconds between checks for cancellation. Actual delays could be longer
	 */
	static final long UI_CANCELLATION_POLLING_DELAY_MS = 600;


	/**
	 * Waits on a task in the given runnable context, showing a progress bar and
	 * polling for cancellation, and returns the task's result.
	 */
	public static <V>
	V waitWithProgressBar(IRunnableContext context, final Future<V> task, final String text, boolean cancelable)
	throws InvocationTargetException, InterruptedException
	{
		final AtomicReference<V> result = new AtomicReference<V>();
		context.run(true, cancelable, new IRunnableWithProgress()
		{
			public void run(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException
			{
				// Each wait is bounded by the polling delay, so a cancel is noticed within roughly
				// 600 ms. Cancelling stops the wait but does not cancel the task itself.
				monitor.beginTask(text, IProgressMonitor.UNKNOWN);
				boolean complete = false;
				do
				{
					try
					{
						// get returns only once the task completes. A CancellationException from a
						// cancelled task is not caught here and propagates unchanged.
						result.set(task.get(UI_CANCELLATION_POLLING_DELAY_MS, TimeUnit.MILLISECONDS));
						complete = true;
					}
					catch (ExecutionException ee)
					{
						throw new InvocationTargetException(ee);
					}
					catch (TimeoutException te)
					{
						if (monitor.isCanceled())
						{
							InterruptedException ie = new InterruptedException();
							ie.initCause(te);
							throw ie;
						}
					}
				} while (!complete);
			}
		});

		// The result is set on the runnable's thread; AtomicReference makes the value visible to
		// this caller.
		return result.get();
	}
}
