/*
 * Wraps a task list so launches can be added only from this package but awaited with progress from
 * outside it.
 */
package com.webperfcenter.trainer.model.engines;

import java.util.concurrent.Callable;

import com.dalvinia.util.progress.ConcurrentStepProgressListener;

/** The cloud engine launches of a load test, one task per account. */
public class CloudEngineLaunchPool {

	void add(Callable<?> launch) {
		_tasks.add(launch);
	}

	public int getTaskCount() {
		// Counts tasks not yet awaited; after a wait that ends without cancellation the list is
		// cleared and this gives 0.
		return _tasks.getPendingTaskCount();
	}

	public void awaitCompletion(ConcurrentStepProgressListener listener) throws InterruptedException {
		_tasks.awaitCompletion(listener);
	}

	private final ConcurrentTasks _tasks = new ConcurrentTasks();
}
